/*
 * Builds the outgoing chat request for a player's message and turns the server's reply into a flat
 * string map for the chat screen. The constructor fills the inherited param map and command name.
 * handleResponse skips feedback replies and replies without a timestamp. It then hands the map to
 * a background GetSSIInfoTask when a url2 block is present, or otherwise passes it straight to the
 * current activity's message-list refresh.
 */
package com.miraro.chatbot.net.command;

import android.app.Activity;

import com.miraro.chatbot.ChatMainActivity;
import com.miraro.chatbot.controller.ElvaServiceController;
import com.miraro.chatbot.core.http.GetSSIInfoTask;
import com.miraro.chatbot.core.mqtt.ResponseData;
import com.miraro.chatbot.net.AbstractMsgCommand;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class CBPlayerSendMsgCommand extends AbstractMsgCommand {
	public CBPlayerSendMsgCommand(String contentStr, String imgFlag) {
		param = new HashMap<String, Object>();
		param.put("msg", contentStr);
		// imgFlag must be non-null, and it is sent only when it equals "1".
		if (imgFlag.equals("1")) {
			param.put("imgFlag", imgFlag);
		}
		commandName = "alice.message.chat";
	}
	
	@Override
	public void handleResponse(ResponseData params) {
		
		if(params.containsKey("feedback")) {
			return;
		}
			
		String content = "";
		if(params.containsKey("msg")) {
			content = params.getUtfString("msg");
		}
		
		Long timeStamp = 0l;
		if(params.containsKey("timeMillis")) {
			timeStamp = params.getLong("timeMillis");
		}
		else {
			// A reply without timeMillis is dropped, so nothing is added to the message list for
			// it.
			return;
		}
		
		// Comment status: 0 none, 1 faq answer that can be rated
		String commentStatus = "0";
		if(params.containsKey("alicekm")) {
			ResponseData commentData = params.getJsonObject("alicekm");
			// commentStatus stays "0" unless alicekm carries type "faq".
			if(commentData.containsKey("type")) {
				if(commentData.getUtfString("type").equals("faq")) {
					commentStatus = "1";
				}
				else {
					commentStatus = "0";
				}
			}
		}
		
		String urlTitle = "";
		String urlContent = "";
		String url2Title = "";
		String url2Content = "";
		String url2Type = "";
		String url2Id = "";
		// When the url or url2 block is absent, its fields stay empty strings in the map.
		ResponseData urlData = params.getJsonObject("url");
		if(null != urlData) {
			urlTitle = urlData.getUtfString("title");
			urlContent = urlData.getUtfString("content");
		}
		ResponseData url2Data = params.getJsonObject("url2");
		if (null != url2Data) {
			url2Title = url2Data.getUtfString("title");
			url2Content = url2Data.getUtfString("content");
			url2Type = url2Data.getUtfString("type");
			url2Id = url2Data.getUtfString("id");
		}
		
		String actionStr = "";
		StringBuilder actionStrBuilder = new StringBuilder();
		String replyStr = "";
		StringBuilder replyStrBuilder = new StringBuilder();
		List<ResponseData> actionArr = params.getJsonArray("actions");
		if(null != actionArr) {
			// Example: actions [{action:a, reply:x}, {action:b, reply:y}] give actionStr "a|b" and
			// replyStr "x|y", with no separator after the last index.
			for(int i = 0; i < actionArr.size(); i ++) {
				ResponseData actionData = actionArr.get(i);
				if(null != actionData) {
					actionStrBuilder.append(actionData.getUtfString("action"));
					if(i != actionArr.size() - 1) {
						actionStrBuilder.append("|");
					}
					replyStrBuilder.append(actionData.getUtfString("reply"));
					if(i != actionArr.size() - 1) {
						replyStrBuilder.append("|");
					}
				}
			}
		}
		
		actionStr = actionStrBuilder.toString();
		replyStr = replyStrBuilder.toString();
		
		Map<String, String> contentMap = new HashMap<String, String>();
		contentMap.put("timeStamp", Long.toString(timeStamp));
		contentMap.put("msg", content);
		contentMap.put("commentStatus", commentStatus);
		contentMap.put("urlTitle", urlTitle);
		contentMap.put("urlContent", urlContent);
		contentMap.put("url2Title", url2Title);
		contentMap.put("url2Content", url2Content);
		contentMap.put("url2Type", url2Type);
		contentMap.put("url2Id", url2Id);
		contentMap.put("actionStr", actionStr);
		contentMap.put("replyStr", replyStr);
		Activity cActivity = ElvaServiceController.getInstance().currentActivity;
		// With url2 the map goes to a new thread. Otherwise the current activity must be a
		// ChatMainActivity for the cast below, and the refresh runs on the calling thread.
		if (null != url2Data) {
			GetSSIInfoTask runnable = new GetSSIInfoTask(cActivity, contentMap);
			Thread T1 = new Thread(runnable,"窗口一");
			T1.start();
		}
		else {
			((ChatMainActivity) cActivity).refreshMsgListFromServr(contentMap);
		}
	}
}
