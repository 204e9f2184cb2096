/*
 * Process-wide singleton that holds the chat SDK's configuration and session state: manufacturer
 * settings, device and user info, evaluation data, the unread-message count and several public
 * flags that other code reads and writes directly. init copies the values from the map into the
 * ManufacturerInfo. When given an activity, init also registers that activity with
 * ChatServiceActivity, sets up ElvaData storage, takes the device id from it and then initializes
 * NetController. sendInitRequest relies on that registered activity and does nothing without one.
 */
package com.miraro.chatbot.controller;

import android.app.Activity;
import android.content.SharedPreferences;

import com.miraro.chatbot.data.ElvaData;
import com.miraro.chatbot.model.DeviceInfo;
import com.miraro.chatbot.model.EvaluationInfo;
import com.miraro.chatbot.model.ManufacturerInfo;
import com.miraro.chatbot.model.UserInfo;
import com.miraro.chatbot.utils.CommonUtils;
import com.miraro.chatbot.view.ChatServiceActivity;

import java.util.Map;

/**
 * Main Controller
 */
public final class ElvaServiceController {
	/**
	 * The getters return these live objects, so callers change shared state in place, while the
	 * setters replace the whole object.
	 */
	private UserInfo userInfo = new UserInfo();
	private DeviceInfo deviceInfo = new DeviceInfo();
	private ManufacturerInfo manufacturerInfo = new ManufacturerInfo();
	
	/**
	 * get Evaluation
	 */
	private boolean evaluationFlag;
	
	//local storage
	private SharedPreferences dataStorage;
	
	public boolean permissionFlag=true;
	
	
	public boolean SSIFlag=false;
	
	/**
	 * SSI URL
	 */
	public String SSIUrl="";
	
	/**
	 * get Evaluation information
	 */
	private EvaluationInfo evaluationInfo;
	
	/**
	 * unRead msg number
	 */
	public int unReadMsgAmount = 0;
	
	/**
	 * hasSaveFaq
	 */
	public boolean hasSaveFaq = true;
	
	/**
	 * has send conversation to server
	 */
	public boolean hasSendConversation = false;
	
	/**
	 * use DeviceId Flag
	 */
	public boolean useDeviceId = false;
	
	//static inner class (Thread safe)
	private static class LazyHolder {   
        /**
         * Built on the first getInstance call; class initialization in the JVM makes sure only one
         * instance is created, even if the first calls run at the same time.
         */
        private static final ElvaServiceController INSTANCE = new ElvaServiceController();   
	}
	public static ElvaServiceController getInstance() {
		return LazyHolder.INSTANCE;
	}
	private ElvaServiceController(){}
	/**
	 * get Evaluation flag
	 */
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
	 * No bounds check: a negative argument lowers the count.
	 */
	public void addUnReadMsgAmount(int AddMsgAmount) {
		this.unReadMsgAmount += AddMsgAmount;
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
	
	public void setGameInfo(String gameName) {
		// getInstance() returns this same object, so this writes the game name into the current
		// ManufacturerInfo.
		ElvaServiceController.getInstance().getManufacturerInfo().setGameName(gameName);
	}
	
	public void setAppId(String appid) {
		getManufacturerInfo().setAppId(appid);
	}
	
	public void init(Activity activity, Map<String, String> initData) {
		// The map is read by key ("appSecret" becomes the app key); a missing key gives null,
		// which is stored as is.
		String appKey = initData.get("appSecret");
		String domain = initData.get("domain");
		String appId = initData.get("appId");
		//得到外部传来的包名、版本号以及游戏名
		String hostPackageName = initData.get("hostPackageName");
		String hostAppVersion = initData.get("hostAppVersion");
		String hostAppName = initData.get("hostApplicationName");
		getManufacturerInfo().setAppKey(appKey);
		getManufacturerInfo().setDomain(domain);
		getManufacturerInfo().setAppId(appId);
		getManufacturerInfo().setHostAppName(hostAppName);
		getManufacturerInfo().setHostAppVersion(hostAppVersion);
		getManufacturerInfo().setHostPackageName(hostPackageName);
		// With a null activity only the manufacturer fields are set; storage, device id and
		// NetController are not set up.
		if(null!=activity){
			ChatServiceActivity.setActivity(activity);
			ElvaData dataStorage  = ElvaData.getInstance();
			try {
				dataStorage.init();
				// The device id comes from the system UUID that ElvaData keeps.
				getDeviceInfo().setDeviceId(dataStorage.getSysUUID());
				if (!CommonUtils.isEmpty(appId)) {
					//如果是APPID，要将APPID存储
					dataStorage.saveAppId(appId);
				}
			} catch (Exception e) {
				// If any storage step throws, the device id falls back to an empty string, and
				// NetController is still initialized below.
				getDeviceInfo().setDeviceId("");
				e.printStackTrace();
			}
			NetController.getInstance().init();
			System.out.println("Elva init------");
		}
	}
	
	public void setUserLanguage(String userLanguage) {
		ElvaData dataStorage = ElvaData.getInstance();
		dataStorage.setUserLanguage(userLanguage);
	}
	
	public void sendInitRequest(){
		// Sends the request only when an activity is registered, passing the device id from init,
		// which may be empty.
		if(null!= ChatServiceActivity.getActivity()){
			NetController.getInstance().sendHttpRequest(ChatServiceActivity.getActivity(),
					getDeviceInfo().getDeviceId());
		}
	}
	
}
