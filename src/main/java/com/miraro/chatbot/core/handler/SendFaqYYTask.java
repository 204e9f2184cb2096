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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Downloads the OP ("yy") FAQ list for the user's language and stores it in ElvaYYDbData. Does
 * nothing when the init reply gave no OP FAQ URL.
 */
public class SendFaqYYTask implements Runnable {

	@Override
	public void run() {
		try {
			String urlStr = NetMQTT.getFaqYYDataUrl();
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
			parseResponseData(httpURLData.getResponseData());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Stores a reply, or the same JSON read from the CDN OP file: faqlist into ElvaYYDbData, faqkey
	 * under faqYYDbKey and the language under sqliteFaqOPLanguage. Returns true when rows were
	 * stored; an empty reply stores nothing.
	 */
	public static boolean parseResponseData(String responseStr) throws JSONException {
		if (CommonUtils.isEmpty(responseStr)) {
			return false;
		}
		JSONObject resultObj = new JSONObject(responseStr);
		JSONArray jsonArray = resultObj.getJSONArray("faqlist");
		boolean hasData;
		ElvaServiceController.getInstance().hasSaveFaqYY = false;
		try {
			hasData = new ElvaYYDbData().saveAllData(jsonArray);
		} finally {
			ElvaServiceController.getInstance().hasSaveFaqYY = true;
		}
		ABSharePreferenceUtil.saveSPString(ABSharePreferenceUtil.AB_FAQYYDBKEY, resultObj.optString("faqkey"));
		ABSharePreferenceUtil.saveSPString(ABSharePreferenceUtil.AB_SQLITE_FAQOP_LANGUAGE, ElvaServiceController.getInstance().getUserInfo().getLanguage());
		return hasData;
	}
}
