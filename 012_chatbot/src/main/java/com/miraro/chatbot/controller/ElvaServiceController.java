/*
 * Holds the SDK's shared state in one instance created on first use: host app settings from init,
 * device and user info, UI flags, the unread count and evaluation settings. init must run with a
 * non-null activity before the storage helpers do anything, because it opens the "ElvaStorage"
 * preferences. Until then, reads return their defaults and writes are dropped. init also derives
 * the device id, saves the app id, resets the FAQ key when the locale changed, and starts the
 * network layer. sendInitRequest depends on the activity that init stores.
 */
package com.miraro.chatbot.controller;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.miraro.chatbot.model.DeviceInfo;
import com.miraro.chatbot.model.EvaluationInfo;
import com.miraro.chatbot.model.ManufacturerInfo;
import com.miraro.chatbot.model.UserInfo;
import com.miraro.chatbot.utils.CommonUtils;
import com.miraro.chatbot.utils.Log;
import com.miraro.chatbot.utils.State;

import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * 类 Controller 管理类，SDK最上层用户接口
 * 
 */
public final class ElvaServiceController {
	private UserInfo userInfo = new UserInfo();
	private DeviceInfo deviceInfo = new DeviceInfo(); // 设备信息
	private ManufacturerInfo manufacturerInfo = new ManufacturerInfo(); // 厂商信息
	private SharedPreferences dataStorage;
	public Activity currentActivity = null; // 当前界面
	public Activity faqActivity = null; // faq 界面
	public boolean permissionFlag = true; // 用来开关使用权限申请
	public boolean SSIFlag = false; // 是否打开ssi界面
	public String SSIUrl = ""; // 打开ssi 界面的url
	public int unReadMsgAmount = 0; // 未读消息数量
	private EvaluationInfo evaluationInfo; // 评价信息
	// 评价开关标记
	private boolean evaluationFlag;
	// faq数据是否已保存完毕，保存过程中为false
	public boolean hasSaveFaq = true;

	private static ElvaServiceController instance = null;

	private ElvaServiceController() {
	}

	/**
	 * Every call, not only the first, resets the three Log switches before returning the single
	 * instance.
	 */
	public static ElvaServiceController getInstance() {
		Log.o().showlog(State.CLOSE);
		Log.o().out1(State.ON);
		Log.o().out2(State.ON);
		if (instance == null) {
			instance = new ElvaServiceController();
		}
		return instance;
	}

	public boolean isEvaluationFlag() {
		return evaluationFlag;
	}

	public void setEvaluationFlag(boolean evaluationFlag) {
		this.evaluationFlag = evaluationFlag;
	}

	public EvaluationInfo getEvaluationInfo() {
		return evaluationInfo;
	}

	public void setEvaluationInfo(EvaluationInfo evaluationInfo) {
		this.evaluationInfo = evaluationInfo;
	}

	public int getUnReadMsgAmount() {
		return unReadMsgAmount;
	}

	public void setUnReadMsgAmount(int unReadMsgAmount) {
		this.unReadMsgAmount = unReadMsgAmount;
	}

	/**
	 * A negative num lowers the count, and nothing keeps the count at or above zero.
	 */
	public void addUnReadMsgAmount(int num) {
		this.unReadMsgAmount += num;
	}

	public ManufacturerInfo getManufacturerInfo() {
		return manufacturerInfo;
	}

	public void setManufacturerInfo(ManufacturerInfo manufacturerInfo) {
		this.manufacturerInfo = manufacturerInfo;
	}

	public UserInfo getUserInfo() {
		return userInfo;
	}

	public void setUserInfo(UserInfo userInfo) {
		this.userInfo = userInfo;
	}

	public DeviceInfo getDeviceInfo() {
		return deviceInfo;
	}

	public void setDeviceInfo(DeviceInfo deviceInfo) {
		this.deviceInfo = deviceInfo;
	}

	public void setGameInfo(String game) {
		getManufacturerInfo().setGameName(game);
	}

	public void setAppId(String appid) {
		getManufacturerInfo().setAppId(appid);
	}

	/**
	 * @param a
	 *            activity
	 * @param info
	 *            包含 appSecret, domain, appId, hostPackageName, hostAppVersion, hostApplicationName
	 */
	public void init(Activity a, Map<String, String> info) {
		// A missing key gives null, and that null is passed on to the manufacturer info as it is.
		String appKey = info.get("appSecret");
		String hostDomain = info.get("domain");
		String appId = info.get("appId");
		String packageName = info.get("hostPackageName");
		String appVersion = info.get("hostAppVersion");
		String appName = info.get("hostApplicationName");
		getManufacturerInfo().setAppKey(appKey);
		getManufacturerInfo().setDomain(hostDomain);
		getManufacturerInfo().setAppId(appId);
		getManufacturerInfo().setHostAppName(appName);
		getManufacturerInfo().setHostAppVersion(appVersion);
		getManufacturerInfo().setHostPackageName(packageName);
		// With a null activity only the manufacturer info is set: storage stays closed, no device
		// id is derived and the network layer is not started.
		if (null != a) {
			currentActivity = a;
			try {
				// Storage must be opened first, because getSysUUID, saveAppId and the language
				// calls below all read or write through it.
				dataStorage = currentActivity.getSharedPreferences(
						"ElvaStorage", Context.MODE_PRIVATE);
				getDeviceInfo().setDeviceId(
						ElvaServiceController.getInstance().getSysUUID());
				if (!CommonUtils.isEmpty(appId)) {
					saveAppId(appId);
				}
				String language = Locale.getDefault().toString();
				if (TextUtils.isEmpty(language)) {
					language = "en";
				}
				// A changed locale resets the FAQ key before the new language is stored. For
				// example, stored "en" and locale "fr_FR" set the key to "0" and store "fr_FR".
				// SendFaqTask then finds the languages equal and sends faqkey "0".
				if (!language.equals(getLanguage())) {
					clearFaqDbKey();
				}
				setLanguage(language);
			} catch (Exception e) {
				// If any step fails, the device id is left empty, and the steps after the failing
				// one, such as the language update, are skipped.
				getDeviceInfo().setDeviceId("");
				e.printStackTrace();
			}

			// 初始化网络发送请求
			NetController.getInstance().init();
			Log.o().out1("Activity init---");
		}
	}

	public void refreshUserInfo() {
		
	}

	/**
	 * @return String 设备uuid，不需要写权限
	 */
	public String getSysUUID() {
		// Before storage is opened this read gives "" and the save is dropped, so each such call
		// returns a new id.
		String uuid = getStorageValue("suuid", "");
		if (!checkUUID(uuid)) {
			uuid = generateUUID();
			saveUUID(uuid);
		}
		return uuid;
	}

	public boolean checkUUID(String uuid) {
		return !TextUtils.isEmpty(uuid);
	}

	public void saveUUID(String uuid) {
		setStorageValue("suuid", uuid);
	}

	/**
	 * @return uuid
	 */
	public String generateUUID() {
		UUID uuid = UUID.randomUUID();
		String uuidStr = uuid.toString();
		// Removing the four hyphens from the 36-character form leaves 32 hex characters.
		uuidStr = uuidStr.replaceAll("-", "");
		return uuidStr;
	}

	/**
	 * @return 获取gm聊天时间戳
	 */
	public long getGMChatTimestamp() {
		String timeStampInterval = getStorageValue("gm_chat_time_stamp", "");
		if (!TextUtils.isEmpty(timeStampInterval)) {
			// A stored value that is not a decimal long makes parseLong throw
			// NumberFormatException.
			return Long.parseLong(timeStampInterval);
		}
		return 0;
	}

	/**
	 * @param timestamp
	 *            保存gm聊天时间戳
	 * 
	 */
	public void setGMChatTimeStamp(long timestamp) {
		String timeStampInterval = Long.toString(timestamp);
		setStorageValue("gm_chat_time_stamp", timeStampInterval);
	}

	/**
	 * @param appId
	 *            保存appId
	 */
	public void saveAppId(String appId) {
		setStorageValue("appId", appId);
	}

	/**
	 * @return appId
	 */
	public String getAppId() {
		return getStorageValue("appId", "");
	}

	/**
	 * @param value
	 *            保存faqDbKey
	 */
	public void setFaqDbKey(String value) {
		setStorageValue("faqDbKey", value);
	}

	/**
	 * @return faqDbKey
	 */
	public String getFaqDbKey() {
		// The "0" default matches clearFaqDbKey, so a cleared key and a key that was never set
		// read the same.
		return getStorageValue("faqDbKey", "0");
	}

	public void clearFaqDbKey() {
		setStorageValue("faqDbKey", "0");
	}

	public void setLanguage(String language) {
		setStorageValue("language", language);
	}

	public String getLanguage() {
		return getStorageValue("language", "en");
	}

	private void setStorageValue(String key, String value) {
		if (dataStorage != null) {
			SharedPreferences.Editor editor = dataStorage.edit();
			editor.putString(key, value);
			// commit writes synchronously, so the calling thread waits until the value is saved.
			editor.commit();
		}
	}

	private String getStorageValue(String key, String defaultValue) {
		String value = defaultValue;
		if (dataStorage != null) {
			value = dataStorage.getString(key, defaultValue);
		}
		return value;
	}


	public void sendInitRequest() {
		// This does nothing unless init has already stored a non-null activity.
		if (null != currentActivity) {
			NetController.getInstance().sendHttpRequest(currentActivity, getDeviceInfo().getDeviceId());
		}
	}

}
