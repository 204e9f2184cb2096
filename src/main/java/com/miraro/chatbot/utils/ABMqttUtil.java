/*
 * Builds the MQTT connection settings for the chat and FAQ push services, assembles the login
 * parameter map, turns incoming publish messages into command maps, and routes pushed chat, form,
 * evaluation and withdraw data to the open chat views: the activity, the fragment, or both. Static
 * state is shared across calls. msgbot holds cached bot replies that setLocalWelcomeText turns
 * into a local welcome through makeLoginMessage and CBLoginCommand, and useLocalWelcomeText
 * records the outcome. Reconnection goes through checkDisConnect or getMqttPublishResult. Each one
 * resets the client's reconnect flag and logs it out before calling autoReconnectServer or
 * autoFaqReconnectServer.
 */
package com.miraro.chatbot.utils;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import com.miraro.chatbot.ChatMainActivity;
import com.miraro.chatbot.FAQActivity;
import com.miraro.chatbot.WebViewActivity;
import com.miraro.chatbot.controller.ElvaServiceController;
import com.miraro.chatbot.core.mqtt.ABFaqNetMQTT;
import com.miraro.chatbot.core.mqtt.NetMQTT;
import com.miraro.chatbot.core.mqtt.ResponseData;
import com.miraro.chatbot.core.mqtt.TopicInfo;
import com.miraro.chatbot.data.ElvaData;
import com.miraro.chatbot.model.ChatMsg;
import com.miraro.chatbot.net.command.CBLoginCommand;
import com.miraro.chatbot.net.command.VipChatResponse;
import com.miraro.chatbot.op.ChatMainFragment;
import com.miraro.chatbot.view.ChatServiceActivity;

import java.net.URLDecoder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;

import org.fusesource.hawtbuf.Buffer;
import org.fusesource.hawtbuf.UTF8Buffer;
import org.fusesource.mqtt.client.MQTT;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ABMqttUtil {
	
		/**
		 * Written by setLocalWelcomeText. It is true after a cached welcome was replayed or on a
		 * reconnect, and false when no cached bot text existed on a first connect.
		 */
		private static boolean useLocalWelcomeText = false;
		/**
		 * JSON array text of bot replies, stored by setMsgbot and read only by makeLoginMessage.
		 * An empty value means no local welcome can be built.
		 */
		private static String msgbot = "";
		public static String netIp="";
		public static boolean isProxyReq = false;
		
		/**
		 * @Description: MQTT建立连接时的配置
		 * @return:MQTT 
		 */
		public static MQTT getCreateMqtt(TopicInfo info, String gamekey, String gameId) throws Exception {
			// 登录MQTT服务器
			MQTT mqtt = new MQTT();
			// Registers a last-will message, so the broker publishes the type-3 message on the
			// client's logout subtopic if the connection drops without a clean disconnect.
			mqtt.setWillTopic(info.getClientNormalTopic() + "/logout");
			mqtt.setWillMessage("{'type':3}");
			
			// An empty IP falls back to the built-in host, and a port of 0 counts as unset and
			// falls back to MQTT_SERVER_PORT.
			String mIp = NetMQTT.getIP();
			
			if(CommonUtils.isEmpty(mIp)) {
				mIp = "mqtt-server.example";
			}
			int mPort = NetMQTT.getPort();
			if (mPort == 0) {
				mPort = ConstantsUrlUtil.MQTT_SERVER_PORT;
			}
			
			if (mPort == ConstantsUrlUtil.MQTT_SERVER_PORT) {
				mqtt.setHost(mIp, mPort);
				Log.e("Elva", "mqtt.mIp:" + mIp + "  mqtt.Host:" + mPort);
			}
			
			//添加SSL
			else if (mPort != ConstantsUrlUtil.MQTT_SERVER_PORT) {
				//使用系统默认的证书校验
				SSLContext ssl = SSLContext.getInstance("TLS");
				ssl.init(null, null, new java.security.SecureRandom());

				mqtt.setSslContext(ssl);
				mqtt.setHost("ssl://" + mIp + ":" + mPort);
				Log.e("Elva", "mqtt.mIp:" + mIp + "  mqtt.Host:" + mPort);
			}
	
			Log.o().out1("Elva connect to host: "+mqtt.getHost());
			// The user name is the app key and the password is its MD5 from CommonUtils.md5. The
			// client id ends in the fixed suffix "host", so it stays the same across connections
			// for the same key and game.
			mqtt.setUserName(gamekey);
			mqtt.setPassword(CommonUtils.md5(gamekey));
			mqtt.setClientId("android_"+gamekey + "_"+gameId+"_"+"host");
			// Caps both the first connection and each reconnection at five attempts.
			mqtt.setConnectAttemptsMax(5);
			mqtt.setReconnectAttemptsMax(5);
			return mqtt;
		}
		
		//FAQ推送服务的MQTT连接配置，未配置地址或端口时返回null
		public static MQTT getCreateFaqMqtt(String gamekey, String gameId) throws Exception {
			// 登录MQTT服务器
			MQTT mqtt = new MQTT();
			
			String mIp = ABFaqNetMQTT.getIP();
			int mPort = 0;
			if(CommonUtils.isEmpty(mIp) || ABFaqNetMQTT.getPort() == 0) {
				return null;
			}
			mPort = ABFaqNetMQTT.getPort();
			
			// Uses the same port rule as the chat connection: the default port connects in plain
			// form, and any other port goes over TLS.
			if (ABFaqNetMQTT.getPort() == ConstantsUrlUtil.MQTT_SERVER_PORT) {
				mqtt.setHost(mIp, mPort);
				Log.e("Elva", "faqmqtt.mIp:" + mIp + "  mqtt.Host:" + mPort);
			}
			
			//添加SSL
			else if (mPort != ConstantsUrlUtil.MQTT_SERVER_PORT) {
				//使用系统默认的证书校验
				SSLContext ssl = SSLContext.getInstance("TLS");
				ssl.init(null, null, new java.security.SecureRandom());

				mqtt.setSslContext(ssl);
				mqtt.setHost("ssl://" + mIp + ":" + mPort);
				Log.e("Elva", "faqmqtt.mIp:" + mIp + "  mqtt.Host:" + mPort);
			}
			
			Log.o().out1("Elva faqconnect to host: "+mqtt.getHost());
			mqtt.setUserName(gamekey);
			mqtt.setPassword(CommonUtils.md5(gamekey));
			// Unlike the chat connection, the client id ends with the current time in
			// milliseconds, so each FAQ connection gets a distinct id.
			mqtt.setClientId("android_"+gamekey + "_"+gameId+"_"+System.currentTimeMillis());
			mqtt.setConnectAttemptsMax(5);
			mqtt.setReconnectAttemptsMax(5);
			return mqtt;
		}
		
		/**
		 * Does nothing when user info asks for the other welcome text or when vip_Chat is true. On
		 * a first connection with cached bot text, it passes a synthesized response to
		 * CBLoginCommand with type 1, as if the server had sent it, and sets the flag. On a
		 * reconnect it only sets the flag and does not replay anything.
		 */
		public static void setLocalWelcomeText(boolean vip_Chat, boolean isReconnected) throws Exception {
			boolean isAnotherWelcomeText = ElvaServiceController.getInstance().getUserInfo().getIsAnotherWelcomeText();
			if (!isAnotherWelcomeText) {
				if (!vip_Chat) {
					String json = makeLoginMessage();
					if(!CommonUtils.isEmpty(json) && !isReconnected){
						Map<String, Object> res = new HashMap<String, Object>();
						res.put("type", 1);
						CBLoginCommand loignCommand = new CBLoginCommand(res);
						ResponseData d = new ResponseData(new JSONObject(json));
						loignCommand.handleResponse(d);
						ABMqttUtil.setUseLocalWelcomeText(true);
					}else if(isReconnected ){
						ABMqttUtil.setUseLocalWelcomeText(true);
					}else{
						ABMqttUtil.setUseLocalWelcomeText(false);
					}
				}
			}
		}

		
		/**
		 * 用本地保存的机器人消息生成欢迎语
		 * @return 为空时返回空字符串
		 */
		private static String makeLoginMessage() {
			// Wraps the cached array as {"re_type":1,"msgs":[...],"chat_private":"{}"}, where
			// chat_private is the string "{}" and not an object. If msgbot is not a valid JSON
			// array, the exception is caught before any put, and the result is the non-empty text
			// "{}".
			JSONObject msgs = new JSONObject();
			String chat_replys = ABMqttUtil.getMsgbot();
			if (CommonUtils.isEmpty(chat_replys)) {
				return "";
			}

			JSONArray m = null;
			try {
				m = new JSONArray(chat_replys);
				msgs.put("re_type", 1);
				msgs.put("msgs", m);
				msgs.put("chat_private", "{}");
			} catch (JSONException e) {
				e.printStackTrace();
			}

			String json = msgs.toString();
			Log.o().out1("Elva MQTT.makeLoginMessage() json=" + json);
			return json;
		}
		
		/**
		 * @Description: 生成Login信息，準備send met after connect to server
		 * @return:Map<String,Object> 
		 */
		public static Map<String, Object> getLoginCommand(boolean vipChat) {
			// Returns null when no current activity exists, because the device info lookup needs
			// it. Also returns null when no usable device info can be produced.
			Activity activity = ChatServiceActivity.getCurrentActivity();
			if (null !=activity) {
				// Falls back to the device id when the user id is null or empty.
				String uidStr = ElvaServiceController.getInstance().getUserInfo().getUserId();
				if(uidStr == null || uidStr.equals("") == true){
					uidStr = ElvaServiceController.getInstance().getDeviceInfo().getDeviceId();
				}
				
				Map<String, Object> param = new HashMap<String, Object>();//传递的参数
				if(ElvaServiceController.getInstance().useDeviceId){
					param.put("useDeviceId", ElvaServiceController.getInstance().getDeviceInfo().getDeviceId());
				}
				String gamekey = ElvaServiceController.getInstance().getManufacturerInfo().getAppKey();
				String appID = ElvaServiceController.getInstance().getManufacturerInfo().getAppId();
				param.put("gameId", appID);
				param.put("gameUid", uidStr);
				StringBuilder tempStr = new StringBuilder();
				// 生成安全验证码
				Long curTime = System.currentTimeMillis(); //参与security生成的变量必须传递
				// The security code is the MD5 of the time followed by the app key. For time T and
				// key K it hashes the string "TK", and T is also sent as cmdBaseTime.
				tempStr.append(curTime).append(gamekey);
				String md5Str = CommonUtils.md5(tempStr.toString());
				param.put("securityCode",md5Str);
				param.put("userPlayerName",ElvaServiceController.getInstance().getUserInfo().getUserName());
				
				param.put("cmdBaseTime", Long.toString(curTime));
				param.put("appId", appID);
				param.put("userDisplayName", ElvaServiceController.getInstance().getUserInfo().getUserName());
				// Prefers getPhoneInfo. If that is null or serializes to empty text, it tries
				// getPhoneDefaultInfo and returns null if that is also null or empty.
				JSONObject devIfo = DeviceUtils.getPhoneInfo(activity);
				if (null != devIfo) {
					String devIfoStr = devIfo.toString();
					if(CommonUtils.isEmpty(devIfoStr)){
						devIfo = DeviceUtils.getPhoneDefaultInfo();
						if(null ==devIfo){
							return null;
						}else{
							devIfoStr = devIfo.toString();
							if(CommonUtils.isEmpty(devIfoStr)){
								return null;
							}else{
								param.put("gameInfo", devIfo);
							}
						}
					}else{
						param.put("gameInfo", devIfo);
					}
				}else{
					devIfo = DeviceUtils.getPhoneDefaultInfo();
					if(null ==devIfo){
						return null;
					}else{
						String devIfoStr = devIfo.toString();
						if(CommonUtils.isEmpty(devIfoStr)){
							return null;
						}else{
							param.put("gameInfo", devIfo);
						}
					}
				}
				// Type 2 marks a VIP chat login and type 1 a normal one, the same value
				// setLocalWelcomeText uses for its synthesized login.
				if(vipChat){
					param.put("type", 2);
				}else{
					param.put("type", 1);
				}
				return param;
			}else{
				return null;
			}
		}
		
		/**
		 * Returns a map whose "cmd" is the last topic segment; for example, topic "a/b/chat" gives
		 * "chat". A blank body gives a map with only "cmd". A JSON body without errorCode adds
		 * "params" as a ResponseData. A body that is not JSON, or that carries any errorCode,
		 * gives null.
		 */
		public static Map<String, Object> getMqttPublishResult(UTF8Buffer topic, Buffer body) {

			String strCmd = null;
			String[] strArr;
			Map<String, Object> loginResultMap = null;
			String topicStr = topic.toString();
			// A topic with no slash yields one element, so the whole topic becomes the command.
			strArr = topicStr.split("/");
			strCmd = strArr[strArr.length - 1];

			// The bytes are decoded with the platform default charset.
			String bodyString = new String(body.toByteArray());

			loginResultMap = new HashMap<String, Object>();
			loginResultMap.put("cmd", strCmd);
			ResponseData d = null;

			if (bodyString.trim().length() > 0) {
				try {
					d = new ResponseData(new JSONObject(bodyString));
					if (d.containsKey("errorCode")) {
						String errorCode = d.getUtfString("errorCode");
						Log.o().out1("Elva Mqtt onPublish Listener has errorCode " + errorCode);
						//EE0000EE   用于通知客户端连接已断开，需要客户端主动重连
						if(errorCode.equals("EE0000EE")){
							// Clears the reconnect-started flag and logs out before reconnecting,
							// and does the same for the FAQ client when its push server is open.
							NetMQTT.setReConnectStarted(false);
							NetMQTT.getInstance().logout();
							if(ABFaqNetMQTT.getIsOpenPushServer()) {
								ABFaqNetMQTT.setReConnectStarted(false);
								ABFaqNetMQTT.getInstance().logout();
							}
							ABMqttUtil.autoReconnectServer();
						}
						// Every errorCode ends in null, whether or not it triggered the reconnect.
						return null;
					} else {
						loginResultMap.put("params", d);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					return null;
				}

			}
			return loginResultMap;
		}

		/**
		 * Same as getMqttPublishResult, for a message from the KCP transport, whose topic and
		 * payload arrive as text.
		 */
		public static Map<String, Object> getKcpMqttPublishResult(String topic, String payload) {
			// payload.getBytes() uses the default charset. The message then goes through the same
			// parsing, including the error-code reconnect.
			return getMqttPublishResult(new UTF8Buffer(topic), new Buffer(payload.getBytes()));
		}
		
		public static void responsePushOverflagChat(ChatMainActivity chatActivity, ChatMainFragment chatFragment, ResponseData d) {
			// A storeReview value of "yes" sets the flag true and any other value sets it false.
			// If the key is absent, the flag is left unchanged.
			if(d != null && d.containsKey("storeReview") == true){
				System.out.println("Elva PushOverflagChat storeReview:" + d.getUtfString("storeReview"));
				if(d.getUtfString("storeReview").equals("yes") == true){
					ElvaServiceController.getInstance().setStoreReviewFlag(true);
				}else{
					ElvaServiceController.getInstance().setStoreReviewFlag(false);
				}
			}
			
			// Each open view that is not showing the conversation adds one unread message. When
			// both the activity and the fragment exist and are hidden, the count rises by 2.
			if (null != chatActivity) {
				if (!chatActivity.getisShowConversation() ) {
					ElvaServiceController.getInstance().addUnReadMsgAmount(1);
					chatActivity.refreshConversationFlag(3);
				}
				chatActivity.refreshConversationEvaluation();
			}
			if (null != chatFragment) {//存在两种视图 同时要更新
				if (!chatFragment.getisShowConversation() ) {
					ElvaServiceController.getInstance().addUnReadMsgAmount(1);
					chatFragment.refreshConversationFlag(3);
				}
				chatFragment.refreshConversationEvaluation();
			}
		}
		
		public static void responsePushFormChat(ChatMainActivity chatActivity, ChatMainFragment chatFragment, ResponseData d) {
			// Acts only when "msg" is present. Long.parseLong on "time" throws
			// NumberFormatException when time is missing or not numeric.
			if(d != null && d.containsKey("msg") == true){
				
				ABLogoutCommentTypeUtil.logoutCommentType_url_submit = "8";
				
				// Runs the upload-log check before the views are updated.
				sendMessageSuccessCallback(d);
				if (null != chatActivity) {
					if (!chatActivity.getisShowConversation() ) {
						ElvaServiceController.getInstance().addUnReadMsgAmount(1);
						chatActivity.refreshConversationFlag(3);
					}
					//从图片取出保存
					List<Map<String, String>> list = VipChatResponse.getVipChatImageList(d.getUtfString("msg"), Long.parseLong(d.getUtfString("time")));
					for(Map<String, String> map : list){
						chatActivity.refreshConversationListFromClient(1, map);
						map.put("question", map.get("msg"));
						map.put("timeStamp", map.get("timeStamp"));
						map.put("pushFormChat", "1");
						chatActivity.refreshMsgListFromClientReturnInfo(map);
					}
				}
				if(null != chatFragment){//存在两种视图 同时要更新
					if (!chatFragment.getisShowConversation() ) {
						ElvaServiceController.getInstance().addUnReadMsgAmount(1);
						chatFragment.refreshConversationFlag(3);
					}
					//从图片取出保存
					List<Map<String, String>> list = VipChatResponse.getVipChatImageList(d.getUtfString("msg"), Long.parseLong(d.getUtfString("time")));
					for(Map<String, String> map : list){
						chatFragment.refreshConversationListFromClient(1, map);
						map.put("question", map.get("msg"));
						map.put("timeStamp", map.get("timeStamp"));
						map.put("pushFormChat", "1");
						chatFragment.refreshMsgListFromClientReturnInfo(map);
					}
				}
			}
		}
		
		public static void responsePushChat(ChatMainActivity chatActivity, ChatMainFragment chatFragment, ResponseData d) {
			// Builds a separate map for each open view with msg, imgFlag "1" when the text is an
			// image given as a URL, and nickname and timeStamp when present.
			if(d != null && d.containsKey("msg") == true){
				if (null != chatActivity) {
					Map<String, String> map = new HashMap<String, String>();
					String msg = d.getUtfString("msg");
					map.put("msg", msg);
					if(ABImageUtil.isImage(map.get("msg"))){
						if(ABImageUtil.isUrl(map.get("msg"))){
							map.put("imgFlag", "1");
						}
					}
					if (d.containsKey("nickname")) {
						map.put("nickname", d.getUtfString("nickname"));
					}
					
					if (d.containsKey("time")) {
						Long time = d.getLong("time");
						if( time!= null){
							map.put("timeStamp", String.valueOf(time));
						}
					}
					
					// A hidden conversation gets an unread count and a flag refresh. A visible one
					// instead records the message time as the GM chat timestamp in ElvaData.
					if (!chatActivity.getisShowConversation() ) {
						ElvaServiceController.getInstance().addUnReadMsgAmount(1);
						chatActivity.refreshConversationFlag(3);
					}else{
						if (d.containsKey("time")) {
							Long time = d.getLong("time");
							if( time!= null){
								ElvaData.getInstance().setGMChatTimeStamp(time.toString());
							}
						}
					}
					chatActivity.refreshConversationListFromServr(map);
				}
				if(null != chatFragment ){
					Map<String, String> map = new HashMap<String, String>();
					String msg = d.getUtfString("msg");
					map.put("msg", msg);
					if(ABImageUtil.isImage(map.get("msg"))){
						if(ABImageUtil.isUrl(map.get("msg"))){
							map.put("imgFlag", "1");
						}
					}
					if (d.containsKey("nickname")) {
						map.put("nickname", d.getUtfString("nickname"));
					}
					
					if (d.containsKey("time")) {
						Long time = d.getLong("time");
						if( time!= null){
							map.put("timeStamp", String.valueOf(time));
						}
					}
					
					if (!chatFragment.getisShowConversation() ) {
						ElvaServiceController.getInstance().addUnReadMsgAmount(1);
						chatFragment.refreshConversationFlag(3);
					}else{
						if (d.containsKey("time")) {
							Long time = d.getLong("time");
							if( time!= null){
								ElvaData.getInstance().setGMChatTimeStamp(time.toString());
							}
						}
					}
					chatFragment.refreshConversationListFromServr(map);
				}
			}
		}
		//刷新位于前台的faq和web页面里会话入口的红点
		public static void startRefreshConversationTxtView(){
			// Sets the unread count to exactly 1 rather than adding, and only for the FAQ or web
			// page that is currently the top activity.
			if(ABFaqNetMQTT.getIsOpenPushServer()){//需要开启
				FAQActivity faqActivity = ChatServiceActivity.getFaqActivity();
				if(faqActivity != null && ABMobileUtil.isTopActivity(FAQActivity.class.getName(), faqActivity)){
					ElvaServiceController.getInstance().setUnReadMsgAmount(1);
					faqActivity.startSetRefreshFaqConversationTxtRedDotView();
				}
				WebViewActivity webViewActivity = ChatServiceActivity.getWebViewActivity();
				if(webViewActivity != null && ABMobileUtil.isTopActivity(WebViewActivity.class.getName(), webViewActivity)){
					ElvaServiceController.getInstance().setUnReadMsgAmount(1);
					webViewActivity.startSetRefreshFaqConversationTxtRedDotView();
				}
			}
		}
		
		public static void responsePushWithdrawRefreshConversationData(ChatMainActivity chatActivity, ChatMainFragment chatFragment, ResponseData d) {
			// Passes the withdraw key to each open view, which updates its own conversation data.
			if(d != null && d.containsKey("withdrawkey") == true){
				if (null != chatActivity) {
					chatActivity.responsePushWithdrawRefreshConversationData(d.getUtfString("withdrawkey"));
				}
				if(null != chatFragment){
					chatFragment.responsePushWithdrawRefreshConversationData(d.getUtfString("withdrawkey"));
				}
			}
		}
		
		/**
		 * URL-decodes the text and acts only when both markers appear. It keeps everything from
		 * one character past "robotresult" to the end; for example, "robotresult=abc" yields
		 * "abc". It then delivers the entries, stamped with the current time, to both views.
		 */
		public static void setUrlFormData(String str) {
			ChatMainActivity chatActivity = ChatServiceActivity.getChatActivity();
			ChatMainFragment chatFragment = ChatServiceActivity.getChatFragment();
			try {
				if(!CommonUtils.isEmpty(str)){
					String s = URLDecoder.decode(str, "UTF-8");
					String str1 = "robotresult";
					String str2 = "source=garrimex";
					if(s.contains(str1) == true 
							&& s.contains(str2) == true){
						int start = s.indexOf(str1);
						s = s.substring(start +str1.length()+1, s.length());
						List<Map<String, String>> list = VipChatResponse.getVipChatImageList(s, System.currentTimeMillis());
						for(Map<String, String> map : list){
							map.put("question", map.get("msg"));
							map.put("timeStamp", map.get("timeStamp"));
							map.put("pushFormChat", "1");
							ABLogoutCommentTypeUtil.logoutCommentType_url_submit = "8";
							if (null != chatActivity) {
								chatActivity.refreshMsgListFromClientReturnInfo(map);
							}
							if (null != chatFragment) {
								chatFragment.refreshMsgListFromClientReturnInfo(map);
							}
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		//检查连接状态，断开时自动重连
		public static boolean checkDisConnect(Context mContext) {
			// With no network, it shows the break_off_remind toast and returns false without
			// touching either client.
			NetworkServiceManager networkServiceManager = new NetworkServiceManager(mContext);
			if (!networkServiceManager.isNetworkAvailable()) {
				Context appCt = mContext.getApplicationContext();
				Toast.makeText(appCt, appCt.getString(ResUtils.getId(appCt, "string", "break_off_remind")), Toast.LENGTH_SHORT).show();
				return false;
			}
			String state = NetMQTT.getInstance().getE_type();
			String faqState = ABFaqNetMQTT.getInstance().getE_type();
			//faq链接断开 需要重新链接
			if(faqState.equalsIgnoreCase("disconnect") && ABFaqNetMQTT.getIsOpenPushServer()) {
				ABFaqNetMQTT.setReConnectStarted(false);
				ABFaqNetMQTT.getInstance().logout();
				ABMqttUtil.autoFaqReconnectServer();
			}
			if (state.equalsIgnoreCase("disconnect")) {
				NetMQTT.setReConnectStarted(false);
				NetMQTT.getInstance().logout(); //force the logout before reconnecting
				ABMqttUtil.autoReconnectServer();
				return false;
			}
			return true;
		}
		
		public static void autoReconnectServer(){
			ChatMainActivity chatActivity = ChatServiceActivity.getChatActivity();
			ChatMainFragment chatFragment = ChatServiceActivity.getChatFragment();
			
			// The activity takes precedence over the fragment. The reconnect argument is true only
			// when the show type equals 3. With neither view open, nothing reconnects.
			if(chatActivity != null){
				Log.e("Elva", "autoReconnectServer chatActivity.getShowType():" + chatActivity.getShowType());
				boolean bl = false;
				if(chatActivity.getShowType() == 3){
					bl = true;
				}

				NetMQTT mqtt = NetMQTT.getInstance();
				mqtt.autoReConnectMsg(bl);
			}else if(chatFragment != null){
				Log.e("Elva", "autoReconnectServer chatFragment.getShowType():" + chatFragment.getShowType());
				boolean bl = false;
				if(chatFragment.getShowType() == 3){
					bl = true;
				}

				NetMQTT mqtt = NetMQTT.getInstance();
				mqtt.autoReConnectMsg(bl);
			}
		}
		
		public static void autoFaqReconnectServer(){
			FAQActivity faqActivity = ChatServiceActivity.getFaqActivity();
			WebViewActivity webViewActivity = ChatServiceActivity.getWebViewActivity();
			
			// Reconnects the FAQ client only while the FAQ page or the web page is in front. The
			// FAQ page is checked first.
			if(faqActivity != null && ABMobileUtil.isTopActivity(FAQActivity.class.getName(), faqActivity)){
				ABFaqNetMQTT faqMqtt = ABFaqNetMQTT.getInstance();
				faqMqtt.autoReConnectMsg();
			}else if(webViewActivity != null && ABMobileUtil.isTopActivity(WebViewActivity.class.getName(), webViewActivity)){
				ABFaqNetMQTT faqMqtt = ABFaqNetMQTT.getInstance();
				faqMqtt.autoReConnectMsg();
			}
		}
		
		/**
		 * Same network test as checkDisConnect, without the toast or the reconnect.
		 */
		public static boolean isNetworkAvailable(Context mContext){
			NetworkServiceManager networkServiceManager = new NetworkServiceManager(mContext);
			if (!networkServiceManager.isNetworkAvailable()) {
				return false;
			}
			return true;
		}
		
		/**
		 * Counts entries whose direct value is 1, starting at indexSize, or at 1 when indexSize is
		 * 0 or less, which skips the first element. For example, with 5 items and indexSize 2 it
		 * checks indices 2 to 4. It returns 0 for a null or empty list, a single item, or
		 * indexSize of size or more. Null entries are skipped.
		 */
		public static  int getConversationDataListSize(ArrayList<ChatMsg> conversationDataList, int indexSize){
			int count = 0;
			if(null != conversationDataList && conversationDataList.size() > 0){
				int size = conversationDataList.size();
				if(size == 1){
					return 0;
				}
				if(indexSize > 0){
					if(size > indexSize){
						for(int i=indexSize;i<size;i++){
							ChatMsg cmd = conversationDataList.get(i);
							if(cmd != null ){
								int direction = cmd.getDirect();
								if( 1 == direction){
										count++;
								}
							}
						}
					}else{
						return 0;
					}
				}else{
					for(int i=1;i<size;i++){
						ChatMsg cmd = conversationDataList.get(i);
						if(cmd != null ){
							int direction = cmd.getDirect();
								if( 1 == direction){
									count++;
								}
						}
					}
				}
			}
			return count;
		}
		/**
		 * 用户发送的信息回调处理
		 * @param params
		 */
		public static void sendMessageSuccessCallback(ResponseData params){
				// Reads isUploadLog from the original JSON, and optBoolean gives false when the
				// key is missing. The controller is notified and "SendMessageSuccess" is sent only
				// when both that value and isOpenUploadLogFile are true. Parse errors are printed
				// and ignored.
				if (null != params) {
					String oriData = params.getOriginalData();
					if (!CommonUtils.isEmpty(oriData)) {
						try {
							JSONObject result = new JSONObject(oriData);
							boolean isUploadLog = result.optBoolean("isUploadLog");
							if(ElvaServiceController.isOpenUploadLogFile ){
								//是否有日志文件
								if(isUploadLog){
									//通知服务中心自行处理 
									ElvaServiceController.getInstance().sendMessageSuccess();
									ElvaServiceController.getInstance().sendSendMessageSuccessUnityMessage("SendMessageSuccess");
								}
							}

						}catch(Exception e){
							e.printStackTrace();	
						}
					}
				}
		}
		
		
		public static boolean isUseLocalWelcomeText() {
			return useLocalWelcomeText;
		}

		public static void setUseLocalWelcomeText(boolean useLocalWelcomeText) {
			ABMqttUtil.useLocalWelcomeText = useLocalWelcomeText;
		}

		private static String getMsgbot() {
			return msgbot;
		}

		public static void setMsgbot(String msgbot) {
			ABMqttUtil.msgbot = msgbot;
		}
}
