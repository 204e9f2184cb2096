/*
 * Keeps one MQTT connection between the chat client and a server, using the fusesource callback
 * client, and routes traffic both ways. _connect builds the topics from the user or device id and
 * the app id, opens the connection and subscribes. Once connected, it sends a login built by
 * sendLoginCommand from user data and the device report from getPhoneInfo. Outgoing commands go
 * out through sendToServer and wait in the static sendList, keyed by command name.
 * MsgListener.onPublish turns each incoming message into a cmd/params map, and onResponse hands
 * that to the current ChatMainActivity or to the waiting command of that name. Static fields hold
 * the broker host, port and the web URLs used to build FAQ links.
 */
package com.miraro.chatbot.core.mqtt;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.telephony.TelephonyManager;

import com.facebook.device.yearclass.YearClass;
import com.miraro.chatbot.ChatMainActivity;
import com.miraro.chatbot.controller.ElvaServiceController;
import com.miraro.chatbot.net.AbstractMsgCommand;
import com.miraro.chatbot.net.command.CBLoginCommand;
import com.miraro.chatbot.utils.CommonUtils;
import com.miraro.chatbot.utils.Constants;
import com.miraro.chatbot.utils.DeviceUtils;
import com.miraro.chatbot.utils.Log;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.concurrent.ConcurrentHashMap;

import org.fusesource.hawtbuf.Buffer;
import org.fusesource.hawtbuf.UTF8Buffer;
import org.fusesource.mqtt.client.Callback;
import org.fusesource.mqtt.client.CallbackConnection;
import org.fusesource.mqtt.client.Listener;
import org.fusesource.mqtt.client.MQTT;
import org.fusesource.mqtt.client.QoS;
import org.fusesource.mqtt.client.Topic;
import org.json.JSONException;
import org.json.JSONObject;

public class NetMQTT extends Activity {
	/**
	 * Broker host and port; _connect reads them each time it builds a connection, so setIP and
	 * setPort only affect connections opened after the call.
	 */
	private static String mIp = "203.0.113.10";
	private static int mPort = Constants.MQTT_SERVER_PORT1;
	
	private static String uploadUrl = "";
	public static void setUploadUrl(String uploadUrl) {
	    	NetMQTT.uploadUrl = uploadUrl;
	}
	public static String getUploadUrl() {
	        return uploadUrl;
	}
	
	public static boolean debug = false;
	private static NetMQTT instance;
	private boolean connected;
	/**
	 * Pending commands keyed by command name, shared by all callers; a second command with the
	 * same name replaces the first, so only one reply handler per name can be waiting.
	 */
	private static Map<String, AbstractMsgCommand> sendList = new ConcurrentHashMap<String, AbstractMsgCommand>();
	private CallbackConnection connection;
	/**
	 * Set by init; sendLoginCommand sends nothing until this is true.
	 */
	public boolean isInited; 
	private String e_type = "";
	private boolean haveLogin;
	/**
	 * Counts onConnected calls since the last _connect, which resets it to zero; MsgListener uses
	 * it to stop reconnecting.
	 */
	private int reConnectCount;
	/**
	 * Chooses the login "type" value: 2 after connect2, 1 after connect.
	 */
	private boolean vipChat;

	/**
	 * Rebuilt on every _connect from the user id and app id; sendToServer and login build their
	 * publish topics from it, so they need a prior _connect.
	 */
	private TopicInfo topicInfo; 
	/**
	 * Base address for every FAQ link built by getFAQUrl.
	 */
	private static String showUrl = Constants.SHOW_URL;
	private static String faqDataUrl = "";
	private static String logUrl = "";

	public static String getFaqDataUrl() {
		return faqDataUrl;
	}

	public static void setFaqDataUrl(String faqDataUrl) {
		NetMQTT.faqDataUrl = faqDataUrl;
	}

	public static String getLogUrl() {
		return logUrl;
	}

	public static void setLogUrl(String logUrl) {
		NetMQTT.logUrl = logUrl;
	}

	public static String getFAQsUrl() {
		return getFAQUrl(1);
	}

	public static String getFAQSectionUrl(String sectionid) {
		return getFAQUrl(2) + "&sectionid=" + sectionid;
	}

	public static String getSingleFAQUrl(String faqid) {
		return getFAQUrl(3) + "&faqid=" + faqid;
	}

	/**
	 * Builds showUrl plus query parameters; an empty locale string falls back to "en". For
	 * example, type 2 with locale en_US and app id abc gives showUrl +
	 * "?type=2&l=en_US&appid=abc", and getFAQSectionUrl then appends "&sectionid=" and the id.
	 */
	private static String getFAQUrl(int type) {
		String language = Locale.getDefault().toString();
		if (language == null || language.equals(""))
			language = "en";
		String appID = ElvaServiceController.getInstance().getManufacturerInfo().getAppId();
		return showUrl + "?type=" + type +"&l="+language+"&appid="+appID;
	}

	public static void setShowUrl(String showUrl) {
		NetMQTT.showUrl = showUrl;
	}

	private NetMQTT() {
	}

	/**
	 * Lazily creates the single shared instance; synchronized so two threads cannot each create
	 * one.
	 */
	public static synchronized NetMQTT getInstance() {
		if (null == instance) {
			instance = new NetMQTT();
		}
		return instance;
	}

	/**
	 * Must run before a connection completes, or the login step in sendLoginCommand returns
	 * without sending; also clears any earlier login state.
	 */
	public void init() {
		isInited = true;
		haveLogin = false;
	}

	public boolean getHaveLogin() {
		return this.haveLogin;
	}

	public boolean isInited() {
		return isInited;
	}

	public static String getIP() {
		return mIp;
	}

	public static void setIP(String ip) {
		mIp = ip;
	}

	public static int getPort() {
		return mPort;
	}

	public static void setPort(int port) {
		mPort = port;
	}

	/**
	 * Reports "disconnect" whenever the connection flag is down, regardless of what e_type holds.
	 */
	public String getE_type() {
		if (!connected)
			return "disconnect";
		return e_type;
	}

	/**
	 * Receives connection events and incoming messages for the connection built in _connect; it
	 * writes the outer connected and haveLogin flags directly.
	 */
	class MsgListener implements Listener {

		@Override
		public void onDisconnected() {
			Log.o().out1("Listener onDisconnected");
			connected = false;
			// The client retries by itself, and each success bumps reConnectCount; once more than
			// five connects have happened since _connect, a drop tears the connection down instead
			// of letting it retry again.
			if (reConnectCount > 5) {
				disconnect();
			}
		}

		@Override
		public void onConnected() {
			Log.o().out1("Listener onConnected");
			connected = true;
			reConnectCount++;
		}

		@Override
		public void onPublish(UTF8Buffer topic, Buffer buffer, Runnable ack) {
			Log.o().out1("onPublish 接收成功! topic : " + topic.toString() + " ------ message : " + new String(buffer.toByteArray()));
			try {
				// Acknowledges first, so the message counts as delivered even if parsing below
				// fails.
				ack.run();
				String topicStr = topic.toString();
				String[] topicArr = topicStr.split("/");
				// The command is the last topic segment; for example, a topic ending in
				// "/pushChat" yields "pushChat".
				String command = topicArr[topicArr.length - 1];
				String message = new String(buffer.toByteArray());
				Map<String, Object> result = new HashMap<String, Object>();
				result.put("cmd", command);
				// An empty body still reaches onResponse, with a map holding only "cmd" and no
				// "params".
				if (null == message || message.trim().length() <= 0) {
				} else {
					try {
						ResponseData responseData = new ResponseData(new JSONObject(message));
						// Any reply carrying errorCode is logged and dropped here and never
						// reaches onResponse.
						if (responseData.containsKey("errorCode")) {
							String errorCode = responseData.getUtfString("errorCode");
							Log.o().out1("Listener has errorCode " + errorCode);
							// Only this one error code also closes the connection and clears the
							// login state; other codes leave the connection up.
							if (errorCode.equals("EE0000EE")) {
								disconnect();
								connected = false;
								haveLogin = false;
							}
							return;
						} else {
							result.put("params", responseData);
						}
					} catch (JSONException ex) {
						ex.printStackTrace();
						return;
					}
				}
				onResponse(result);
			} catch (Exception ex) {
				Log.o().out1("response error:" + ex.getMessage());
				ex.printStackTrace();
			}
		}

		@Override
		public void onFailure(Throwable value) {
			Log.o().out1("Listener onFailure"+value.getMessage());
		}
	}

	/**
	 * Connects for normal chat; the login sent after connecting carries type 1.
	 */
	public void connect() {
		_connect();
		vipChat = false;
	}
	
	/**
	 * Same as connect, but the login carries type 2.
	 */
	public void connect2() {
		_connect();
		vipChat = true;
	}

	public void _connect() {

		// Already connected: keep the existing connection and do nothing.
		if (connected)
			return;

		// The user id names both the topics and the client id; the device id stands in when it is
		// null or empty.
		String gameUid = ElvaServiceController.getInstance().getUserInfo().getUserId();
                //If UID is null, use DEVICE ID.
                if (gameUid == null || gameUid.equals("") ) {
                    gameUid = ElvaServiceController.getInstance().getDeviceInfo().getDeviceId();
                }
		String appId = ElvaServiceController.getInstance().getManufacturerInfo().getAppId();

		topicInfo = new TopicInfo(gameUid, appId);
		// Closes any previous connection before a new one replaces it, so only one connection
		// object is live.
		disconnect();
		reConnectCount = 0;

		MQTT mqtt = new MQTT();
		try {
			// The broker publishes this will on the client's "/disconnect" topic if the link drops
			// without a clean disconnect.
			mqtt.setWillTopic(topicInfo.getClientNormalTopic() + "/disconnect");
			mqtt.setHost(mIp, mPort);
			// Client id takes the form android_<appId>_<uid>, so the same user on the same app
			// always reuses one id.
			mqtt.setClientId("android_" + appId + "_" + gameUid);
			// Limits both the first connect and later automatic reconnects to five attempts each.
			mqtt.setConnectAttemptsMax(5);
			mqtt.setReconnectAttemptsMax(5);
			connection = mqtt.callbackConnection();
			connection.listener(new MsgListener());
			connection.connect(new Callback<Void>() {
				public void onSuccess(Void value) {
					Log.o().out1("connect onSuccess");
					// Login goes out only after the broker accepts the connection; sendToServer
					// lets it through even while the connected flag is still false.
					sendLoginCommand();
				}

				public void onFailure(Throwable value) {
					Log.o().out1("connect onFailure");
					value.printStackTrace();
					disconnect();
					connected = false;
				}
			});

			// Subscribes to the client's own topic at QoS 0, so a message missed while offline is
			// not redelivered.
			Topic[] topics = {new Topic(topicInfo.getClientSubTopic(), QoS.AT_MOST_ONCE)};
			connection.subscribe(topics, new Callback<byte[]>(){

				@Override
				public void onSuccess(byte[] qoses) {
					Log.o().out1("MQTTSubscribeClient.CallbackConnection.connect.subscribe.onSuccess 订阅主题成功......");
				}

				@Override
				public void onFailure(Throwable value) {
					Log.o().out1("MQTTSubscribeClient.CallbackConnection.connect.subscribe.onSuccess 订阅主题失败！" + value.getMessage());
					value.printStackTrace();
				}
				
			});
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void logout() {
		disconnect();
	}

	/**
	 * Safe to call repeatedly: with no connection it does nothing.
	 */
	public void disconnect() {

		if (null != connection) {
			connected = false;
			connection.disconnect(new Callback<Void>() {

				@Override
				public void onSuccess(Void value) {
					Log.o().out1("disconnect onSuccess");
				}

				@Override
				public void onFailure(Throwable value) {
					Log.o().out1("disconnect onFailure");
				}
			});
			// The reference is dropped at once rather than in the callback, so sendToServer and
			// login stop publishing immediately, even before the broker confirms.
			connection = null;
		}
	}
	public String getGameInfoJson(Map<String, Object> params) {
		JSONObject jsonObject = new JSONObject(params);
		String str = jsonObject.toString();
		return str;
	}

	/**
	 * 发送命令到MQTT服务器
	 */
	public void sendToServer(final AbstractMsgCommand command) {

		if (null == connection) {
			return;
		}
		// Without the connected flag only a CBLoginCommand is published; any other command is
		// dropped silently, without reaching sendList.
		if(connected || command instanceof CBLoginCommand) {
			final String message = getGameInfoJson(command.getParam());
			try {
				// Each command goes to the client topic plus "/" plus its command name, with QoS 0
				// and no retain flag.
				connection.publish((topicInfo.getClientNormalTopic())+"/"+command.getCommandName(), message.getBytes(), QoS.AT_MOST_ONCE, false, new Callback<Void>() {
					@Override
					public void onSuccess(Void Void) {
						Log.o().out1("sendToServer onSuccess " + command.getCommandName());
					}

					@Override
					public void onFailure(Throwable value) {
						Log.o().out1("sendToServer onFailure " + command.getCommandName());
						value.printStackTrace();
					}
				});
				
			} catch (IllegalStateException ex) {
				// The client throws IllegalStateException on a closed connection; marking it down
				// and clearing it makes later sends return early.
				connected = false;
				disconnect();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * 命令进入列表
	 */
	public void addToSendList(AbstractMsgCommand command) {
		// Keyed by name, so replies are matched by command name, not by request.
		sendList.put(command.getCommandName(), command);
	}

	public void onResponse(Map<String, Object> response){


		//if this is in chat, the response must be sent to ChatActivity
		if (null != ElvaServiceController.getInstance().currentActivity) {
			// This branch casts currentActivity to ChatMainActivity, so it relies on the current
			// activity being that class; params is null when the message body was empty.
			ResponseData params = (ResponseData) response.get("params");
			String commandName = (String) response.get("cmd");
			// The login reply closes the waiting screen even when no login command is pending; the
			// command and haveLogin are only updated when one is.
			if (commandName.equals("login")) {
				//移除进度条显示等待界面
				((ChatMainActivity) ElvaServiceController.getInstance()
						.currentActivity).removeProgressMain();
				((ChatMainActivity) ElvaServiceController.getInstance()
						.currentActivity).hideWebView();
				AbstractMsgCommand command = sendList.get(commandName);
				if (command != null) {
					haveLogin = true;
					command.handleResponse(params);
					sendList.remove(commandName);
				}
			} else if (commandName.equals("pushOverflagChat")) {
				// While the conversation view is hidden, the unread counter goes up by one and the
				// conversation flag is refreshed; the evaluation refresh happens either way.
				if (!((ChatMainActivity) ElvaServiceController.getInstance().currentActivity).getisShowConversation()) {
					ElvaServiceController.getInstance().addUnReadMsgAmount(1);
					((ChatMainActivity) ElvaServiceController.getInstance().currentActivity).refreshConversationFlag(3);
				}
				((ChatMainActivity) ElvaServiceController.getInstance().currentActivity).refreshConversationEvaluation();
			} else if (commandName.equals("pushFormChat")){
				// Messages without "msg" are ignored; the text is wrapped in a one-key map for the
				// activity.
				if(params.containsKey("msg")){

					String msgContent = params.getUtfString("msg");
					Map<String, String> contentMap = new HashMap<String, String>();
					contentMap.put("msg", msgContent);
					if (!((ChatMainActivity) ElvaServiceController.getInstance()
							.currentActivity).getisShowConversation()) {
						ElvaServiceController.getInstance().addUnReadMsgAmount(1);
						((ChatMainActivity) ElvaServiceController.getInstance()
								.currentActivity).refreshConversationFlag(3);
					}
					((ChatMainActivity) ElvaServiceController.getInstance()
							.currentActivity).refreshConversationListFromClient(1,contentMap);
				}
			} else if (commandName.equals("pushChat")){
				// Same unread handling as pushFormChat, but the list refresh goes through the
				// server-side path instead of the client one.
				if(params.containsKey("msg")){
					String msgContent =params.getUtfString("msg");
					Map<String, String> contentMap = new HashMap<String, String>();
					contentMap.put("msg", msgContent);
					if (!((ChatMainActivity) ElvaServiceController.getInstance().currentActivity).getisShowConversation()) {
						ElvaServiceController.getInstance().addUnReadMsgAmount(1);
						((ChatMainActivity) ElvaServiceController.getInstance()
								.currentActivity).refreshConversationFlag(3);
					}
					((ChatMainActivity) ElvaServiceController.getInstance().currentActivity).refreshConversationListFromServr(contentMap);
				}
			} else if (sendList.containsKey(commandName)) {
				// Map keys are unique, so this matches at most one entry; the entry is then
				// removed, so a second reply with the same name finds nothing.
				for (Map.Entry<String, AbstractMsgCommand> entry : sendList.entrySet()) {
					if (entry.getKey().equals(commandName) && null != entry.getValue()) {
						entry.getValue().handleResponse(params);
					}
				}
				sendList.remove(commandName);
			}
			
		}
		
		//this is to clean up once chat is complete
		else {
			// With no chat screen open, only these two commands act, clearing the login state and
			// closing the connection; every other message is discarded.
			String commandName = (String) response.get("cmd");
			if(commandName.equals("alice.message.complete") || commandName.equals("logout")){
				haveLogin = false;
				disconnect();
			}
		}
	}
	
	/**
	 * Adds the chat type to the given map and publishes it on the login topic, marking the session
	 * as logged in before the broker replies.
	 */
	private void login(Map<String, Object> map, String username, String passwd) {
		if (null != connection) {
			if (vipChat) {
				map.put("type", 2);
			} else {
				map.put("type", 1);
			}
                        
			final String message = getGameInfoJson(map);
			haveLogin = true;
			
			connection.publish(topicInfo.getClientLoginTopic(), message.getBytes(), QoS.AT_MOST_ONCE, false, new Callback<Void>() {
				public void onSuccess(Void v) {
					String param = "login publish succ ";
					Log.o().out1(param);
				}

				public void onFailure(Throwable value) {
					Log.o().out1("login  publish failed ");
					value.printStackTrace();
				}
			});
		}
	}
	
	
	//登录发送
	public void sendLoginCommand() {

                // Returns without sending unless init has been called.
                if(!isInited) return;
		String uidStr = "";

		Map<String, Object> loginCommand = new HashMap<String, Object>();
		
		// Without a current activity no login is built, because the device report needs it.
		if (null != ElvaServiceController.getInstance().currentActivity) {

			String appId = "";
			String appKey = "";
		
			uidStr = ElvaServiceController.getInstance().getUserInfo().getUserId();
			
            //If UID is null, use DEVICE ID.
            if (uidStr == null || uidStr.equals("") ) {
                uidStr = ElvaServiceController.getInstance().getDeviceInfo().getDeviceId();
            }
				
			appKey = ElvaServiceController.getInstance().getManufacturerInfo().getAppKey();
			appId = ElvaServiceController.getInstance().getManufacturerInfo().getAppId();

			loginCommand.put("gameId", appId);
			loginCommand.put("gameUid", uidStr);

			String temp = appId + "|";
			uidStr = temp + uidStr;

        	StringBuilder hashString = new StringBuilder();

        	// One timestamp feeds both the hash and cmdBaseTime, so the two fields always agree.
        	Long nowTime = System.currentTimeMillis();
        	hashString.append(Long.toString(nowTime.longValue()));
        	hashString.append(appKey);
        	hashString.append("");

        	// securityCode is the MD5 of the millisecond count as decimal text followed by appKey.
        	String paramStr = CommonUtils.md5(hashString.toString());

			loginCommand.put("securityCode", paramStr);
			loginCommand.put("userPlayerName",
					ElvaServiceController.getInstance().getUserInfo().getUserName());
			loginCommand.put("cmdBaseTime", Long.toString(nowTime.longValue()));
			
			loginCommand.put("appId", appId);
			loginCommand.put("userDisplayName",
					ElvaServiceController.getInstance().getUserInfo().getUserName());
			JSONObject gameInfo = getPhoneInfo(ElvaServiceController
					.getInstance().currentActivity);
			// If getPhoneInfo returns null, which happens when the telephony service is
			// unavailable, no login is sent at all.
			if (null != gameInfo) {
				loginCommand.put("gameInfo", gameInfo);
				if (vipChat) {
					loginCommand.put("type", 2);
				} else {
					loginCommand.put("type", 1);
				}

				CBLoginCommand command = new CBLoginCommand(loginCommand);
				// Published before being stored, so sendList gets the command only after the
				// publish call returns; onResponse finds it by the "login" name.
				sendToServer(command);
				sendList.put(command.getCommandName(), command);
			}

		}
	}

	/**
	 * Builds the device report for login from ElvaServiceController's current activity and user
	 * data. It has APPLICATION, HARDWARE and OTHER sections, plus CUSTOMDATA when set. Hardware
	 * details, storage and yearClass are added only when permissionFlag is set.
	 */
	public static JSONObject getPhoneInfo(Context context) {
		JSONObject gameInfo = new JSONObject();
		JSONObject applicationInfo = new JSONObject();
		JSONObject hardwareInfo = new JSONObject();
		JSONObject otherInfo = new JSONObject();
		TelephonyManager tm = (TelephonyManager) ElvaServiceController
				.getInstance().currentActivity
				.getSystemService(Context.TELEPHONY_SERVICE);
		try {
			// No telephony service means no report; callers treat null as "do not log in".
			if (null == tm) {
				return null;
			}

			//SAVE APPLICATION INFO TO SEPARATE JSONS;
			String hostPackageName = ElvaServiceController.getInstance().getManufacturerInfo().getHostPackageName();
			String hostAppName = ElvaServiceController.getInstance().getManufacturerInfo().getHostAppName();
			String hostAppVersion = ElvaServiceController.getInstance().getManufacturerInfo().getHostAppVersion();

                        String packageName = ElvaServiceController.getInstance().currentActivity.getPackageName();
                        String appNmae = DeviceUtils.getAppName(ElvaServiceController.getInstance().currentActivity);
			String appVersion = DeviceUtils.getApplicationVersion(ElvaServiceController.getInstance().currentActivity);


			applicationInfo.put("Application_Identifier", hostPackageName);

			applicationInfo.put("Name", hostAppName);
			applicationInfo.put("Application_Version", hostAppVersion);
			applicationInfo.put("ServerId", ElvaServiceController.getInstance().getUserInfo().getServerId());

			//HARDWARE


			IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
			// Registering a null receiver for the battery action only returns the last sticky
			// battery intent; nothing stays registered.
			Intent batteryInfo = ElvaServiceController.getInstance().currentActivity.registerReceiver(null, ifilter);



			String batteryLevel = DeviceUtils.getBatteryLevel(batteryInfo);
			String batteryStatus = DeviceUtils.getBatteryStatus(batteryInfo);
			String freeSpacePhone = "";
			String totalSpacePhone = "";
			String freeSpaceSD = "";
			// These stay empty unless permissionFlag is set; only in that case are DeviceId,
			// model, battery and storage written.
			String totalSpaceSD = "";

			//GET INFO REQUIRING PERMISSIONS
			if(ElvaServiceController.getInstance().permissionFlag) {
				//DEVICE ID
				hardwareInfo.put("DeviceId",ElvaServiceController.getInstance().getSysUUID());
				//MODEL
				hardwareInfo.put("Device_Model", android.os.Build.MODEL);
				//BATTERY
				hardwareInfo.put("Battery_Level", batteryLevel);
				hardwareInfo.put("Battery_Status", batteryStatus);

				//STORAGE
				StatFs phoneStat = new StatFs(Environment.getDataDirectory().getPath());
				StatFs sdStat = new StatFs(Environment.getExternalStorageDirectory().getPath());


				// Free bytes divided by 2^30 gives gibibytes, rounded to two decimals; for
				// example, 2,000,000 blocks of 4096 bytes gives about 7.629, stored as "7.63 GB".
				double free_phone_memory = ((double) phoneStat.getAvailableBlocks() * (double) phoneStat.getBlockSize())/1073741824;
				free_phone_memory = Math.round(free_phone_memory*100.0)/100.0;
				freeSpacePhone = Double.toString(free_phone_memory);

				double total_phone_memory = ((double) phoneStat.getBlockCount() * (double) phoneStat.getBlockSize())/1073741824;

			    total_phone_memory = Math.round(total_phone_memory*100.0)/100.0;
				totalSpacePhone = Double.toString(total_phone_memory);

				double free_sd_memory = ((double) sdStat.getAvailableBlocks() * (double) sdStat.getBlockSize())/1073741824;
			    free_sd_memory = Math.round(free_sd_memory*100.0)/100.0;
				freeSpaceSD = Double.toString(free_sd_memory);

				double total_sd_memory = ((double) sdStat.getBlockCount() * (double) sdStat.getBlockSize())/1073741824;
			    total_sd_memory = Math.round(total_sd_memory*100.0)/100.0;
				totalSpaceSD = Double.toString(total_sd_memory);

				//ADD STORAGE DATA
				try {
					hardwareInfo.put("Free_Space_Phone", freeSpacePhone + " GB");
					hardwareInfo.put("Total_Space_Phone", totalSpacePhone + " GB");
					hardwareInfo.put("Free_Space_SD_Card", freeSpaceSD + " GB");
					hardwareInfo.put("Total_Space_SD_Card", totalSpaceSD + " GB");
				} catch (Exception ex) {
				}

                //YEARCLASS
        		int year = YearClass.get(ElvaServiceController.getInstance().currentActivity);
        		otherInfo.put("yearClass", Integer.toString(year));
            }
			//GET OTHER INFO
	   		if ((ElvaServiceController.getInstance().getUserInfo().getDeviceToken() == null) || (ElvaServiceController.getInstance().getUserInfo().getDeviceToken().equals(""))) {
	   			// A null or empty token is sent as an empty string, so the key is always present.
	   			otherInfo.put("DeviceToken", "");
	   		} else {
	   			otherInfo.put("DeviceToken", ElvaServiceController.getInstance().getUserInfo().getDeviceToken());
	   		}

			otherInfo.put("OS_Version", Build.VERSION.RELEASE);//Android Only
			otherInfo.put("Platform", "android");

			// Carrier and country come from the SIM and network as reported by TelephonyManager,
			// and are empty when none is available.
			otherInfo.put("Carrier", tm.getNetworkOperatorName());

			otherInfo.put("Country_Code", tm.getSimCountryIso());


			try {
				otherInfo.put("Network_Type", DeviceUtils.getNetworkType(ElvaServiceController.getInstance().currentActivity));
			} catch (SecurityException ex) {
				android.util.Log.d("ChatBotDebug", "No permission for Network Access", ex);
			}

			try {
				otherInfo.put("Language", Locale.getDefault().toString());
			} catch (MissingResourceException ex) {
				android.util.Log.d("ChatBotDebug", "Device Info - MissingResourceException", ex);
			}

			otherInfo.put("SDK_Version", Constants.SDK_VERSION);
                        otherInfo.put("parseRegisterId", ElvaServiceController.getInstance()
                                .getUserInfo().getParseId());

			StringBuilder sb = new StringBuilder();
			sb.append("\nlanguage = " + Locale.getDefault().toString());
			sb.append("\npackageName = " + packageName);
			sb.append("\nappNmae = " + appNmae );
			sb.append("\nappVersion = " + appVersion);

			// The sections are attached last, so each holds whatever was added before any
			// exception.
			gameInfo.put("APPLICATION", applicationInfo);
			gameInfo.put("HARDWARE", hardwareInfo);
			gameInfo.put("OTHER", otherInfo);
			// CUSTOMDATA is added only for a non-null, non-empty value.
			if (ElvaServiceController.getInstance().getUserInfo().getCustomData() != null && !ElvaServiceController.getInstance().getUserInfo().getCustomData().equals("")){
				
				gameInfo.put("CUSTOMDATA", ElvaServiceController.getInstance().getUserInfo().getCustomData());
			}
		} catch (JSONException e) {
			// A JSONException stops filling and returns the partly built report rather than null.
			e.printStackTrace();
		}
		return gameInfo;
	}

	/**
	 * for WebView use
	 */
	public static JSONObject getPhoneInfoForWeb(Context context) {
		// Builds a smaller device report for the web view from the given context: model, battery,
		// OS, carrier, network, language, SDK version and yearClass. It has no permission check,
		// no device id, no storage figures and an empty APPLICATION section. JSON errors are
		// swallowed, and null is returned only when the telephony service is unavailable.
		JSONObject gameInfo = new JSONObject();
		JSONObject applicationInfo = new JSONObject();
		JSONObject hardwareInfo = new JSONObject();
		JSONObject otherInfo = new JSONObject();
		TelephonyManager tm = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		if (null != tm) {
				IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
				Intent batteryInfo = context.registerReceiver(null, ifilter);
                                String packageName = context.getPackageName();
                                String appNmae = DeviceUtils.getAppName(context);
				String appVersion = DeviceUtils.getApplicationVersion(context);

				String freeSpacePhone = "";
				String totalSpacePhone = "";
				String freeSpaceSD = "";
				String totalSpaceSD = "";


				String batteryLevel = DeviceUtils.getBatteryLevel(batteryInfo);
				String batteryStatus = DeviceUtils.getBatteryStatus(batteryInfo);

				try {
					hardwareInfo.put("Device_Model", android.os.Build.MODEL);
					hardwareInfo.put("Battery_Level", batteryLevel);
					hardwareInfo.put("Battery_Status", batteryStatus);

					//GET OTHER INFO
					otherInfo.put("OS_Version", Build.VERSION.RELEASE);//Android Only
					otherInfo.put("Platform", "android");

					otherInfo.put("Carrier", tm.getNetworkOperatorName());

					otherInfo.put("Country_Code", tm.getSimCountryIso());


					try
					{
						otherInfo.put("Network_Type", DeviceUtils.getNetworkType(context));
					} catch (SecurityException ex) {
						android.util.Log.d("ChatBotDebug", "No permission for Network Access", ex);
					}

					try
					{
						otherInfo.put("Language", Locale.getDefault().toString());
					} catch (MissingResourceException ex) {
						android.util.Log.d("ChatBotDebug", "Device Info - MissingResourceException", ex);
					}

					otherInfo.put("SDK_Version", Constants.SDK_VERSION);

                    //YEARCLASS
            		int year = YearClass.get(context);
            		// Unlike getPhoneInfo, yearClass is always included here.
            		otherInfo.put("yearClass", Integer.toString(year));
				} catch (JSONException e) {
				}

				StringBuilder sb = new StringBuilder();
				sb.append("\nlanguage = " + Locale.getDefault().toString());
				sb.append("\npackageName = " + packageName);
				sb.append("\nappNmae = " + appNmae);
				sb.append("\nappVersion = " + appVersion);
				sb.append("\nbatteryLevel = " + batteryLevel);
				sb.append("\nbatteryStatus = " + batteryStatus);
		                try {
					// The three sections are always attached, even if some fields above failed.
					gameInfo.put("APPLICATION", applicationInfo);
					gameInfo.put("HARDWARE", hardwareInfo);
					gameInfo.put("OTHER", otherInfo);
				} catch (JSONException e) {
				}
			

		} else {
			// No telephony service: the caller gets null rather than an empty report.
			return null;
		}
		return gameInfo;
	}
}
