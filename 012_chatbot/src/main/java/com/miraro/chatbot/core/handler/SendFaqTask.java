/*
 * Asks the FAQ server whether the stored FAQ data is current. When the reply carries a new list,
 * it replaces the local data and records the new key and language. While it saves, the
 * controller's hasSaveFaq flag is false, so the FAQ readers return null. The finally block sets
 * the flag back to true on every exit path, including early returns and errors.
 */
package com.miraro.chatbot.core.handler;

import android.text.TextUtils;

import com.miraro.chatbot.controller.ElvaData;
import com.miraro.chatbot.controller.ElvaServiceController;
import com.miraro.chatbot.core.mqtt.NetMQTT;
import com.miraro.chatbot.model.ManufacturerInfo;
import com.miraro.chatbot.utils.CommonUtils;
import com.miraro.chatbot.utils.Constants;
import com.miraro.chatbot.utils.HttpURLData;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/** 
 * 从服务器获取faq的更新
 *
 */
public class SendFaqTask implements Runnable {

	@Override
	public void run() {

		try {

			String language = Locale.getDefault().toString();
			if (TextUtils.isEmpty(language)) {
				language = "en";

			}
			String oldLanguage = ElvaServiceController.getInstance()
					.getLanguage();
			String faqKey = "";
			// If the locale differs from the stored language, the key stays "" instead of the
			// saved key. For example, stored "en" with locale "fr_FR" sends faqkey "".
			if (CommonUtils.isSame(oldLanguage, language)) {// 语言没变化传上次保存的faqkey
				faqKey = ElvaServiceController.getInstance().getFaqDbKey();
			}
			ManufacturerInfo manufacturerInfo = ElvaServiceController
					.getInstance().getManufacturerInfo();
			String urlStr = NetMQTT.getFaqDataUrl();
			// 拼接请求数据
			Map<String, String> Map_o = new HashMap<String, String>();
			Map_o.put("appid", manufacturerInfo.getAppId());
			Map_o.put("l", language);
			Map_o.put("faqkey", faqKey);
			Map_o.put("sdkVersion", Constants.SDK_VERSION);

			HttpURLData requestData = new HttpURLData(urlStr);
			requestData.sendPostHttpRequest(Map_o);

			String responseStr = requestData.getResponseData();

			if (TextUtils.isEmpty(responseStr)) {
				return;
			}
			try {
				JSONObject resultObj = new JSONObject(responseStr);
				// isrefresh 是否有新的FAQ，"0"表示没有
				String faqRefresh = resultObj.getString("isrefresh");
				String newFaqDbKey = resultObj.getString("faqkey");
				System.out.println("1 SendFaqTask result:" + faqRefresh
						+ ",faqKey," + faqKey + ",currFaqKey," + newFaqDbKey);
				if (CommonUtils.isSame("0", faqRefresh)) {
					// 当前已是最新，什么都不做
					return;
				}

				// 以下是decode new faq jsonArray
				JSONArray jsonArray = resultObj.getJSONArray("faqlist");
				if (jsonArray != null) {

					ElvaServiceController.getInstance().hasSaveFaq = false;
					ElvaData elvaData = new ElvaData();
					elvaData.saveAllData(jsonArray);
					// 保存当前faqkey，和语言
					ElvaServiceController.getInstance().setFaqDbKey(newFaqDbKey);
					ElvaServiceController.getInstance().setLanguage(language);
					System.out.println("2 SendFaqTask result:" + faqRefresh+",faqKey," + faqKey + ",currFaqKey," + newFaqDbKey);
					
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} finally {
			ElvaServiceController.getInstance().hasSaveFaq = true;
		}
	}

}
