/*
 * Re-sends the SDK init request on a Timer and refreshes the server address and URLs that the
 * reply carries. run builds a form from the manufacturer credentials, device id, SDK version and
 * phone info, and posts it through HttpURLData. It retries once on an empty reply, then parses the
 * JSON. The MQTT host, port and service URLs go into NetMQTT, the topic into TopicInfo and the
 * chat length into ElvaData. SendRequestTask schedules this with a repeating period, so each
 * successful run overwrites those shared values.
 */
package com.miraro.chatbot.core.http;

import android.content.Context;
import android.text.TextUtils;

import com.miraro.chatbot.controller.ElvaServiceController;
import com.miraro.chatbot.core.mqtt.NetMQTT;
import com.miraro.chatbot.core.mqtt.TopicInfo;
import com.miraro.chatbot.data.ElvaData;
import com.miraro.chatbot.model.ManufacturerInfo;
import com.miraro.chatbot.utils.Constants;
import com.miraro.chatbot.utils.HttpURLData;
import com.miraro.chatbot.utils.Log;
import com.miraro.chatbot.utils.SendLogUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.TimerTask;

import org.json.JSONObject;

public class SendDauStatTask extends TimerTask implements Runnable {
	private Context context;
	public SendDauStatTask(Context context) {
		this.context = context;
	}

	public void run() {
		try{
			String urlStr = Constants.SDK_INIT_URL_FORMAL;
			Map<String, String> dataMap = new HashMap<String, String>();
			ManufacturerInfo manufacturerInfo = ElvaServiceController.getInstance().getManufacturerInfo();
			
			dataMap.put("appId", manufacturerInfo.getAppId());
			dataMap.put("appKey", manufacturerInfo.getAppKey());
			dataMap.put("domain", manufacturerInfo.getDomain());
			dataMap.put("deviceid", ElvaServiceController.getInstance().getDeviceInfo().getDeviceId());
			dataMap.put("sdkVersion", Constants.SDK_VERSION);
			// Computed once so the request and the later SendLogUtil.setGameInfo call see the same
			// string.
			String gameInfo = NetMQTT.getPhoneInfoForWeb(context).toString();
			dataMap.put("gameInfo", gameInfo);
			HttpURLData httpURLData = new HttpURLData(urlStr);
			httpURLData.sendPostHttpRequest(dataMap);
			String responseStr = httpURLData.getResponseData();
			// Empty covers both null and "". A fresh HttpURLData is used for the single retry. If
			// the retry is also empty the run ends before touching any stored setting, so the
			// previous values stay in effect until the next period.
			if(TextUtils.isEmpty(responseStr)) {
                System.out.println("Elva SendDauStatTask responseStr is null!! Try again");
                httpURLData = new HttpURLData(urlStr);
                httpURLData.sendPostHttpRequest(dataMap);
                responseStr = httpURLData.getResponseData();
                if(TextUtils.isEmpty(responseStr)) {
                    System.out.println("Elva SendDauStatTask responseStr is still null!! ");
                    return;
                }
            }
			JSONObject resultObj = new JSONObject(responseStr);
			
			// getString throws JSONException when a key is absent. Every required key is read
			// before any setter runs, so a missing key leaves all stored values as they were.
			String ip = resultObj.getString("svrip");
			String port = resultObj.getString("svrport");
			String uploadImgUrl = resultObj.getString("upload");
			String showUrl = resultObj.getString("show_url");
			String faqDataUrl = resultObj.getString("faqdata");
			String faqYYDataUrl = resultObj.getString("faqYYdata");
			String faqDataUrlForm = resultObj.getString("faqdataForm");
			String logUrl = resultObj.getString("point");
			String topic = resultObj.getString("topic");
			
			// chatLength is optional, so a reply without it keeps the current length. A value such
			// as "12" becomes 12. A non-numeric value throws NumberFormatException, which skips
			// every setter below.
			if(resultObj.has("chatLength")){
				String chatLength = resultObj.getString("chatLength");
				if(!TextUtils.isEmpty(chatLength)){
					ElvaData.setChatLength(Integer.parseInt(chatLength));
				}
			}
			
			if(!TextUtils.isEmpty(topic)){
				TopicInfo.setTopic(topic);
			}
			NetMQTT.setShowUrl(showUrl);
			NetMQTT.setIP(ip);
			Log.o().out1("connect to host . from http API result setIP "+ip);
			// The port is parsed only after the show URL and IP are stored. A non-numeric svrport
			// therefore updates those two and leaves the upload, FAQ and log URLs unchanged.
			NetMQTT.setPort(Integer.parseInt(port));
			NetMQTT.setUploadUrl(uploadImgUrl);
			NetMQTT.setFaqDataUrl(faqDataUrl);
			NetMQTT.setFaqDataUrlForm(faqDataUrlForm);
			NetMQTT.setFaqYYDataUrl(faqYYDataUrl);
			NetMQTT.setLogUrl(logUrl);
			System.out.println("Elva SendDauStatTask result:"+responseStr);
			SendLogUtil.setGameInfo(gameInfo);
		}catch(Exception e){
			// Failures are only printed. Catching here keeps an exception from escaping run, which
			// would stop the Timer thread and every later period.
			e.printStackTrace();
		}
	}

}
