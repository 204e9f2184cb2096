/*
 * Registers a user's CRM push token with the API host and, only when the server confirms it,
 * stores the uid, token and platform through ABPushUtil. run posts a JSON body built from the
 * constructor values plus user, device and SDK details, then passes any non-empty reply to
 * parseResponseData.
 */
package com.miraro.chatbot.core.sfsapi;

import android.text.TextUtils;

import com.miraro.chatbot.controller.ElvaServiceController;
import com.miraro.chatbot.core.mqtt.NetMQTT;
import com.miraro.chatbot.data.ElvaData;
import com.miraro.chatbot.utils.ABPushUtil;
import com.miraro.chatbot.utils.CommonUtils;
import com.miraro.chatbot.utils.Constants;
import com.miraro.chatbot.utils.HttpURLData;

import org.json.JSONObject;

public class SendSetCRMPushTokenTask implements Runnable {
	private String uid;
	private String crmPushToken;
	private int crmPushPlatform;

	public SendSetCRMPushTokenTask(String uid, String crmPushToken, int crmPushPlatform) {
		this.uid = uid;
		this.crmPushToken = crmPushToken;
		this.crmPushPlatform = crmPushPlatform;
	}

	@Override
	public void run() {
		try {
			String responseStr = getInitReqData();
			if (TextUtils.isEmpty(responseStr)) {
				return;
			}
			parseResponseData(responseStr);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private String getInitReqData() {

		String apiDomain = NetMQTT.getApiDomain();
		// The domain is set by the init tasks; if they have not set one, a fixed default host is
		// used.
		if(CommonUtils.isEmpty(apiDomain)){
			apiDomain = "garrimex.net";
		}
		StringBuilder sb = new StringBuilder();
		sb.append("https://").append(apiDomain).append("/api/crmtoken");
		String uname = ElvaServiceController.getInstance().getUserInfo().getUserName();
		// An empty user name is sent as "anonymous".
		if(CommonUtils.isEmpty(uname)){
			uname = "anonymous";
		}
		try {
			JSONObject json = new JSONObject();
			json.put("token", this.crmPushToken);
			json.put("pushTypeId", this.crmPushPlatform);
			json.put("playerId", this.uid);
			json.put("playerName", uname);
			json.put("sdkVersion", Constants.SDK_VERSION);
			json.put("sdkVersionDetail",Constants.SDK_VERSION_DETAIL);
			json.put("language", ElvaData.getInstance().getUserLanguage());
			json.put("platform", Constants.SDK_PLATFORM);
			json.put("deviceId", ElvaServiceController.getInstance().getDeviceInfo().getDeviceId());

			json.put("appId", ElvaServiceController.getInstance().getManufacturerInfo().getAppId());

			HttpURLData httpURLData = new HttpURLData(sb.toString());
			httpURLData.sendPostHttpRequestJson(json);
			return httpURLData.getResponseData();
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}

	private void parseResponseData(String responseStr) throws Exception {
		JSONObject resultObj = new JSONObject(responseStr);
		// optBoolean gives false when flag is missing or not a boolean, so nothing is saved; a
		// reply that is not JSON throws and is caught in run.
		boolean isflagStr = resultObj.optBoolean("flag");
		if (isflagStr) {
			ABPushUtil.saveCRMUid(this.uid);
			ABPushUtil.saveCRMPushToken(this.crmPushToken);
			ABPushUtil.saveCRMPushPlatform(this.crmPushPlatform);
		}
	}
}
