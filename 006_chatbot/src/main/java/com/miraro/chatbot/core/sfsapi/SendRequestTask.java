/*
 * Performs the direct start-up configuration request and applies the reply to the shared chat,
 * push and media settings, with two levels of fallback. sendNetReq posts app and device details
 * and repeats the POST once if the reply is empty. If that reply is empty too, it starts
 * SendRequestProxyTask on a new thread and stops. On a usable reply, setNetResponseData copies
 * every endpoint and flag from the JSON, sendDauStatTask schedules the repeating stat task on the
 * caller's Timer, and disponseAllData configures the clients and processes the FAQ and story
 * files, each step reading fields the earlier one set.
 */
package com.miraro.chatbot.core.sfsapi;

import android.content.Context;
import android.text.TextUtils;

import com.miraro.chatbot.bot.AIBotManager;
import com.miraro.chatbot.controller.ElvaServiceController;
import com.miraro.chatbot.core.handler.SendFaqTaskForm;
import com.miraro.chatbot.core.http.SendDauStatTask;
import com.miraro.chatbot.core.mqtt.ABFaqNetMQTT;
import com.miraro.chatbot.core.mqtt.NetMQTT;
import com.miraro.chatbot.core.mqtt.TopicInfo;
import com.miraro.chatbot.data.ElvaData;
import com.miraro.chatbot.model.ManufacturerInfo;
import com.miraro.chatbot.utils.ABAimlJsonUtil;
import com.miraro.chatbot.utils.ABDownloadUtil;
import com.miraro.chatbot.utils.ABLogoutCommentTypeUtil;
import com.miraro.chatbot.utils.ABMediaUtil;
import com.miraro.chatbot.utils.ABMqttUtil;
import com.miraro.chatbot.utils.ABPushUtil;
import com.miraro.chatbot.utils.CommonUtils;
import com.miraro.chatbot.utils.Constants;
import com.miraro.chatbot.utils.DeviceUtils;
import com.miraro.chatbot.utils.HttpURLData;
import com.miraro.chatbot.utils.SendLogUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;

import org.json.JSONObject;

public class SendRequestTask implements Runnable {
	private Context context;
	private Map<String, String> dataMap;
	private boolean isSetCrmToken;
	/**
	 * Supplied by the caller; when null, no stat task is scheduled.
	 */
	private Timer m_timer;
	/**
	 * Stat interval in seconds, taken from the reply; 0 when missing.
	 */
	private long initPeriod;

	private String faqFileName;
	private String faqyyFileName;
	private String topic;
	private String gameInfo;
	private String storyAimlFileName;
	private String faqAimlFileName;
	private String faqAimlFileNameSave;
	private String storyAimlFileNameSave;
	private String cdnUrl;

	private String svrport;
	private String svrip;
	private String faqDataUrl;
	private String faqYYDataUrl;
	private String faqDataUrlForm;
	private String uploadImgUrl;
	private String showUrl;
	private String logUrl;
	private String apiDomain;
	private String vipChatDomain;

	private boolean isOpenPushServer;
	private String pushServer;

	public SendRequestTask(Context context, Timer timer) {
		this.context = context;
		this.m_timer = timer;
	}

	@Override
	public void run() {
		try {
			//初始话
			ABMqttUtil.isProxyReq = false;

			AIBotManager.isLocalGetData = false;
			sendNetReq();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	//获取初始化数据，失败时依次尝试备用地址和代理
	private void sendNetReq() {
		try {
			String responseStr = getInitReqData();
			if (TextUtils.isEmpty(responseStr)) {
				// Reuses dataMap as already filled by getInitReqData, so the second POST sends the
				// same fields.
				HttpURLData httpURLData = new HttpURLData("https://garrimex.net/elva/api/init");
				System.out.println("Elva sendHttpRequest SDK_INIT_URL_FALLBACK is:https://garrimex.net/elva/api/init");
				httpURLData.sendPostHttpRequest(dataMap);
				responseStr = httpURLData.getResponseData();
				if (TextUtils.isEmpty(responseStr)) {
					// The proxy task runs on its own thread; returning here means this task
					// configures nothing and schedules no stat task.
					sendProxyIranReq();
					return;
				}
			}
			// A reply that is not valid JSON throws and is caught below, skipping every later
			// step.
			JSONObject resultObj = new JSONObject(responseStr);
			System.out.println("Elva sendHttpRequest result:" + responseStr);
			SendLogUtil.setGameInfo(gameInfo);
			setNetResponseData(resultObj);
			// Scheduled once the reply has given initPeriod.
			sendDauStatTask();
			disponseAllData();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private String getInitReqData() {
		if (dataMap == null) {
			dataMap = new HashMap<String, String>();
		}
		ManufacturerInfo manufacturerInfo = ElvaServiceController.getInstance().getManufacturerInfo();
		gameInfo = DeviceUtils.getGameInfoPhoneInfoForWeb(context);
		dataMap.put("appId", manufacturerInfo.getAppId());
		dataMap.put("appKey", manufacturerInfo.getAppKey());
		dataMap.put("domain", manufacturerInfo.getDomain());
		dataMap.put("deviceid", ElvaServiceController.getInstance().getDeviceInfo().getDeviceId());
		dataMap.put("sdkVersion", Constants.SDK_VERSION);
		dataMap.put("sdkVersionDetail", Constants.SDK_VERSION_DETAIL);
		dataMap.put("gameInfo", gameInfo);
		dataMap.put("lan", ElvaData.getInstance().getUserLanguage());
		HttpURLData httpURLData = new HttpURLData("https://garrimex.net/elva/api/init");
		httpURLData.sendPostHttpRequest(dataMap);
		return httpURLData.getResponseData();
	}

	private void setNetResponseData(JSONObject resultObj) {
		// Every endpoint is read from the reply. Missing keys give empty strings: empty domains
		// fall back to defaults in setMqttDisposeAssembleData, while the other URLs are passed on
		// empty.
		svrip = resultObj.optString("svrip");
		faqDataUrl = resultObj.optString("faqdata");
		faqYYDataUrl = resultObj.optString("faqYYdata");
		faqDataUrlForm = resultObj.optString("faqdataForm");
		svrport = resultObj.optString("svrport");
		uploadImgUrl = resultObj.optString("upload");
		showUrl = resultObj.optString("show_url");
		logUrl = resultObj.optString("point");
		apiDomain = resultObj.optString("apiDomain");
		vipChatDomain = resultObj.optString("vipChatDomain");
		faqFileName = resultObj.optString("faqFileName").replace("\"", "");
		faqyyFileName = resultObj.optString("OperFileName").replace("\"", "");
		storyAimlFileName = resultObj.optString("storyAimlFileName").replace("\"", "");
		faqAimlFileName = resultObj.optString("faqAimlFileName").replace("\"", "");
		topic = resultObj.optString("topic");
		isSetCrmToken = resultObj.optBoolean("isSetCrmToken");
		storyAimlFileNameSave = ABDownloadUtil.getSWFileName(storyAimlFileName,true);
		faqAimlFileNameSave = ABDownloadUtil.getSWFileName(faqAimlFileName,false);
		cdnUrl = resultObj.optString("cdnUrl");
		// optLong returns 0 when the key is missing or not numeric, which disables the stat
		// schedule.
		initPeriod = resultObj.optLong("initPeriod");
		ABLogoutCommentTypeUtil.parseNetworkCheckSetting(resultObj.optString("networkCheckSetting"));
		ElvaServiceController.isUnreadFlag = resultObj.optBoolean("isUnreadMessage");
		ElvaServiceController.unreadLoopTime = resultObj.optLong("unreadMessageTime");
		ElvaServiceController.isOpenUploadLogFile = resultObj.optBoolean("isOpenUploadLogFile");
		pushServer = resultObj.optString("pushServer");
		isOpenPushServer = resultObj.optBoolean("isOpenPushServer");
		boolean videoUploadSate = resultObj.optBoolean("isOpenVideoUpload",false);
		int videoUploadLimitSize = resultObj.optInt("videoUploadSizeLimit",0);
		if(videoUploadLimitSize == 0){
			videoUploadLimitSize = resultObj.optInt("VideoUploadSizeLimit",0);
		}
		ABMediaUtil.setVideoUpload(videoUploadSate,videoUploadLimitSize);
	}

	/**
	 * Must run after setNetResponseData, whose fields it reads.
	 */
	private void disponseAllData() {
		disposeAssembleData();//网络数据处理完成，其他映不映数据依赖网络数据
		ABAimlJsonUtil.disposeFaqAimlFile(cdnUrl, faqAimlFileName, storyAimlFileNameSave, faqAimlFileNameSave);
		ABAimlJsonUtil.disposeFaqFile(cdnUrl, faqFileName);
		ABAimlJsonUtil.disposeFaqYYFile(cdnUrl, faqyyFileName);
		ABAimlJsonUtil.disposeStoryAimlFile(cdnUrl, storyAimlFileName, storyAimlFileNameSave, faqAimlFileNameSave);
	}

	private void disposeAssembleData() {
		// Replaces an empty CDN address with the default before the file calls in disponseAllData
		// use it.
		if (CommonUtils.isEmpty(cdnUrl)) {
			cdnUrl = "https://cdn.garrimex.net/Elva";
		}
		setMqttDisposeAssembleData();
		new Thread(new SendFaqTaskForm()).start();
		ElvaServiceController.getInstance().onInitalized();
		ABPushUtil.sendCRMPushInfo();
	}

	private void setMqttDisposeAssembleData() {
		if (!CommonUtils.isEmpty(apiDomain)) {
			NetMQTT.setApiDomain(apiDomain);
		}else {
			// Used when the reply gives no apiDomain; SendSetCRMPushTokenTask applies the same
			// host when NetMQTT's domain is empty.
			NetMQTT.setApiDomain("garrimex.net");
		}
		if (!CommonUtils.isEmpty(vipChatDomain)) {
			NetMQTT.setVipChatDomain(vipChatDomain);
		}else {
			NetMQTT.setVipChatDomain("garrimex.net");
		}
		TopicInfo.setTopic(topic);
		NetMQTT.setShowUrl(showUrl);
		NetMQTT.setIP(svrip);
		// An empty or non-numeric svrport throws NumberFormatException, which skips onInitalized
		// and all file handling.
		NetMQTT.setPort(Integer.parseInt(svrport));
		NetMQTT.setIsSetCrmToken(isSetCrmToken);
		NetMQTT.setUploadUrl(uploadImgUrl);
		NetMQTT.setFaqDataUrl(faqDataUrl);
		NetMQTT.setFaqYYDataUrl(faqYYDataUrl);
		NetMQTT.setFaqDataUrlForm(faqDataUrlForm);
		NetMQTT.setLogUrl(logUrl);

		ABFaqNetMQTT.setIsOpenPushServer(isOpenPushServer);
		if (!CommonUtils.isEmpty(pushServer)) {
			// Same "host:port" split as in the proxy task: with no colon, the push address is left
			// unchanged.
			String[] tempKeys = pushServer.split("\\:");
			if (tempKeys.length >= 2) {
				ABFaqNetMQTT.setIP(tempKeys[0]);
				ABFaqNetMQTT.setPort(Integer.parseInt(tempKeys[1]));
			}
		}
	}

	private void sendDauStatTask() {
		// Both a non-zero period and a timer are needed; for example, initPeriod 300 gives a first
		// run after 300000 ms and then one every 300000 ms, computed in long arithmetic.
		if (initPeriod == 0 || m_timer == null) { return; }
		SendDauStatTask dauStatTask = new SendDauStatTask(context);
		// A Timer that was already cancelled throws IllegalStateException here, which sendNetReq
		// catches before disponseAllData runs.
		m_timer.schedule(dauStatTask, initPeriod * 1000, initPeriod * 1000);
	}

	private void sendProxyIranReq() {
		SendRequestProxyTask proxyTask = new SendRequestProxyTask(context);
		// Not joined; the proxy task repeats the whole initialisation on its own.
		Thread t = new Thread(proxyTask, "窗口一");
		t.start();
	}

}
