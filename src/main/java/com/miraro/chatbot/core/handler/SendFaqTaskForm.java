package com.miraro.chatbot.core.handler;

import com.miraro.chatbot.controller.ElvaServiceController;
import com.miraro.chatbot.core.mqtt.NetMQTT;
import com.miraro.chatbot.data.ElvaData;
import com.miraro.chatbot.data.ElvaYYDbData;
import com.miraro.chatbot.utils.ABSharePreferenceUtil;
import com.miraro.chatbot.utils.CommonUtils;
import com.miraro.chatbot.utils.Constants;
import com.miraro.chatbot.utils.HttpURLData;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Downloads the form FAQ list for the user's language and stores it in the "form" store of
 * ElvaYYDbData. Does nothing when the init reply gave no form FAQ URL.
 */
public class SendFaqTaskForm implements Runnable {

	@Override
	public void run() {
		try {
			String urlStr = NetMQTT.getFaqDataUrlForm();
			if (CommonUtils.isEmpty(urlStr)) {
				return;
			}
			Map<String, String> dataMap = new HashMap<>();
			dataMap.put("appid", ElvaServiceController.getInstance().getManufacturerInfo().getAppId());
			dataMap.put("l", ElvaData.getInstance().getUserLanguage());
			dataMap.put("faqkey", "0");
			dataMap.put("sdkVersion", Constants.SDK_VERSION);
			dataMap.put("sdkVersionDetail", Constants.SDK_VERSION_DETAIL);
			HttpURLData httpURLData = new HttpURLData(urlStr);
			httpURLData.sendPostHttpRequest(dataMap);
			String responseStr = httpURLData.getResponseData();
			if (CommonUtils.isEmpty(responseStr)) {
				return;
			}
			JSONObject resultObj = new JSONObject(responseStr);
			// Throws if "faqlist" is missing, so nothing is stored then.
			ElvaServiceController.getInstance().hasSaveFaqForm = false;
			new ElvaYYDbData("form").saveAllData(resultObj.getJSONArray("faqlist"));
			ABSharePreferenceUtil.saveSPString(ABSharePreferenceUtil.AB_FAQDBKEYFORM, resultObj.optString("faqkey"));
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			ElvaServiceController.getInstance().hasSaveFaqForm = true;
		}
	}
}
