package com.miraro.chatbot.bot;

import com.miraro.chatbot.controller.ElvaServiceController;
import com.miraro.chatbot.core.mqtt.NetMQTT;
import com.miraro.chatbot.data.ElvaData;
import com.miraro.chatbot.utils.CommonUtils;
import com.miraro.chatbot.utils.Constants;
import com.miraro.chatbot.utils.HttpURLData;
import com.miraro.chatbot.utils.Log;

import org.json.JSONObject;

/**
 * Records one bot answer (the raw answer JSON, from the server or from the local AIML bot) in the
 * usage statistics: POST https://apiDomain/elva/api/sdktrack/chatbot (JSON: appId, platform,
 * language, sdkVersion, sdkVersionDetail, playerId, deviceId, msg). The reply is only logged.
 */
public class SendChatbotMsgTask implements Runnable {

	private String originalData;

	public SendChatbotMsgTask(String originalData) {
		this.originalData = originalData;
	}

	@Override
	public void run() {
		try {
			String apiDomain = NetMQTT.getApiDomain();
			if (CommonUtils.isEmpty(apiDomain)) {
				apiDomain = "garrimex.net";
			}
			ElvaServiceController controller = ElvaServiceController.getInstance();
			JSONObject req = new JSONObject();
			req.put("appId", controller.getManufacturerInfo().getAppId());
			req.put("platform", Constants.SDK_PLATFORM);
			req.put("language", ElvaData.getInstance().getUserLanguage());
			req.put("sdkVersion", Constants.SDK_VERSION);
			req.put("sdkVersionDetail", Constants.SDK_VERSION_DETAIL);
			req.put("playerId", controller.getUserInfo().getUserId());
			req.put("deviceId", controller.getDeviceInfo().getDeviceId());
			req.put("msg", originalData);
			HttpURLData httpURLData = new HttpURLData("https://" + apiDomain + "/elva/api/sdktrack/chatbot");
			httpURLData.sendPostHttpRequestJson(req);
			Log.o().out1("Elva SendChatbotMsgTask result:" + httpURLData.getResponseData());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
