package com.miraro.chatbot.controller;

import android.app.Activity;
import android.content.SharedPreferences;

import com.miraro.chatbot.data.ElvaData;
import com.miraro.chatbot.model.DeviceInfo;
import com.miraro.chatbot.model.EvaluationInfo;
import com.miraro.chatbot.model.ManufacturerInfo;
import com.miraro.chatbot.model.UserInfo;
import com.miraro.chatbot.utils.AdvertisingIdClient;
import com.miraro.chatbot.utils.CommonUtils;
import com.miraro.chatbot.view.ChatServiceActivity;

import java.util.Map;

/**
 * 客户端主控类，客服系统内基本参数直接到此类获取。
 */
public final class ElvaServiceController {
	// 声明使用静态内部类保证此类实例的单例
	private static class LazyHolder {  
		/**
		 * The holder class is loaded on the first getInstance call, so the JVM builds the single
		 * instance lazily and only once, even across threads.
		 */
		private static final ElvaServiceController instance = new ElvaServiceController();  
	}
	public static ElvaServiceController getInstance() {  
		return LazyHolder.instance;  
	}
	
	private SharedPreferences dataStorage;
	private UserInfo userInfo;
	private DeviceInfo deviceInfo;
	private ManufacturerInfo manufacturerInfo;
	
	private boolean evaluationFlag;
	private EvaluationInfo evaluation;
	public boolean isEvaluationFlag() {
		return evaluationFlag;
	}

	public void setEvaluationFlag(boolean evaluationFlag) {
		this.evaluationFlag = evaluationFlag;
	}

	public EvaluationInfo getEvaluationInfo() {
		return evaluation;
	}

	public void setEvaluationInfo(EvaluationInfo evaluation) {
		this.evaluation = evaluation;
	}

	public boolean permissionFlag; //权限状态标识
	public boolean SSIFlag; //SSI开关
	public boolean hasSendConversation; //是否已经发送过聊天记录
	public boolean useDeviceId = false; 
	public boolean hasSaveFaq = true; //是否已存储过最近客服常见问题，默认为true
	public String SSIUrl = "";//SSI地址
	public int unReadMsgAmount = 0; //客服消息未读数量
	
	// 私有构造函数
	private ElvaServiceController() {
		//初始化各基本信息
		userInfo = new UserInfo();
		deviceInfo = new DeviceInfo();
		manufacturerInfo = new ManufacturerInfo();
		permissionFlag = true;
		SSIFlag = false;
		SSIUrl = "";
		unReadMsgAmount = 0;
	}
	
	public int getUnReadMsgAmount() {
		return unReadMsgAmount;
	}

	public void setUnReadMsgAmount(int unReadMsgAmount) {
		this.unReadMsgAmount = unReadMsgAmount;
	}

	/**
	 * Adds to the unread count; a negative argument lowers it.
	 */
	public void addUnReadMsgAmount(int unReadMsgAmount) {
		this.unReadMsgAmount += unReadMsgAmount;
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
	
	public void setGameInfo( String gameName){
		this.getManufacturerInfo().setGameName(gameName);
	}
	/**
	 * 设置全局appId
	 * @param appid
	 */
	public void setAppId(String appid){
		this.getManufacturerInfo().setAppId(appid);
	}
	
	/**
	 * Keys missing from params become null values in ManufacturerInfo. With a null activity only
	 * these values are set: the device id, network setup and advertising id are skipped.
	 */
	public void init(Activity activity, Map<String, String> params) {
		String domain = params.get("domain");
		// The value under "appSecret" is stored as the app key.
		String appKey = params.get("appSecret");
		String appId = params.get("appId");
		String hostApplicationName = params.get("hostApplicationName");
		String hostAppVersion = params.get("hostAppVersion");
		String hostPackageName = params.get("hostPackageName");
		
		this.getManufacturerInfo().setAppKey(appKey);
		this.getManufacturerInfo().setDomain(domain);
		this.getManufacturerInfo().setAppId(appId);
		this.getManufacturerInfo().setHostAppName(hostApplicationName);
		this.getManufacturerInfo().setHostAppVersion(hostAppVersion);
		this.getManufacturerInfo().setHostPackageName(hostPackageName);
		
		if(null != activity){
			ChatServiceActivity.setActivity(activity);
			ElvaData ed = ElvaData.getInstance();
			try {
				ed.init();
				this.getDeviceInfo().setDeviceId(ed.getSysUUID());
				// appId is persisted only when it is non-empty.
				if(!CommonUtils.isEmpty(appId)){
					ed.saveAppId(appId);
				}
			} catch (Exception e) {
				// On any failure during storage init the device id falls back to an empty string,
				// and sendInitRequest then sends that empty id.
				this.getDeviceInfo().setDeviceId("");
				e.printStackTrace();
			}
			
			NetController.getInstance().init();
			System.out.println("Elva init------");
			
			// 后台线程获取广告ID
			Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						// Runs off the calling thread because the advertising id lookup can block.
						// Any exception is swallowed, so advertiseId stays unset.
						AdvertisingIdClient.AdInfo adInfo = AdvertisingIdClient.getAdvertisingIdInfo(ChatServiceActivity.getActivity());
						String id = adInfo.getId();
						adInfo.isLimitAdTrackingEnabled();
						ElvaServiceController.getInstance().getDeviceInfo().setAdvertiseId(id);
					} catch (Exception e) {
					}
				}
			});  
			thread.start();
		}
	}
	
	public void setUserLanguage(String language) {
		ElvaData ed = ElvaData.getInstance();
		ed.setUserLanguage(language);
	}
	
	public void sendInitRequest(){
		// Nothing is sent until init has run with a non-null activity.
		if(null != ChatServiceActivity.getActivity()){
			NetController.getInstance().sendHttpRequest(ChatServiceActivity.getActivity(), this.getDeviceInfo().getDeviceId());
		}
	}
}
