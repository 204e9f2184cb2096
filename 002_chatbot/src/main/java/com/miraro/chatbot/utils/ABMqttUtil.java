package com.miraro.chatbot.utils;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import com.miraro.chatbot.ChatMainActivity;
import com.miraro.chatbot.controller.ElvaServiceController;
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

	private static String msgbot = "";

	private static boolean useLocalWelcomeText = false;

	public static boolean isProxyReq = false;

	public static String netIp = "";

	public static MQTT getCreateMqtt(TopicInfo topicInfo,String mUUID,String mSession) throws Exception{
		MQTT mqtt = new MQTT();
		mqtt.setWillTopic(topicInfo.getClientNormalTopic()+"/logout");
		mqtt.setWillMessage("{'type':3}");
		String cUrl = NetMQTT.getIP();
		if(CommonUtils.isEmpty(cUrl)){
			//默认Host
			cUrl = "mqtt.chatservice.example";
		}
		int mPort = NetMQTT.getPort();
		if(mPort == 0){
			mPort = 1883;
		}
		if (mPort != 1883){
			//非1883端口使用SSL连接,采用系统默认的证书校验
			SSLContext sslContext = SSLContext.getInstance("TLS");
			sslContext.init(null, null, new SecureRandom());
			mqtt.setSslContext(sslContext);
			mqtt.setHost("ssl://"+cUrl+":"+mPort);
			Log.e("Elva","mqtt.mIp:"+cUrl+"  mqtt.Host:"+mPort);
		}else {
			mqtt.setHost(cUrl, mPort);
			Log.e("Elva","mqtt.mIp:"+cUrl+"  mqtt.Host:"+mPort);
		}
		Log.o().out1("Elva connect to host: " + mqtt.getHost());
		mqtt.setUserName(mUUID);
		mqtt.setPassword(CommonUtils.md5(mUUID));
		mqtt.setClientId("android_"+mUUID+"_"+mSession+"_host");
		//连接失败重试次数为5次
		mqtt.setConnectAttemptsMax(5);
		mqtt.setReconnectAttemptsMax(5);
		return mqtt;
	}

	/*
        判断是否使用本地欢迎语
         */
	public static void setLocalWelcomeText(boolean isVipChat, final boolean isConnectServer) throws Exception {
		boolean isAnotherWelcomeText = ElvaServiceController.getInstance().getUserInfo().getIsAnotherWelcomeText();
		if (isAnotherWelcomeText == false && isVipChat == false) {
			ResponseData loginResponseData = null;
			Map<String, Object> loginCommand = null;
			CBLoginCommand cBLoginCommand = null;
			String msgbotStr = makeLoginMessage();
			if (CommonUtils.isEmpty(msgbotStr) == false && isConnectServer == false) {
				loginCommand = new HashMap<String, Object>();
				loginCommand.put("type", 1);
				cBLoginCommand = new CBLoginCommand(loginCommand);
				loginResponseData = new ResponseData(new JSONObject(msgbotStr));
				cBLoginCommand.handleResponse(loginResponseData);
				setUseLocalWelcomeText(true);
			}else if(isConnectServer == true) {

				setUseLocalWelcomeText(true);
			} else {

				setUseLocalWelcomeText(false);
			}
		}
	}
	
	
	
	private static String makeLoginMessage() {
		JSONObject json = new JSONObject();
		String jsonlocal = "";
		String msgbot1 = getMsgbot();
		if(CommonUtils.isEmpty(msgbot1)){
			return "";
		}
		try {
			jsonlocal = msgbot1;
			JSONArray jsonobj = new JSONArray(jsonlocal);
			json.put("re_type", 1);
			json.put("msgs", jsonobj);
			json.put("chat_private", "{}");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String out = json.toString();
		Log.o().out1("Elva MQTT.makeLoginMessage() json=" + out);
		return out;
	}

	public static Map<String, Object> getLoginCommand(boolean isVipChat) {
		Activity activity = ChatServiceActivity.getCurrentActivity();
		if (null != activity ) {
			String userId = ElvaServiceController.getInstance().getUserInfo().getUserId();
			if(userId == null || userId.equals("")){
				userId = ElvaServiceController.getInstance().getDeviceInfo().getDeviceId();
			}
			Map<String, Object> loginCommand = new HashMap<String, Object>();
			if (ElvaServiceController.getInstance().useDeviceId == true) {
				loginCommand.put("useDeviceId",ElvaServiceController.getInstance().getDeviceInfo().getDeviceId());
			}
			String key = ElvaServiceController.getInstance().getManufacturerInfo().getAppKey();
			String appId = ElvaServiceController.getInstance().getManufacturerInfo().getAppId();
			loginCommand.put("gameId",appId);
			loginCommand.put("gameUid", userId);
			StringBuilder keyBuilder = new StringBuilder();
			Long currentTimeLong = System.currentTimeMillis();
			keyBuilder.append(currentTimeLong).append(key);
			String paramStr = CommonUtils.md5(keyBuilder.toString());
			loginCommand.put("securityCode", paramStr);
			loginCommand.put("userPlayerName", ElvaServiceController.getInstance().getUserInfo().getUserName());
			loginCommand.put("cmdBaseTime", Long.toString(currentTimeLong));
			loginCommand.put("appId",appId);
			loginCommand.put("userDisplayName", ElvaServiceController.getInstance().getUserInfo().getUserName());
			JSONObject phoneInfo = DeviceUtils.getPhoneInfo(activity);
			if (phoneInfo != null) {
				String st = phoneInfo.toString();
				if (!CommonUtils.isEmpty(st)) {
					loginCommand.put("gameInfo", phoneInfo);
				} else {
					phoneInfo = DeviceUtils.getPhoneDefaultInfo();
					if (phoneInfo == null) {
						return null;
					}
					st = phoneInfo.toString();
					if (CommonUtils.isEmpty(st)) {
						return null;
					}
					loginCommand.put("gameInfo", phoneInfo);
				}
			} else {
				phoneInfo = DeviceUtils.getPhoneDefaultInfo();
				if (phoneInfo == null) {
					return null;
				}
				String st = phoneInfo.toString();

				if (CommonUtils.isEmpty(st)) {
					return null;
				}
				loginCommand.put("gameInfo", phoneInfo);
			}
			if(isVipChat) {
				loginCommand.put("type", 2);
			}else {
				loginCommand.put("type", 1);
			}
			return loginCommand;
		}
		return null;
	}

	public static Map<String, Object> getMqttPublishResult(UTF8Buffer topic, Buffer buffer) {
        String originTopic = topic.toString();
		String[] topicSplit = originTopic.split("/");
		String cmd = topicSplit[topicSplit.length - 1];
		String resultContent = new String(buffer.toByteArray());

		Map<String, Object> result = new HashMap<String, Object>();
		result.put("cmd", cmd);

		if (resultContent.trim().length() > 0) {
			ResponseData responseData;
			try {
				responseData = new ResponseData(new JSONObject(resultContent));
				//如果返回参数包含错误码则过滤是否为EE0000EE如果是则重新登录
				if (responseData.containsKey("errorCode")) {
					String errorCode = responseData.getUtfString("errorCode");
					Log.o().out1("Elva Mqtt onPublish Listener has errorCode " + errorCode);
					if(errorCode.equals("EE0000EE")){
						NetMQTT.setReConnectStarted(false);
						NetMQTT.getInstance().logout();
						autoReconnectServer();
					}
					return null;
				}
			} catch (JSONException e) {
				e.printStackTrace();
				return null;
			}
			result.put("params", responseData);
		}
		return result;
	}

	/**
	 * 处理storeReview标记并刷新会话评价
	 *
	 */
	public static void responsePushOverflagChat(
			ChatMainActivity chatActivity,
			ChatMainFragment chatFragment,
			ResponseData params) {
		if(params != null && params.containsKey("storeReview")){
			System.out.println("Elva"+" "+"PushOverflagChat storeReview:"+params.getUtfString("storeReview"));
			String storeReviewFlag = params.getUtfString("storeReview");
			if(storeReviewFlag.equals("yes")) {
				ElvaServiceController.getInstance().setStoreReviewFlag(true);
			}else {
				ElvaServiceController.getInstance().setStoreReviewFlag(false);
			}
		}
		if (null != chatActivity) {
			if (!chatActivity.getisShowConversation()) {
				ElvaServiceController.getInstance().addUnReadMsgAmount(1);
				chatActivity.refreshConversationFlag(3);
			}
			chatActivity.refreshConversationEvaluation();
		}
		if(null != chatFragment){
			if(!chatFragment.getisShowConversation()){
				ElvaServiceController.getInstance().addUnReadMsgAmount(1);
				chatFragment.refreshConversationFlag(3);
			}
			chatFragment.refreshConversationEvaluation();
		}
	}

	/**
	 * 添加push会话数据
	 *
	 */
	public static void responsePushFormChat(
			ChatMainActivity chatActivity,
			ChatMainFragment chatFragment,
			ResponseData params) {
		if (params != null && params.containsKey("msg")) {
			ABLogoutCommentTypeUtil.logoutCommentType_url_submit = "8";
			sendMessageSuccessCallback(params);
			if(null != chatActivity){
				if (!chatActivity.getisShowConversation()) {
					ElvaServiceController.getInstance().addUnReadMsgAmount(1);
					chatActivity.refreshConversationFlag(3);
				}
				List<Map<String, String>> receiveVideoChatInfoList = VipChatResponse
						.getVipChatImageList(
								params.getUtfString("msg"),
								Long.parseLong(params.getUtfString("time")));
				for (Map<String, String> currentRtn : receiveVideoChatInfoList) {
					chatActivity.refreshConversationListFromClient(1, currentRtn);
					currentRtn.put("question", currentRtn.get("msg"));
					currentRtn.put("timeStamp", currentRtn.get("timeStamp"));
					currentRtn.put("pushFormChat", "1");
					chatActivity.refreshMsgListFromClientReturnInfo(currentRtn);
				}
			}
			if(null != chatFragment){
				if(!chatFragment.getisShowConversation()){
					ElvaServiceController.getInstance().addUnReadMsgAmount(1);
					chatFragment.refreshConversationFlag(3);
				}
				List<Map<String, String>> receiveVideoChatInfoList = VipChatResponse
						.getVipChatImageList(
								params.getUtfString("msg"),
								Long.parseLong(params.getUtfString("time")));
				for (Map<String, String> currentRtn : receiveVideoChatInfoList) {
					chatFragment.refreshConversationListFromClient(1, currentRtn);
					currentRtn.put("question", currentRtn.get("msg"));
					currentRtn.put("timeStamp", currentRtn.get("timeStamp"));
					currentRtn.put("pushFormChat", "1");
					chatFragment.refreshMsgListFromClientReturnInfo(currentRtn);
				}
			}

		}
	}

	/**
	 * 接收直接回复问题
	 * {"chat":"1","msg":"直接回复问题","time":"1485055681114000"}
	 */
	public static void responsePushChat(
			ChatMainActivity chatActivity,
			ChatMainFragment chatFragment,
			ResponseData params) {
		if (params != null && params.containsKey("msg")) {
			//更新会话数据
			if(null != chatActivity){
				Map<String, String> receiveMsgMap = new HashMap<String, String>();
				receiveMsgMap.put("msg",params.getUtfString("msg"));
				if(ABImageUtil.isImage(receiveMsgMap.get("msg")) && ABImageUtil.isUrl(receiveMsgMap.get("msg"))){
					receiveMsgMap.put("imgFlag","1");
				}
				if(params.containsKey("nickname")){
					receiveMsgMap.put("nickname", params.getUtfString("nickname"));
				}
				if (params.containsKey("time")) {
					Long orderTimestamp = params.getLong("time");
					if (orderTimestamp != null) {
						receiveMsgMap.put("timeStamp", String.valueOf(orderTimestamp));
					}
				}

				if (chatActivity.getisShowConversation()) {
					if (params.containsKey("time")) {
						Long orderTimestamp = params.getLong("time");
						if (orderTimestamp != null) {
							ElvaData.getInstance().setGMChatTimeStamp(orderTimestamp.toString());
						}
					}
				} else {
					ElvaServiceController.getInstance().addUnReadMsgAmount(1);
					chatActivity.refreshConversationFlag(3);
				}
				chatActivity.refreshConversationListFromServr(receiveMsgMap);
			}
			if(null != chatFragment){
				Map<String, String> receiveMsgMap = new HashMap<String, String>();
				receiveMsgMap.put("msg",params.getUtfString("msg"));
				if(ABImageUtil.isImage(receiveMsgMap.get("msg")) && ABImageUtil.isUrl(receiveMsgMap.get("msg"))){
					receiveMsgMap.put("imgFlag","1");
				}
				if(params.containsKey("nickname")){
					receiveMsgMap.put("nickname", params.getUtfString("nickname"));
				}
				if (params.containsKey("time")) {
					Long orderTimestamp = params.getLong("time");
					if (orderTimestamp != null) {
						receiveMsgMap.put("timeStamp", String.valueOf(orderTimestamp));
					}
				}

				if (chatFragment.getisShowConversation()) {
					if (params.containsKey("time")) {
						Long orderTimestamp = params.getLong("time");
						if (orderTimestamp != null) {
							ElvaData.getInstance().setGMChatTimeStamp(orderTimestamp.toString());
						}
					}
				} else {
					ElvaServiceController.getInstance().addUnReadMsgAmount(1);
					chatFragment.refreshConversationFlag(3);
				}
				chatFragment.refreshConversationListFromServr(receiveMsgMap);
			}
		}
	}
	
	/**
	 * 撤回发送的消息
	 *
	 */
	public static void responsePushWithdrawRefreshConversationData(
			ChatMainActivity chatActivity,
			ChatMainFragment chatFragment,
			ResponseData params) {
		if (params != null && params.containsKey("withdrawkey")) {
			if(null != chatActivity){
				chatActivity.responsePushWithdrawRefreshConversationData(params.getUtfString("withdrawkey"));
			}
			if(null != chatFragment){
				chatFragment.responsePushWithdrawRefreshConversationData(params.getUtfString("withdrawkey"));
			}
		}
	}

	/**
	 * 根据工单接口返回url,解析跳转刷新数据
	 * @param url receiveUrl
	 */
	public static void setUrlFormData(String url) {

		 ChatMainActivity chatActivity = ChatServiceActivity.getChatActivity();
		 ChatMainFragment  chatFragment = ChatServiceActivity.getChatFragment();
		try {
			if (!CommonUtils.isEmpty(url)) {
				String urlTemp = URLDecoder.decode(url,"UTF-8");
				String strResult = "robotresult";
				String str1 = "source=garrimex";
				if(urlTemp.contains(strResult) && urlTemp.contains(str1)) {
					int strIndex = urlTemp.indexOf(strResult);
					int start = strIndex + 12;
					int end = urlTemp.length();
					String result = urlTemp.substring(start, end);
					List<Map<String, String>> receiveVideoChatInfoList = VipChatResponse
							.getVipChatImageList(result, System.currentTimeMillis());
					for (Map<String, String> currentRtn : receiveVideoChatInfoList) {
						currentRtn.put("question", currentRtn.get("msg"));
						currentRtn.put("timeStamp", currentRtn.get("timeStamp"));
						currentRtn.put("pushFormChat", "1");
						ABLogoutCommentTypeUtil.logoutCommentType_url_submit = "8";
						if(null != chatActivity) {
							chatActivity.refreshMsgListFromClientReturnInfo(currentRtn);
						}
						if(null != chatFragment){
							chatFragment.refreshMsgListFromClientReturnInfo(currentRtn);
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	public static boolean checkDisConnect(Context mContext){
		final NetworkServiceManager networkManager = new NetworkServiceManager(mContext);
		if (!networkManager.isNetworkAvailable()) {
			Context mContext1 = mContext.getApplicationContext();
			Toast.makeText(mContext1, mContext1.getString(ResUtils.getId(mContext1, "string", "break_off_remind")), Toast.LENGTH_SHORT).show();
			return false;
		} else {
			String e_type = NetMQTT.getInstance().getE_type();
			if (e_type.equalsIgnoreCase("disconnect")) {
				NetMQTT.setReConnectStarted(false);
				NetMQTT.getInstance().logout();
				autoReconnectServer();
				return false;
			}
		}
		return true;
	}

	public static void autoReconnectServer(){
		ChatMainActivity chatActivity = ChatServiceActivity.getChatActivity();
		ChatMainFragment chatFragment = ChatServiceActivity.getChatFragment();
		if(chatActivity != null){
			Log.e("Elva","autoReconnectServer chatActivity.getShowType():"+chatActivity.getShowType());
			boolean isVip = false;
			if(chatActivity.getShowType() == 3){
				isVip = true;
			}
			NetMQTT mManager = NetMQTT.getInstance();
			mManager.autoReConnectMsg(isVip);
		}else if(chatFragment != null){
			Log.e("Elva","autoReconnectServer chatFragment.getShowType():"+chatFragment.getShowType());
			boolean isVip = false;
			if(chatFragment.getShowType() == 3){
				isVip = true;
			}
			NetMQTT mManager = NetMQTT.getInstance();
			mManager.autoReConnectMsg(isVip);
		}
	}
	public static boolean isNetworkAvailable(Context mContext){
		final NetworkServiceManager networkManager = new NetworkServiceManager(mContext);
		if (!networkManager.isNetworkAvailable()) {
			return false;
		}
		return true;
	}

	public static int getConversationDataListSize(ArrayList<ChatMsg> conversationDataList,int conversationDataListSize){
		int ret = 0 ;
		if (conversationDataList != null && conversationDataList.size() > 0) {
			int size = conversationDataList.size();
			if (size == 1) {
				//只有一条消息时不计算未读数
				return ret ;
			}
			if(conversationDataListSize > 0){//从指定位置开始统计
				if(size > conversationDataListSize){
					ret = evaluateConversationCount(conversationDataList,conversationDataListSize,size);
				}
			} else {//从第二条开始统计
				ret = notEvaluateConversationCount(conversationDataList,size);
			}
		}else{
			return 0;
		}
		return ret;
	}

	private static int evaluateConversationCount(ArrayList<ChatMsg> conversationDataList,int conversationDataListSize,int size){
		int count = 0 ;
		ChatMsg chatMsg;
		for (int i = conversationDataListSize; i < size; i++) {
			chatMsg = conversationDataList.get(i);
			if(chatMsg != null){
				int direct = chatMsg.getDirect();
				if (1 == direct) {
					count++;
				}
			}
		}
		return count;
	}

	private static int notEvaluateConversationCount(ArrayList<ChatMsg> conversationDataList,int size){
		int count = 0 ;
		ChatMsg chatMsg;
		//从1开始,跳过第一条
		for (int i = 1; i < size; i++) {
			chatMsg = conversationDataList.get(i);
			if(chatMsg != null){
				int direct = chatMsg.getDirect();
				if (1 == direct) {
					count++;
				}
			}
		}
		return count;
	}

	/*
    消息发送成功回调
     */
	public static void sendMessageSuccessCallback(ResponseData responseData) {
		if (responseData != null) {
			String jsonStrResult = responseData.getOriginalData();
			if (!CommonUtils.isEmpty(jsonStrResult)) {
				try {
					JSONObject resultObj = new JSONObject(jsonStrResult);
					boolean isUploadLog = resultObj.optBoolean("isUploadLog");
					if (ElvaServiceController.isOpenUploadLogFile) {
						if (isUploadLog) {
							ElvaServiceController.getInstance().sendMessageSuccess();
							ElvaServiceController.getInstance().sendSendMessageSuccessUnityMessage("SendMessageSuccess");
						}
					}
				} catch (Exception e) {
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
