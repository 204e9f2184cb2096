/*
 * Posts the stored FAQ key, user language, app id and SDK version to the FAQ data URL. When the
 * server asks for a refresh, it saves the returned FAQ list to the database and stores the
 * server's new key. The controller's hasSaveFaq flag is cleared before saving and set back to true
 * in the finally block, on success, empty response or exception.
 */
package com.miraro.chatbot.core.handler;

import android.text.TextUtils;

import com.miraro.chatbot.controller.ElvaServiceController;
import com.miraro.chatbot.core.mqtt.NetMQTT;
import com.miraro.chatbot.data.ElvaData;
import com.miraro.chatbot.data.ElvaDbData;
import com.miraro.chatbot.model.ManufacturerInfo;
import com.miraro.chatbot.utils.CommonUtils;
import com.miraro.chatbot.utils.Constants;
import com.miraro.chatbot.utils.HttpURLData;
import com.miraro.chatbot.utils.Log;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class SendFaqTask implements Runnable{

	public void run() {
		try {
			ElvaData elvaData = ElvaData.getInstance();
			String faqKey = elvaData.getFaqDbKey();
			String language = elvaData.getUserLanguage();
			ManufacturerInfo manufacturerInfo = ElvaServiceController.getInstance().getManufacturerInfo();
			String urlStr = NetMQTT.getFaqDataUrl();
			Map<String, String> dataMap = new HashMap<String, String>();
			dataMap.put("appid", manufacturerInfo.getAppId());
			dataMap.put("l", language);
			dataMap.put("faqkey", faqKey);
			dataMap.put("sdkVersion", Constants.SDK_VERSION);

			HttpURLData httpURLData = new HttpURLData(urlStr);
			httpURLData.sendPostHttpRequest(dataMap);
			String responseStr = httpURLData.getResponseData();
			// An empty or null response ends the task without touching the database or the stored
			// key.
			if (TextUtils.isEmpty(responseStr)) {
                return;
            }
			JSONObject resultObj = new JSONObject(responseStr);
			// getString throws if "isrefresh" or "faqkey" is absent, and the catch below swallows
			// it.
			String isRefresh = resultObj.getString("isrefresh");
			String currFaqKey = resultObj.getString("faqkey"); //期望更新版本的faqkey
			Log.o().out1("1 SendFaqTask result:" + isRefresh + ",faqKey," + faqKey + ",currFaqKey," + currFaqKey);
			// Only the exact string "0" stops the update; any other value goes on to read the
			// list.
			if(CommonUtils.isSame("0", isRefresh)) {
                return; //不再去更新了
            }
			// A missing "faqlist" makes getJSONArray throw, so the stored key stays unchanged.
			JSONArray jsonArray = resultObj.getJSONArray("faqlist");
			if(jsonArray != null) {
				ElvaServiceController.getInstance().hasSaveFaq  = false;
				ElvaDbData elvaDbData = new ElvaDbData();
				elvaDbData.saveAllData(jsonArray);
				// The key is stored only after saveAllData returns, so a failed save keeps the old
				// key.
				elvaData.setFaqDbKey(currFaqKey); //期望更新版本的faqkey
				Log.o().out1("2 SendFaqTask result:"+ isRefresh + ",faqKey," + faqKey + ",currFaqKey," + currFaqKey);
			}
		} catch(Exception e){
			e.printStackTrace();
		}finally {
			ElvaServiceController.getInstance().hasSaveFaq  = true;
		}
	}
}
