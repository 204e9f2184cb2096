/*
 * Performs the first SDK init request and starts the follow-up work its reply drives. run posts
 * the same form SendDauStatTask sends and retries once on an empty reply. It stores the returned
 * host, port, topic, chat length and service URLs. Then it starts SendFaqTask, SendFaqYYTask and
 * SendFaqTaskForm on their own threads for the URLs that came back non-empty, and runs PingTask
 * against each listed host when nsd_config enables it. Last, it schedules SendDauStatTask on the
 * caller's Timer to repeat the init request every initPeriod.
 */
package com.miraro.chatbot.core.sfsapi;

import android.content.Context;
import android.text.TextUtils;

import com.miraro.chatbot.controller.ElvaServiceController;
import com.miraro.chatbot.controller.NetController;
import com.miraro.chatbot.core.handler.PingTask;
import com.miraro.chatbot.core.handler.SendFaqTask;
import com.miraro.chatbot.core.handler.SendFaqTaskForm;
import com.miraro.chatbot.core.handler.SendFaqYYTask;
import com.miraro.chatbot.core.http.SendDauStatTask;
import com.miraro.chatbot.core.mqtt.NetMQTT;
import com.miraro.chatbot.core.mqtt.TopicInfo;
import com.miraro.chatbot.data.ElvaData;
import com.miraro.chatbot.model.ManufacturerInfo;
import com.miraro.chatbot.utils.CommonUtils;
import com.miraro.chatbot.utils.Constants;
import com.miraro.chatbot.utils.HttpURLData;
import com.miraro.chatbot.utils.Log;
import com.miraro.chatbot.utils.SendLogUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;

import org.json.JSONArray;
import org.json.JSONObject;

public class SendRequestTask implements Runnable {
	private Context context;
	/**
	 * Supplied by the caller and may be null, in which case no repeating task is scheduled.
	 */
	private Timer m_timer;
	
	public SendRequestTask(Context context, Timer timer) {
		this.context = context;
		this.m_timer = timer;
	}

	public void run() {
		try{
			System.out.println("Elva sendHttpRequest start ----! ");
			String urlStr = Constants.SDK_INIT_URL_FORMAL;
			Map<String, String> dataMap = new HashMap<String, String>();
			ManufacturerInfo manufacturerInfo = ElvaServiceController.getInstance().getManufacturerInfo();
			
			dataMap.put("appId", manufacturerInfo.getAppId());
			dataMap.put("appKey", manufacturerInfo.getAppKey());
			dataMap.put("domain", manufacturerInfo.getDomain());
			dataMap.put("deviceid", ElvaServiceController.getInstance().getDeviceInfo().getDeviceId());
			dataMap.put("sdkVersion", Constants.SDK_VERSION);
			String gameInfo = NetMQTT.getPhoneInfoForWeb(context).toString();
			dataMap.put("gameInfo", gameInfo);
			HttpURLData httpURLData = new HttpURLData(urlStr);
			httpURLData.sendPostHttpRequest(dataMap);
			String responseStr = httpURLData.getResponseData();
			// If both attempts return empty, the run ends before any setter, FAQ thread, probe or
			// timer scheduling. None of the follow-up work happens.
			if(TextUtils.isEmpty(responseStr)) {
                System.out.println("Elva sendHttpRequest responseStr is null!! Try again");
                httpURLData = new HttpURLData(urlStr);
                httpURLData.sendPostHttpRequest(dataMap);
                responseStr = httpURLData.getResponseData();
                if(TextUtils.isEmpty(responseStr)) {
                    System.out.println("Elva sendHttpRequest responseStr is still null!! ");
                    return;
                }
            }
			JSONObject resultObj = new JSONObject(responseStr);
			String ip = resultObj.getString("svrip");
			String port = resultObj.getString("svrport");
			String uploadImgUrl = resultObj.getString("upload");
			String showUrl = resultObj.getString("show_url");
			String faqDataUrl = resultObj.getString("faqdata");
			String faqYYDataUrl = resultObj.getString("faqYYdata");
			String faqDataUrlForm = resultObj.getString("faqdataForm");
			String logUrl = resultObj.getString("point");
			// Unlike in SendDauStatTask, initPeriod is required here. getLong throws when it is
			// missing, so nothing is stored and the timer is never scheduled.
			long initPeriod = resultObj.getLong("initPeriod");
			String topic = resultObj.getString("topic");
			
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
			NetMQTT.setPort(Integer.parseInt(port));
			NetMQTT.setUploadUrl(uploadImgUrl);
			NetMQTT.setFaqDataUrl(faqDataUrl);
			NetMQTT.setFaqDataUrlForm(faqDataUrlForm);
			NetMQTT.setFaqYYDataUrl(faqYYDataUrl);
			NetMQTT.setLogUrl(logUrl);
			System.out.println("Elva SendRequestTask result:"+responseStr);
			// These checks read back the values just stored, so they must stay after the setters.
			// Each thread is started and not joined, so this method continues at once.
			if(!CommonUtils.isEmpty(NetMQTT.getFaqDataUrl())) {
				new Thread(new SendFaqTask()).start();
			}
			if(!CommonUtils.isEmpty(NetMQTT.getFaqYYDataUrl())) {
				new Thread(new SendFaqYYTask()).start();
			}
			if(!CommonUtils.isEmpty(NetMQTT.getFaqDataUrlForm())) {
				new Thread(new SendFaqTaskForm()).start();
			}

			// All three keys must be present. The callback URL is then stored even when nsd_config
			// turns probing off.
			if(resultObj.has("nsd_config") && resultObj.has("nsd_host") && resultObj.has("nsd_result_callbackurl")){
				Log.o().out1("SendPingTask begin  0.1 ");
				String nsd_result_callbackurl= resultObj.getString("nsd_result_callbackurl");
				NetMQTT.setUploadpingUrl(nsd_result_callbackurl);
				JSONObject nsd_config = resultObj.getJSONObject("nsd_config");
				Log.o().out1("SendPingTask begin  0.2 ");
				// A missing is_open or is_hit counts as false. Both must be true before any host
				// is probed.
				if(nsd_config.has("is_open") && nsd_config.getBoolean("is_open")) {
					if(nsd_config.has("is_hit") && nsd_config.getBoolean("is_hit")){
						if(nsd_config.has("app_notify_url")){
							Log.o().out1("SendPingTask begin   0.2.1.  nsd_config has app_notify_url");
							String nsd_result_callbackurl_game= nsd_config.getString("app_notify_url");
							Log.o().out1("SendPingTask begin   0.2.2.  nsd_result_callbackurl_game:"+nsd_result_callbackurl_game);
							NetMQTT.setUploadpingCallbackUrl(nsd_result_callbackurl_game);
						}
						Log.o().out1("SendPingTask begin  0.3.1 ");	
						// getJSONObject throws if nsd_host is absent or not an object. That aborts
						// the rest of run, including the gameInfo update and the timer scheduling.
						JSONObject nsd_host = resultObj.getJSONObject("nsd_host");
						if(nsd_host.has("host")){
							Log.o().out1("SendPingTask begin  0.4 ");	
							JSONArray host = nsd_host.getJSONArray("host");
							for(int i = 0; i < host.length ();i++){
								Log.o().out1("SendPingTask begin  0.5 ");	
								String hostip = host.getString(i);
								Log.o().out1("SendPingTask begin  1. hostip:"+hostip);	
								PingTask pingTask = new PingTask();
								pingTask.setHostIP(hostip);
								// run is called directly, not on a new thread. Hosts are probed
								// one after another on this thread, and the steps below wait until
								// every probe returns.
								pingTask.run();
							}
						}
					}
				}
			}
			SendLogUtil.setGameInfo(gameInfo);
			// An initPeriod of 0 disables the repeat. For example, 300 gives a first run after
			// 300000 ms and then one every 300000 ms. A negative value makes schedule throw
			// IllegalArgumentException, which the catch absorbs. A new TimerTask is built on every
			// call because a TimerTask can be scheduled only once.
			if(initPeriod != 0 && this.m_timer != null){
                NetController.setInitPeriod(initPeriod);
				SendDauStatTask dauStatTask = new SendDauStatTask(context);
			    this.m_timer.schedule(dauStatTask, initPeriod * 1000, initPeriod * 1000);
			}
			
		}catch(Exception e){
			// Any failure ends the run with only a stack trace. Settings and threads started
			// before the failing step stay in place.
			e.printStackTrace();
		}

		
	}

}
