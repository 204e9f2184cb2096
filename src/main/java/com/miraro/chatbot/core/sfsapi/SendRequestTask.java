/*
 * Fetches the SDK's start-up settings from the init endpoint and applies them. If the reply is
 * empty it tries once more, and if that is empty too it hands off to a proxy task. run clears two
 * static flags and calls sendNetReq, which builds the request parameters, parses the JSON reply
 * into the instance fields, schedules a repeating DAU stat task, then fills defaults, pushes the
 * endpoints into NetMQTT and ABFaqNetMQTT, and starts the FAQ and AIML file handling. Every later
 * step reads fields that only setNetResponseData fills. Any exception is caught and printed, which
 * ends the chain at that point.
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
import com.miraro.chatbot.utils.ConstantsUrlUtil;
import com.miraro.chatbot.utils.DeviceUtils;
import com.miraro.chatbot.utils.HttpURLData;
import com.miraro.chatbot.utils.SendLogUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;

import org.json.JSONObject;

public class SendRequestTask implements Runnable {
	/**
	 * Built lazily by getInitReqData and reused by the second attempt, so both requests post the
	 * same parameters.
	 */
	private Map<String, String> dataMap;
	private Context context;

	/**
	 * In seconds; multiplied by 1000 when scheduled, and 0 when the reply lacks the key, which
	 * skips scheduling.
	 */
	private long initPeriod;
	private String svrip;
	private String faqDataUrl;
	private String faqYYDataUrl;
	private String faqDataUrlForm;
	private String svrport;
	private String uploadImgUrl;
	private String showUrl;
	private String logUrl;
	private String forumUrl;
	private String forumBestUrl;
	private String apiDomain;
	private String vipChatDomain;
	private String faqFileName;
	private String faqyyFileName;
	private String storyAimlFileName;
	private String faqAimlFileName;
	private String storyAimlFileNameSave;
	private String faqAimlFileNameSave;
	private String topic;
	private String cdnUrl;
	private String gameInfo;
	private boolean isSetCrmToken;
	private boolean isReward;
	private boolean isOpenPushServer;
	private String pushServer;

	/**
	 * May be null, in which case no stat task is scheduled.
	 */
	private Timer m_timer;

	public SendRequestTask(Context context, Timer timer) {
		this.context = context;
		this.m_timer = timer;
	}

	@Override
	public void run() {
		try {
			// Both static flags are reset to false before any network work begins.
			ABMqttUtil.isProxyReq = false;
			AIBotManager.isLocalGetData = false;

			this.sendNetReq();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void sendNetReq() {
		try {
			String responseStr = this.getInitReqData();
			// A null or empty reply causes one more request to the same init URL with the already
			// filled dataMap.
			if (TextUtils.isEmpty(responseStr)) {
				String initUrl = ConstantsUrlUtil.getInitReqUrl("https://chatbot.example/elva/api/init");
				HttpURLData httpURLData = new HttpURLData(initUrl);
				System.out.println("Elva sendHttpRequest SDK_INIT_URL_FALLBACK is:" + initUrl);
				httpURLData.sendPostHttpRequest(dataMap);
				responseStr = httpURLData.getResponseData();
				// If the second attempt is also empty, the proxy task takes over and nothing below
				// runs: no fields are set and no stat task is scheduled.
				if(TextUtils.isEmpty(responseStr)) {
					this.sendProxyIranReq();
					return;
				}
			}
			// A reply that is not valid JSON throws here and is caught below, skipping every later
			// step.
			JSONObject resultObj = new JSONObject(responseStr);
			System.out.println("Elva sendHttpRequest result:" + responseStr);
			SendLogUtil.setGameInfo(gameInfo);
			this.setNetResponseData(resultObj);
			// Scheduled once the reply has given initPeriod.
			this.sendDauStatTask();
			// Must come after setNetResponseData, because it reads the fields that call filled.
			this.disponseAllData();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sends the first init request and returns its raw reply. put replaces earlier values, so
	 * running the same instance again overwrites the eight keys rather than adding new ones.
	 */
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

		HttpURLData httpURLData = new HttpURLData(ConstantsUrlUtil.getInitReqUrl("https://chatbot.example/elva/api/init"));
		httpURLData.sendPostHttpRequest(dataMap);
		return httpURLData.getResponseData();
	}

	/**
	 * optString gives "" for a missing key, optBoolean false and optLong 0, so absent keys never
	 * throw here. File names have their quote characters stripped, so "\"faq.json\"" becomes
	 * faq.json.
	 */
	private void setNetResponseData(JSONObject resultObj) {
		svrip = resultObj.optString("svrip");
		faqDataUrl = resultObj.optString("faqdata");
		faqYYDataUrl = resultObj.optString("faqYYdata");
		faqDataUrlForm = resultObj.optString("faqdataForm");
		svrport = resultObj.optString("svrport");
		uploadImgUrl = resultObj.optString("upload");
		showUrl = resultObj.optString("show_url");
		logUrl = resultObj.optString("point");
		forumUrl = resultObj.optString("forumUrl");
		forumBestUrl = resultObj.optString("forumBestUrl");
		apiDomain = resultObj.optString("apiDomain");
		vipChatDomain = resultObj.optString("vipChatDomain");
		faqFileName = resultObj.optString("faqFileName").replace("\"", "");
		faqyyFileName = resultObj.optString("OperFileName").replace("\"", "");
		storyAimlFileName = resultObj.optString("storyAimlFileName").replace("\"", "");
		faqAimlFileName = resultObj.optString("faqAimlFileName").replace("\"", "");
		topic = resultObj.optString("topic");
		isReward = resultObj.optBoolean("isReward");
		isSetCrmToken = resultObj.optBoolean("isSetCrmToken");
		storyAimlFileNameSave = ABDownloadUtil.getSWFileName(storyAimlFileName, true);
		faqAimlFileNameSave = ABDownloadUtil.getSWFileName(faqAimlFileName, false);
		cdnUrl = resultObj.optString("cdnUrl");
		initPeriod = resultObj.optLong("initPeriod");
		ABLogoutCommentTypeUtil.parseNetworkCheckSetting(resultObj.optString("networkCheckSetting"));
		ElvaServiceController.isUnreadFlag = resultObj.optBoolean("isUnreadMessage");
		ElvaServiceController.unreadLoopTime = resultObj.optLong("unreadMessageTime");
		pushServer = resultObj.optString("pushServer");
		isOpenPushServer = resultObj.optBoolean("isOpenPushServer");
		ElvaServiceController.isOpenUploadLogFile = resultObj.optBoolean("isOpenUploadLogFile");
		boolean videoUploadSate = resultObj.optBoolean("isOpenVideoUpload", false);
		int videoUploadLimitSize = resultObj.optInt("videoUploadSizeLimit", 0);
		// The lowercase key wins. The capitalised one is read only when the first is missing or 0,
		// so {"VideoUploadSizeLimit":20} alone yields 20.
		if (videoUploadLimitSize == 0) {
			videoUploadLimitSize = resultObj.optInt("VideoUploadSizeLimit", 0);
		}
		ABMediaUtil.setVideoUpload(videoUploadSate, videoUploadLimitSize);
	}

	private void disponseAllData() {
		// Runs first so that the cdnUrl default is in place before the four file calls below use
		// it.
		this.disposeAssembleData();
		ABAimlJsonUtil.disposeFaqAimlFile(cdnUrl, faqAimlFileName, storyAimlFileNameSave, faqAimlFileNameSave);
		ABAimlJsonUtil.disposeFaqFile(cdnUrl, faqFileName);
		ABAimlJsonUtil.disposeFaqYYFile(cdnUrl, faqyyFileName);
		ABAimlJsonUtil.disposeStoryAimlFile(cdnUrl, storyAimlFileName, storyAimlFileNameSave, faqAimlFileNameSave);
	}

	private void disposeAssembleData() {
		if (CommonUtils.isEmpty(cdnUrl)) {
			cdnUrl = "https://cdn.chatbot.example/Elva";
		}
		if (CommonUtils.isEmpty(forumUrl)) {
			forumUrl = "https://chatbot.example/forum";
		}
		if (CommonUtils.isEmpty(forumBestUrl)) {
			forumBestUrl = "https://chatbot.example/forum/home/index/bestlist";
		}
		this.setMqttDisposeAssembleData();

		// Runs on its own thread, so onInitalized and the push call do not wait for it.
		new Thread(new SendFaqTaskForm()).start();
		ElvaServiceController.getInstance().onInitalized();
		ABPushUtil.sendCRMPushInfo();
	}

	private void setMqttDisposeAssembleData() {
		if (!CommonUtils.isEmpty(apiDomain)) {
			NetMQTT.setApiDomain(apiDomain);
		} else {
			NetMQTT.setApiDomain("chatbot.example");
		}

		if (!CommonUtils.isEmpty(vipChatDomain)) {
			NetMQTT.setVipChatDomain(vipChatDomain);
		} else {
			NetMQTT.setVipChatDomain("chatbot.example");
		}

		TopicInfo.setTopic(topic);
		NetMQTT.setShowUrl(showUrl);
		NetMQTT.setForumUrl(forumUrl);
		NetMQTT.setForumBestUrl(forumBestUrl);
		NetMQTT.setIP(svrip);
		// An empty or non-numeric svrport throws NumberFormatException. It is caught in
		// sendNetReq, which then skips the remaining setters, the FAQ thread, onInitalized and all
		// file handling.
		NetMQTT.setPort(Integer.parseInt(svrport));
		NetMQTT.setIsReward(isReward);
		NetMQTT.setIsSetCrmToken(isSetCrmToken);
		NetMQTT.setUploadUrl(uploadImgUrl);
		NetMQTT.setFaqDataUrl(faqDataUrl);
		NetMQTT.setFaqYYDataUrl(faqYYDataUrl);
		NetMQTT.setFaqDataUrlForm(faqDataUrlForm);
		NetMQTT.setLogUrl(logUrl);

		ABFaqNetMQTT.setIsOpenPushServer(isOpenPushServer);
		// pushServer is given as "host:port"
		if (!CommonUtils.isEmpty(pushServer)) {
			// For example "push.host:8883" gives IP push.host and port 8883. A value without a
			// colon leaves ABFaqNetMQTT's address unchanged, and a non-numeric port throws as
			// svrport does.
			String[] tempKeys = pushServer.split("\\:");
			if (tempKeys.length >= 2) {
				ABFaqNetMQTT.setIP(tempKeys[0]);
				ABFaqNetMQTT.setPort(Integer.parseInt(tempKeys[1]));
			}
		}
	}

	private void sendDauStatTask() {
		// With initPeriod 60 the first run comes after 60000 ms and then repeats every 60000 ms.
		if (initPeriod != 0 && m_timer != null) {
			SendDauStatTask dauStatTask = new SendDauStatTask(this.context);
			m_timer.schedule(dauStatTask, initPeriod * 1000, initPeriod * 1000);
		}
	}
	
	/**
	 * The proxy task runs on a new named thread, and this task returns without waiting for it.
	 */
	private void sendProxyIranReq() {
		SendRequestProxyTask proxyTask = new SendRequestProxyTask(context);
		Thread t = new Thread(proxyTask, "窗口一");
        t.start();
	}
}
