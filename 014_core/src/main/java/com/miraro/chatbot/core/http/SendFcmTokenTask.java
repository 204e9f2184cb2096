/*
 * Posts the user's push token, together with app credentials, user id, device id and SDK version,
 * to the token endpoint. It retries once with a new HttpURLData when the reply is empty. The reply
 * is only checked for a status field and printed. Nothing from it is stored.
 */
package com.miraro.chatbot.core.http;

import android.content.Context;
import android.text.TextUtils;

import com.miraro.chatbot.controller.ElvaServiceController;
import com.miraro.chatbot.model.ManufacturerInfo;
import com.miraro.chatbot.utils.Constants;
import com.miraro.chatbot.utils.HttpURLData;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class SendFcmTokenTask implements Runnable {
	private Context context;
	public SendFcmTokenTask(Context context) {
		this.context = context;
	}

	public void run() {
		try{
			String urlStr = Constants.SDK_TOKEN_URL_FORMAL;
			Map<String, String> dataMap = new HashMap<String, String>();
			ManufacturerInfo manufacturerInfo = ElvaServiceController.getInstance().getManufacturerInfo();
			
			dataMap.put("appId", manufacturerInfo.getAppId());
			dataMap.put("appKey", manufacturerInfo.getAppKey());
			dataMap.put("domain", manufacturerInfo.getDomain());
			dataMap.put("userid", ElvaServiceController.getInstance().getUserInfo().getUserId());
			dataMap.put("deviceid", ElvaServiceController.getInstance().getDeviceInfo().getDeviceId());
			dataMap.put("sdkVersion", Constants.SDK_VERSION);
			
			String fcmToken = ElvaServiceController.getInstance().getUserInfo().getDeviceToken();
			// Both a null and an empty token are sent as "", so the fcmToken field is always
			// present in the form.
			if(TextUtils.isEmpty(fcmToken)){
				fcmToken = "";
			}
			dataMap.put("fcmToken", fcmToken);
			HttpURLData httpURLData = new HttpURLData(urlStr);
			httpURLData.sendPostHttpRequest(dataMap);
			String responseStr = httpURLData.getResponseData();
			if(TextUtils.isEmpty(responseStr)) {
				System.out.println("Elva SendFcmTokenTask responseStr is null!! Try again");
				httpURLData = new HttpURLData(urlStr);
				httpURLData.sendPostHttpRequest(dataMap);
				responseStr = httpURLData.getResponseData();
				// After two empty replies the task gives up. There is no further retry or
				// scheduling here.
				if(TextUtils.isEmpty(responseStr)) {
					System.out.println("Elva SendFcmTokenTask responseStr is still null!! ");
					return;
				}
			}
			JSONObject resultObj = new JSONObject(responseStr);
			// The value is discarded. getString throws JSONException when status is missing, which
			// jumps to the catch and skips the result print.
			resultObj.getString("status");
			System.out.println("Elva SendFcmTokenTask result:"+responseStr);
		}catch(Exception e){
			// Any failure, including a null controller value during form building, ends the task
			// with only a stack trace.
			e.printStackTrace();
		}
	}

}
