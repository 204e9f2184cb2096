/*
 * Holds the SDK's process-wide state in one lazily created instance: app identity in
 * ManufacturerInfo, user and device info, flags and values from the init reply, evaluation
 * settings, and the callbacks that reach a Java or Unity host. init copies the host's parameters
 * into ManufacturerInfo. When given an activity, it also prepares ElvaData, the device id, the
 * language and the network layer, then fetches the advertising id on a separate thread.
 * sendInitRequest relies on init having run first, since it needs ChatServiceActivity's activity
 * and passes through the network layer's init gate. onActivityShown and onActivityClose keep a set
 * of visible SDK pages that drives ElvaData.isInSDKPageView.
 */
package com.miraro.chatbot.controller;

import android.app.Activity;

import com.miraro.chatbot.bot.AIBotConfigUtil;
import com.miraro.chatbot.data.ElvaData;
import com.miraro.chatbot.model.DeviceInfo;
import com.miraro.chatbot.model.EvaluationInfo;
import com.miraro.chatbot.model.ManufacturerInfo;
import com.miraro.chatbot.model.UserInfo;
import com.miraro.chatbot.sdk.ELvaChatServiceSdk;
import com.miraro.chatbot.sdk.MainLifecycleCallback;
import com.miraro.chatbot.utils.AdvertisingIdClient;
import com.miraro.chatbot.utils.CommonUtils;
import com.miraro.chatbot.view.ChatServiceActivity;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class ElvaServiceController {
	/** From the init reply: isUnreadMessage, unreadMessageTime and isOpenUploadLogFile. */
	public static boolean isUnreadFlag;
	public static long unreadLoopTime;
	public static boolean isOpenUploadLogFile;

	private UserInfo userInfo;
	private DeviceInfo deviceInfo;

	private ManufacturerInfo manufacturerInfo;
	public boolean permissionFlag;
	public boolean SSIFlag;
	public String SSIUrl;
	// 未读消息数量，默认为0
	public int unReadMsgAmount;

	// 满意度
	private EvaluationInfo evaluationInfo;
	private boolean evaluationFlag; // 是否要显示评分
	private boolean storeReviewFlag; // 是否调用商店评分接口
	private String accelerateDomain;// 加速域名
	/**
	 * These start true; SendSwitchLanRequestTask sets hasSaveFaq true again just before it writes
	 * a downloaded FAQ list.
	 */
	public boolean hasSaveFaq;
	public boolean hasSaveFaqYY;
	public boolean hasSaveFaqForm;
	public boolean hasSendConversation;
	public boolean useDeviceId;
	public int evaluateStar;// 后台给了几颗星
	private boolean isNotConnected;

	private ELvaChatServiceSdk.OnInitializationCallback mOnInitializationCallback;
	private String unityGameObjectName;
	private String unityCallBackFuncName;

	/**
	 * init resets this to false, and only onInitalized sets it true, and only when a Java callback
	 * is registered; a Unity-only host therefore never sees true here.
	 */
	private boolean isElvaServiceInitialized;

	/** The activity given to init; db.FaqsDBHelper takes its application context. */
	public Activity currentActivity;
	private ELvaChatServiceSdk.OnNetworkPingCallback mOnNetworkPingCallback;
	/** Run when the server asks the host for its log file (see sendMessageSuccess). */
	private Runnable mOnSendMessageSuccessCallback;
	/** Names of the SDK pages now on screen, as reported to onActivityShown. */
	private final Set<String> shownActivities = new HashSet<String>();

	/**
	 * Sets every default. Strings start as "" rather than null, so accelerateDomain.isEmpty() in
	 * SendSwitchLanRequestTask and the Unity name checks work before any setter runs.
	 */
	private ElvaServiceController() {
		// 用户信息
		userInfo = new UserInfo();
		// 设备信息
		deviceInfo = new DeviceInfo();
		// 游戏客户管理信息
		manufacturerInfo = new ManufacturerInfo();
		// 权限
		permissionFlag = true;
		// SSI
		SSIFlag = false;
		SSIUrl = "";
		// 未读消息数量，默认为0
		unReadMsgAmount = 0;
		// 满意度
		evaluationFlag = false;
		storeReviewFlag = false;
		// 加速域名
		accelerateDomain = "";
		hasSaveFaq = true;
		hasSaveFaqYY = true;
		hasSaveFaqForm = true;
		hasSendConversation = false;
		useDeviceId = false;
		evaluateStar = 0;
		isNotConnected = false;
		// unity 调用
		unityGameObjectName = "";
		unityCallBackFuncName = "";
		isElvaServiceInitialized = false;
	}

	/**
	 * The holder class is initialized, and the single instance built, on the first getInstance
	 * call; JVM class initialization makes that creation happen once, even across threads.
	 */
	private static class LazyHolder {
		private static final ElvaServiceController instance = new ElvaServiceController();
	}

	public static ElvaServiceController getInstance() {
		return LazyHolder.instance;
	}

	public boolean isEvaluationFlag() {
		return evaluationFlag;
	}

	public void setEvaluationFlag(boolean evaluationFlag) {
		this.evaluationFlag = evaluationFlag;
	}

	public void setStoreReviewFlag(boolean storeReview) {
		storeReviewFlag = storeReview;
	}

	public boolean isStoreReviewNeed() {
		return storeReviewFlag;
	}

	public EvaluationInfo getEvaluationInfo() {
		return evaluationInfo;
	}

	public void setEvaluationInfo(EvaluationInfo evaluationInfo) {
		this.evaluationInfo = evaluationInfo;
	}

	public void setIsNotConnected(boolean isNotConnected) {
		this.isNotConnected = isNotConnected;
	}

	public boolean isNotConnected() {
		return this.isNotConnected;
	}

	public boolean getIsElvaServiceInitilized() {
		return this.isElvaServiceInitialized;
	}

	public int getUnReadMsgAmount() {
		return unReadMsgAmount;
	}

	public void setUnReadMsgAmount(int unReadMsgAmount) {
		this.unReadMsgAmount = unReadMsgAmount;
	}

	/**
	 * Adds without bounds, so a negative count lowers the total.
	 */
	public void addUnReadMsgAmount(int count) {
		unReadMsgAmount += count;
	}

	public ManufacturerInfo getManufacturerInfo() {
		return manufacturerInfo;
	}

	/**
	 * Replaces the object that every task reads; with null, callers such as
	 * SendSwitchLanRequestTask throw on their next field read.
	 */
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

	/**
	 * Stored as the game name in ManufacturerInfo.
	 */
	public void setGameInfo(String gameName) {
		getManufacturerInfo().setGameName(gameName);
	}

	public void setAppId(String appid) {
		getManufacturerInfo().setAppId(appid);
	}

	public void setAccelerateDomain(String domain) {
		accelerateDomain = domain;
	}

	public String getAccelerateDomain() {
		return accelerateDomain;
	}

	/**
	 * Missing keys come back from the map as null and are stored that way. With a null activity
	 * only these ManufacturerInfo fields are set, and the rest of setup is skipped.
	 */
	public void init(Activity a, Map<String, String> params) {
		String appSecret = params.get("appSecret");
		String domain = params.get("domain");
		String appId = params.get("appId");
		String hostPackageName = params.get("hostPackageName");
		String hostAppVersion = params.get("hostAppVersion");
		String hostApplicationName = params.get("hostApplicationName");

		getManufacturerInfo().setAppKey(appSecret);
		getManufacturerInfo().setDomain(domain);
		getManufacturerInfo().setAppId(appId);
		getManufacturerInfo().setHostAppName(hostApplicationName);
		getManufacturerInfo().setHostAppVersion(hostAppVersion);
		getManufacturerInfo().setHostPackageName(hostPackageName);
		if (null != a) {
			currentActivity = a;
			ChatServiceActivity.setActivity(a);
			final ElvaData elvaData = ElvaData.getInstance();
			// If ElvaData fails to initialize or read, the device id becomes "" and setup goes on
			// to the network layer.
			try {
				elvaData.init();
				getDeviceInfo().setDeviceId(elvaData.getSysUUID());
				getUserInfo().setLanguage(elvaData.getUserLanguage());
				// An empty or missing app id is not passed to saveAppId.
				if (!CommonUtils.isEmpty(appId)) {
					elvaData.saveAppId(appId);
				}
			} catch (Exception e) {
				getDeviceInfo().setDeviceId("");
				e.printStackTrace();
			}
			NetController.getInstance().init();
			System.out.println("Elva init------");
			// Cleared on each init, so the flag reflects only an onInitalized call made after it.
			isElvaServiceInitialized = false;
			// 广告ID维度
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						// Runs on its own thread; until it finishes, or if it throws, the device's
						// advertise id stays as it was.
						AdvertisingIdClient.AdInfo adInfo = AdvertisingIdClient.getAdvertisingIdInfo(ChatServiceActivity.getActivity());
						String advertisingId = adInfo.getId();
						getDeviceInfo().setAdvertiseId(advertisingId);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}).start();
		}
	}

	/**
	 * Persists the language in ElvaData, which SendSwitchLanRequestTask reads for its request, and
	 * mirrors it in UserInfo.
	 */
	public void setUserLanguage(String language) {
		ElvaData elvaData = ElvaData.getInstance();
		elvaData.setUserLanguage(language);
		getUserInfo().setLanguage(language);
	}

	public void setUnitySDKInitializedCallback(String gameObject, String callback) {
		unityGameObjectName = gameObject;
		unityCallBackFuncName = callback;
	}

	public void setOnInitializedCallback(ELvaChatServiceSdk.OnInitializationCallback callback) {
		mOnInitializationCallback = callback;
	}

	/**
	 * The Java callback and the Unity message are independent, so either, both or neither may
	 * fire; the initialized flag follows only the Java callback.
	 */
	public void onInitalized() {
		if (mOnInitializationCallback != null) {
			mOnInitializationCallback.onInitialized();
			isElvaServiceInitialized = true;
		}

		// unity 调用
		if (MainLifecycleCallback.isUnity && !unityGameObjectName.isEmpty() && !unityCallBackFuncName.isEmpty()) {
			UnityPlayer.UnitySendMessage(unityGameObjectName, unityCallBackFuncName, "InitializationDone");
		}
	}

	public void setOnNetworkPingCallback(ELvaChatServiceSdk.OnNetworkPingCallback callback) {
		mOnNetworkPingCallback = callback;
	}

	/**
	 * May be null; the network diagnosis then offers to send its log without asking the host.
	 */
	public ELvaChatServiceSdk.OnNetworkPingCallback getOnNetworkPingCallback() {
		return mOnNetworkPingCallback;
	}

	/**
	 * The chat server host that the network diagnosis pings or traces.
	 */
	public String getNetworkPingIP() {
		return NetController.getInstance().getIP();
	}

	public void setOnSendMessageSuccessCallback(Runnable callback) {
		mOnSendMessageSuccessCallback = callback;
	}

	/**
	 * Tells a Java host that a sent message was acknowledged with a log upload request; the host
	 * answers through ABMediaUtil.startUploadLogFile.
	 */
	public void sendMessageSuccess() {
		if (mOnSendMessageSuccessCallback != null) {
			mOnSendMessageSuccessCallback.run();
		}
	}

	/**
	 * Same for a Unity host, through the object and function set by
	 * setUnitySDKInitializedCallback, as onInitalized does.
	 */
	public void sendSendMessageSuccessUnityMessage(String message) {
		if (MainLifecycleCallback.isUnity && !unityGameObjectName.isEmpty() && !unityCallBackFuncName.isEmpty()) {
			UnityPlayer.UnitySendMessage(unityGameObjectName, unityCallBackFuncName, message);
		}
	}

	/**
	 * An SDK page reports itself on screen (onCreate, onResume) under a name unique to the
	 * instance. Lifecycle calls come on the main thread.
	 */
	public void onActivityShown(String name) {
		shownActivities.add(name);
		ElvaData.isInSDKPageView = true;
	}

	/**
	 * Pairs with onActivityShown; closing a name twice (onPause, then onDestroy) is harmless.
	 * ElvaData.isInSDKPageView stays true while another reported page is on screen.
	 */
	public void onActivityClose(String name) {
		shownActivities.remove(name);
		ElvaData.isInSDKPageView = !shownActivities.isEmpty();
	}

	/**
	 * Resets the stored faq key to "0" (no FAQ data), as FaqsDBHelper does when it drops the
	 * tables.
	 */
	public void clearFaqDbKey() {
		ElvaData.getInstance().setFaqDbKey("0");
	}

	/**
	 * Builds <external files dir>/AIHlepSDK/DownloadFiles/<appId>/ with a trailing slash; for
	 * appId "42" the path ends in DownloadFiles/42/. Without external storage the path is "",
	 * AIBotConfigUtil is not called and the FAQ and AIML tasks skip their local file checks. The
	 * init request is sent in both cases.
	 */
	public void sendInitRequest() {
		if (null != ChatServiceActivity.getActivity()) {
			File file = ChatServiceActivity.getActivity().getExternalFilesDir(null);
			if (file != null) {
				String downloadFilePath = file.toString() + "/" + "AIHlepSDK/DownloadFiles/" + ElvaServiceController.getInstance().getManufacturerInfo().getAppId() + "/";
				getManufacturerInfo().setDownloadFilePath(downloadFilePath);
				AIBotConfigUtil.initAIBotSupportXMLFile();
			} else {
				getManufacturerInfo().setDownloadFilePath("");
			}
			NetController.getInstance().sendHttpRequest(ChatServiceActivity.getActivity());
		} else {
			System.out.println("Elva sendInitRequest currentActivity null ----");
		}
	}

	/**
	 * Sent only when an activity is set; otherwise it just logs.
	 */
	public void sendFcmTokenRequest() {
		if (null != ChatServiceActivity.getActivity()) {
			NetController.getInstance().SendFcmTokenRequest(ChatServiceActivity.getActivity());
		} else {
			System.out.println("Elva sendFcmTokenRequest currentActivity null ----");
		}
	}
}
