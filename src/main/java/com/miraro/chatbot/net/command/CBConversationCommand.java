/*
 * Sends a chat message as "chat.private" and handles its acknowledgement. The constructor builds
 * the payload and attaches collected logs only on the first send tracked by the controller's
 * hasSendConversation flag. handleResponse parses the raw reply JSON. When flag is true or state
 * is "ok", it marks the pending network check as sent, releases the timer keyed by the echoed
 * timeStamp and calls the success callback. Parse errors are printed and the reply is dropped.
 */
package com.miraro.chatbot.net.command;

import com.miraro.chatbot.controller.ElvaServiceController;
import com.miraro.chatbot.core.mqtt.NetMQTT;
import com.miraro.chatbot.core.mqtt.ResponseData;
import com.miraro.chatbot.net.AbstractMsgCommand;
import com.miraro.chatbot.timer.ABTimerManager;
import com.miraro.chatbot.utils.ABMqttUtil;
import com.miraro.chatbot.utils.CommonUtils;
import com.miraro.chatbot.utils.Log;
import com.miraro.chatbot.utils.ABLogoutCommentTypeUtil;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * 通话回话
 * 
 */
public class CBConversationCommand extends AbstractMsgCommand {

	public CBConversationCommand(String contentStr, String imgFlag, long timeStamp) {
		param = new HashMap<String, Object>();
		param.put("msg", contentStr);
		param.put("imgFlag", imgFlag);
		param.put("timeStamp", timeStamp);
        param.put("chatTags", NetMQTT.networkPingChatTag);
		commandName = "chat.private";
		
		// 客户端第一次向服务器发送通话请求携带logs
		if(!ElvaServiceController.getInstance().hasSendConversation){
			ArrayList<HashMap> list = Log.getLogs();
			if (list != null && list.size() > 0) {
				param.put("logs", CommonUtils.List2JsonArrStr(list));
			}
			
			// Set even when there were no logs, so later messages never carry logs.
			ElvaServiceController.getInstance().hasSendConversation = true;
		}
	}

	/**
	 *消息发送成功回调
	 *
	 */
	@Override
	public void handleResponse(ResponseData params) {
		if (params != null) {
			String originalData = params.getOriginalData();
			if (!CommonUtils.isEmpty(originalData)) {
				try {
					JSONObject resultObj = new JSONObject(originalData);
					boolean flag = resultObj.optBoolean("flag");
					String state = resultObj.optString("state");
					// Either a true flag or state "ok" counts as success; anything else leaves
					// every flag and timer untouched.
					if(flag || (!CommonUtils.isEmpty(state) && state.equals("ok"))) {
						// NETWORK_TRACEROUTE_TYPE marks the traceroute as sent and NETWORK_PING_TYPE the ping as
						// sent. Other values mark nothing.
						if(NetMQTT.networkCheckType == ABLogoutCommentTypeUtil.NETWORK_TRACEROUTE_TYPE){
							NetMQTT.isAlreadySendChatTraceroute = true;
						} 
						if(NetMQTT.networkCheckType == ABLogoutCommentTypeUtil.NETWORK_PING_TYPE){
							NetMQTT.isAlreadySendChatPing = true;
						}
						
						if(params.containsKey("timeStamp")) {
							// The echoed timeStamp string identifies which message's timer to
							// release.
							ABTimerManager.initiativeReleaseResources(params.getUtfString("timeStamp"));
						}
						
						// 消息发送成功回调
						ABMqttUtil.sendMessageSuccessCallback(params);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

}
