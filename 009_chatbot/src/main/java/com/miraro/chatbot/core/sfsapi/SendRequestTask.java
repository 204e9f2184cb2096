/*
 * Posts app credentials, device id, SDK version and phone info to the init endpoint, then parses
 * the JSON reply and stores the server address, port, topic and service URLs through NetMQTT's
 * static setters. It then starts SendFaqTask on its own thread when a FAQ data URL came back, and
 * passes the phone info to SendLogUtil.
 */
package com.miraro.chatbot.core.sfsapi;

import android.content.Context;
import android.text.TextUtils;

import com.miraro.chatbot.controller.ElvaServiceController;
import com.miraro.chatbot.core.handler.SendFaqTask;
import com.miraro.chatbot.core.mqtt.NetMQTT;
import com.miraro.chatbot.core.mqtt.TopicInfo;
import com.miraro.chatbot.model.ManufacturerInfo;
import com.miraro.chatbot.utils.CommonUtils;
import com.miraro.chatbot.utils.Constants;
import com.miraro.chatbot.utils.HttpURLData;
import com.miraro.chatbot.utils.SendLogUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class SendRequestTask implements Runnable {

	private Context context;
	
	public SendRequestTask(Context context){
		this.context = context;
	}
	
	@Override
	public void run() {
		String urlStr = "";
		Map<String, String> dataMap = new HashMap<String, String>();
		
		urlStr = Constants.SDK_INIT_URL_FORMAL;
		ManufacturerInfo manufacturerInfo = ElvaServiceController.getInstance().getManufacturerInfo();
		dataMap.put("appId", manufacturerInfo.getAppId());
		dataMap.put("appKey", manufacturerInfo.getAppKey());
		dataMap.put("domain", manufacturerInfo.getDomain());
		dataMap.put("deviceid", ElvaServiceController.getInstance().getDeviceInfo().getDeviceId());
		dataMap.put("sdkVersion", Constants.SDK_VERSION);
		// Computed once so the string sent to the server is the same one later given to
		// SendLogUtil.
		String gameInfo = NetMQTT.getPhoneInfoForWeb(context).toString();
		dataMap.put("gameInfo", gameInfo);

		HttpURLData httpURLData = new HttpURLData(urlStr);
		httpURLData.sendPostHttpRequest(dataMap);
		String responseStr = httpURLData.getResponseData();
		// A null or empty reply ends the task silently, leaving every previously stored address
		// and URL unchanged.
		if(TextUtils.isEmpty(responseStr)){
			return;
		}
		try {
			JSONObject resultObj = new JSONObject(responseStr);
			// getString throws when a key is missing, and all seven keys are read before any
			// setter runs, so an incomplete reply stores nothing.
			String ip = resultObj.getString("svrip");
			String port = resultObj.getString("svrport");
			String uploadImgUrl = resultObj.getString("upload");
			String showUrl = resultObj.getString("show_url");
			String faqDataUrl = resultObj.getString("faqdata");
			String logUrl = resultObj.getString("point");
			String topic = resultObj.getString("topic");
			// An empty topic keeps whatever topic TopicInfo already holds.
			if(!TextUtils.isEmpty(topic)){
				TopicInfo.setTopic(topic);
			}
			
			NetMQTT.setShowUrl(showUrl);
			NetMQTT.setIP(ip);
			// A non-numeric port throws here after the show URL and IP are already stored, so only
			// those two change.
			NetMQTT.setPort(Integer.parseInt(port));
			NetMQTT.setUploadUrl(uploadImgUrl);
			NetMQTT.setFaqDataUrl(faqDataUrl);
			NetMQTT.setLogUrl(logUrl);
			System.out.println("SendRequestTask result:"+responseStr);
			
			// Reads back the value just stored, so the FAQ task starts only after every URL is
			// set.
			if(!CommonUtils.isEmpty(NetMQTT.getFaqDataUrl())){
				new Thread(new SendFaqTask()).start();
			}
			
			SendLogUtil.setGameInfo(gameInfo);

		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
}
