/*
 * Handles the server's reply to a login request and shows the result on whichever chat screens
 * (activity, fragment or both) are currently open. handleResponse reads re_type, which defaults to
 * 1. For 2 it replays the conversation history. For 1 it records the login chat timestamp, may
 * replay the server's welcome messages, and then refreshes the conversation view. Each welcome
 * message is parsed into instance fields, pushed to the screens by setNetResponseData and then
 * reset by clearData, so the fields are per-message scratch state and the parse steps must run
 * before the push. The not-connected flag is cleared for every re_type.
 */
package com.miraro.chatbot.net.command;

import com.miraro.chatbot.ChatMainActivity;
import com.miraro.chatbot.bot.AIBotManager;
import com.miraro.chatbot.controller.ElvaServiceController;
import com.miraro.chatbot.core.mqtt.ResponseData;
import com.miraro.chatbot.data.ElvaData;
import com.miraro.chatbot.net.AbstractMsgCommand;
import com.miraro.chatbot.op.ChatMainFragment;
import com.miraro.chatbot.utils.ABMqttUtil;
import com.miraro.chatbot.view.ChatServiceActivity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 登录请求
 * 
 */
public class CBLoginCommand extends AbstractMsgCommand {

	/**
	 * Holds the timestamp returned by VipChatResponse. clearData zeroes it after each welcome
	 * message, so handleResponse restores it before showClickConversation reads it.
	 */
	private long chatTimestamp;
	private Long timeStamp;
	/**
	 * Comment codes set by parseResponseAliceKM: "0" non-faq, "1" faq not rated, "2" liked, "3"
	 * disliked.
	 */
	private String commentStatus = "0";
	private String urlTitle;
	private String urlContent;
	private String content;
	private String url2Title;
	private String url2Content;
	private String url2Type;
	private String url2Id;
	private String actionStr;
	private String replyStr;

	public CBLoginCommand(Map<String, Object> param) {
		this.param = param;
		commandName = "login";
	}

	/**
	 * 登录请求返回回调
	 *
	 */
	@Override
	public void handleResponse(ResponseData params) {
		// A reply without re_type is treated as a fresh login; values other than 1 or 2 only reach
		// the connection flag at the end.
		int type = 1;
		if (params.getInt("re_type") != null) {
			type = params.getInt("re_type");
		}
		final ChatMainActivity chatActivity = ChatServiceActivity.getChatActivity();
		final ChatMainFragment chatFragment = ChatServiceActivity.getChatFragment();
		if (type == 2) {// 重新登录的情况，显示通话记录
			showConversation(chatActivity, chatFragment, params);

		} else if (type == 1) {// 处理返回的登录数据
			// Copied into a local because welcome-message processing calls clearData, which resets
			// chatTimestamp to 0.
			chatTimestamp = VipChatResponse.getInstance().handlResponse(params, true);
			final long loginChatTimestamp = chatTimestamp;
			
			// Server welcome messages are shown when msgs is present and the local welcome text is
			// off; in local-data mode they are also skipped once isInitLocalData is true, and
			// setNetResponseData sets it, so they are shown at most once.
			if (!AIBotManager.isLocalGetData) {
				if (params.containsKey("msgs") && !ABMqttUtil.isUseLocalWelcomeText()) {
					disposeKcpMqttLoginData(params, chatActivity, chatFragment);
				}
			} else {//如果使用的是本地的欢迎语赋值语
			    if (params.containsKey("msgs") && !ABMqttUtil.isUseLocalWelcomeText() && !AIBotManager.isInitLocalData) {
			        disposeKcpMqttLoginData(params, chatActivity, chatFragment);
                }
			}

            // Undo the zeroing done by clearData so the evaluation view gets the real login
            // timestamp.
            chatTimestamp = loginChatTimestamp;
            showClickConversation(chatActivity, chatFragment);
            
		}
		ElvaServiceController.getInstance().setIsNotConnected(false);	
	}

	//登录成功后处理返回的数据
    private void disposeKcpMqttLoginData(ResponseData params, final ChatMainActivity chatActivity, final ChatMainFragment chatFragment) {
        // The raw msgs value is stored as the bot text unless another welcome text is configured
        // or it is empty.
        boolean isAnotherWelcomeText = ElvaServiceController.getInstance().getUserInfo().getIsAnotherWelcomeText();
        String msgs = params.getUtfString("msgs");
        if (!isAnotherWelcomeText && msgs.length() > 0) {
            ABMqttUtil.setMsgbot(msgs);
		}
        List<ResponseData> msgArr = params.getJsonArray("msgs");
        // For each message, any question is shown as a client-side entry first; the reply itself
        // is parsed and pushed only when msg is non-empty.
        for (int i = 0; i < msgArr.size(); i++) {
            ResponseData msgData = (ResponseData) msgArr.get(i);
            if (null != msgData) {//如果包含了欢迎语的问题，就显示出来问题
                parseResponseQuestion(chatActivity, chatFragment, msgData);
                if (msgData.containsKey("msg") && !msgData.getUtfString("msg").equals("")) {
                    parseResponseAliceKM(msgData);
                    parseResponseUrlAndTime(msgData);
                    parseResponseUrl2(msgData);
                    parseResponseAction(msgData, i);//如果消息内容不为空才执行这个
                    setNetResponseData(chatActivity, chatFragment);
                }
            }
        }
    }
	
	// 显示通话记录
	private void showConversation(final ChatMainActivity chatActivity, final ChatMainFragment chatFragment, final ResponseData params) {
		// Flag false distinguishes a history replay from the login case; the returned timestamp is
		// not needed here.
		VipChatResponse.getInstance().handlResponse(params, false);
		
		if (null != chatActivity)
			chatActivity.showConversation();
		if (null != chatFragment)
			chatFragment.showConversation();
	}

	/**
	 * 解析返回的欢迎语问题
	 *
	 * @param chatActivity  消息列表页面
	 * @param chatFragment  聊天Fragment
	 * @param msgData 欢迎的消息数组
	 */
	private void parseResponseQuestion(final ChatMainActivity chatActivity, final ChatMainFragment chatFragment, final ResponseData msgData) {
		// Question 在登录成功时候返回欢迎语的问题,如果欢迎语包含问题就显示出来问题，不需要回复问题
		if (msgData.containsKey("question") && !msgData.getUtfString("question").equals("")) {
			String content = msgData.getUtfString("question");
			
			Map<String, String> contentMap = new HashMap<String, String>();
			contentMap.put("msg", content);
			// imgFlag is sent as "1" whenever the key exists, whatever its value.
			if (msgData.containsKey("imgFlag")) {
				contentMap.put("imgFlag", "1");
			}
			
			if (null != chatActivity)
				chatActivity.refreshMsgListFromClient(contentMap);
			if (null != chatFragment)
				chatFragment.refreshMsgListFromClient(contentMap);
		}
	}

	/**
	 * Example: type "faq" with isLike "1" gives "2". Missing alicekm or type leaves commentStatus
	 * as it was, which is "0" after clearData.
	 */
	private void parseResponseAliceKM(final ResponseData msgData) {
		if (msgData.containsKey("alicekm")) {
			ResponseData commentData = msgData.getJsonObject("alicekm");
			if (commentData.containsKey("type")) {
				if (commentData.getUtfString("type").equals("faq")) {
					if (commentData.containsKey("isLike")) {
						String isLike = commentData.getUtfString("isLike");
						switch (isLike) {
						case "1": // 点赞
							commentStatus = "2";
							break;
						case "2": // 点踩
							commentStatus = "3";
							break;
						default:
							commentStatus = "1";
						}
					} else {
						commentStatus = "1";
					}
				} else {
					commentStatus = "0";
				}
			}
		}
	}
	
	/**
	 * A missing timeMillis falls back to the current time, so setNetResponseData never converts a
	 * null. URL fields change only when url is present; otherwise they keep the clearData values,
	 * or null before the first push.
	 */
	private void parseResponseUrlAndTime(final ResponseData msgData) {
		content = msgData.getUtfString("msg");
		// 获取消息返回的时间参数
		timeStamp = msgData.getLong("timeMillis");
		if (timeStamp == null)
			timeStamp = System.currentTimeMillis();

		ResponseData urlData = msgData.getJsonObject("url");
		if (null != urlData) {
			urlTitle = urlData.getUtfString("title");
			urlContent = urlData.getUtfString("content");
		}
	}

	private void parseResponseUrl2(final ResponseData msgData) {
		ResponseData url2Data = msgData.getJsonObject("url2");
		if (null != url2Data) {
			url2Title = url2Data.getUtfString("title");
			url2Content = url2Data.getUtfString("content");
			url2Type = url2Data.getUtfString("type");
			url2Id = url2Data.getUtfString("id");
		}
	}

	/**
	 * Every action and reply gets a trailing separator: actions a and b give "a|b|".
	 */
	private void parseResponseAction(final ResponseData msgData, int i) {
		StringBuilder actionStrBuilder = new StringBuilder();
		StringBuilder replyStrBuilder = new StringBuilder();
		List<ResponseData> actionArr = msgData.getJsonArray("actions");
		if (null != actionArr) {
			
			for (int j = 0; j < actionArr.size(); j++) {
				ResponseData actionData = actionArr.get(j);
				if (null != actionData) {
					actionStrBuilder.append(actionData.getUtfString("action"));
					actionStrBuilder.append("|");
					replyStrBuilder.append(actionData.getUtfString("reply"));
					replyStrBuilder.append("|");
				}
			}
		}
		actionStr = actionStrBuilder.toString();
		replyStr = replyStrBuilder.toString();
	}
	
	private void setNetResponseData(final ChatMainActivity chatActivity, final ChatMainFragment chatFragment) {
		// Marks that server data has been shown, which blocks later welcome replays in local-data
		// mode.
		AIBotManager.isInitLocalData = true;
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

		if (null != chatActivity) {
			chatActivity.refreshMsgListFromServr(contentMap, null);
		}
		if (null != chatFragment) {
			chatFragment.refreshMsgListFromServr(contentMap, null);
		}
		// Reset afterwards so the next message in the loop does not inherit url, action or comment
		// values from this one.
		clearData();
	}
	
	private void clearData() {
		// 每次解析完登录返回的数据后重置
		this.chatTimestamp = 0;
		this.timeStamp = 0L;
		this.commentStatus = "0";
		this.urlTitle = "";
		this.urlContent = "";
		this.content = "";		
		this.url2Title = "";
		this.url2Content = "";
		this.url2Type = "";
		this.url2Id = "";
		this.actionStr = "";
		this.replyStr = "";
	}

	private void showClickConversation(final ChatMainActivity chatActivity, final ChatMainFragment chatFragment) {
		// 点击Conversation进入,初始化对应的Conversation
		if (ElvaServiceController.getInstance().isEvaluationFlag()) {
			// goShowVip is set on both screens before the refresh so the refresh sees it.
			ElvaData.getInstance().setGMChatTimeStamp(Long.toString(chatTimestamp));
			
			if (null != chatActivity)
				chatActivity.goShowVip = true;
			if (null != chatFragment)
				chatFragment.goShowVip = true;

			if (null != chatActivity)
				chatActivity.runRefreshConversationView();
			if (null != chatFragment)
				chatFragment.runRefreshConversationView();
		}
	}
}
