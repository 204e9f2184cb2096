/*
 * Asks the server whether the player has a self-service page for one FAQ, and stores the answer in
 * the controller singleton's SSIFlag and SSIUrl. The request goes only when the Context reports a
 * network. The two fields are written only after a non-empty reply parses; with no network, an
 * empty reply or an exception, they keep their earlier values.
 */
package com.miraro.chatbot.core.sfsapi;

import android.content.Context;
import android.text.TextUtils;

import com.miraro.chatbot.controller.ElvaServiceController;
import com.miraro.chatbot.core.mqtt.NetMQTT;
import com.miraro.chatbot.data.ElvaData;
import com.miraro.chatbot.model.UserInfo;
import com.miraro.chatbot.utils.ABMqttUtil;
import com.miraro.chatbot.utils.CommonUtils;
import com.miraro.chatbot.utils.Constants;
import com.miraro.chatbot.utils.HttpURLData;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Asks the user-state interface whether the player has a self-service page for a FAQ:
 * POST https://apiDomain/elva/api/elvaapi (form: appId, uid, serverId, faqId, language,
 * deviceid, sdkVersion, sdkVersionDetail) answers {flag, url}; the result goes to
 * ElvaServiceController.SSIFlag / SSIUrl.
 */
public class GetUSIStateTask implements Runnable {

	private Context context;
	private String faqId;

	public GetUSIStateTask(Context context, String faqId) {
		this.context = context;
		this.faqId = faqId;
	}

	@Override
	public void run() {
		try {
			// Checked before anything is built, so no request is attempted offline.
			if (!ABMqttUtil.isNetworkAvailable(context)) {
				return;
			}
			String apiDomain = NetMQTT.getApiDomain();
			if (CommonUtils.isEmpty(apiDomain)) {
				apiDomain = "garrimex.net";
			}
			UserInfo userInfo = ElvaServiceController.getInstance().getUserInfo();
			Map<String, String> dataMap = new HashMap<String, String>();
			dataMap.put("appId", ElvaServiceController.getInstance().getManufacturerInfo().getAppId());
			// The user id is sent as it is, even when empty; no device-id fallback is applied
			// here.
			dataMap.put("uid", userInfo.getUserId());
			dataMap.put("serverId", userInfo.getServerId());
			dataMap.put("faqId", faqId);
			dataMap.put("language", ElvaData.getInstance().getUserLanguage());
			dataMap.put("deviceid", ElvaServiceController.getInstance().getDeviceInfo().getDeviceId());
			dataMap.put("sdkVersion", Constants.SDK_VERSION);
			dataMap.put("sdkVersionDetail", Constants.SDK_VERSION_DETAIL);

			HttpURLData httpURLData = new HttpURLData("https://" + apiDomain + "/elva/api/elvaapi");
			httpURLData.sendPostHttpRequest(dataMap);
			String responseStr = httpURLData.getResponseData();
			if (TextUtils.isEmpty(responseStr)) {
				return;
			}
			JSONObject resultObj = new JSONObject(responseStr);
			String url = resultObj.optString("url");
			ElvaServiceController controller = ElvaServiceController.getInstance();
			// The flag is true only when "flag" is true and "url" is non-empty. For example,
			// {"flag":true,"url":""} gives SSIFlag false. SSIUrl is then cleared, so no earlier
			// page link survives a negative answer.
			controller.SSIFlag = resultObj.optBoolean("flag") && !CommonUtils.isEmpty(url);
			controller.SSIUrl = controller.SSIFlag ? url : "";
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
