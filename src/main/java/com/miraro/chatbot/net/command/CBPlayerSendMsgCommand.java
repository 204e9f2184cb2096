/*
 * Sends a user message as "alice.message.chat" and turns the bot's reply into a string map for the
 * chat screens. handleResponse ignores "feedback" replies; otherwise it runs the parse steps,
 * which fill instance fields, and then setNetResponseData. That method hands the raw reply to
 * SendChatbotMsgTask on a new thread, builds the map and passes it to refreshMsgList. Only tagList
 * is cleared per reply, so url and alicekm values missing from a later reply keep the earlier
 * ones. A reply with url2 whose type is not "9" goes through GetSSIInfoTask instead of a direct
 * refresh.
 */
package com.miraro.chatbot.net.command;

import com.miraro.chatbot.ChatMainActivity;
import com.miraro.chatbot.bot.SendChatbotMsgTask;
import com.miraro.chatbot.core.http.GetSSIInfoTask;
import com.miraro.chatbot.core.mqtt.ResponseData;
import com.miraro.chatbot.model.ChatMsg;
import com.miraro.chatbot.net.AbstractMsgCommand;
import com.miraro.chatbot.op.ChatMainFragment;
import com.miraro.chatbot.utils.CommonUtils;
import com.miraro.chatbot.view.ChatServiceActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 发消息请求
 * 
 */
public final class CBPlayerSendMsgCommand extends AbstractMsgCommand {

	/**
	 * Tags from the latest reply. Only the last one goes into the map, but the whole list is
	 * passed to refreshMsgListFromServr.
	 */
	private ArrayList<ChatMsg> tagList;
	private ResponseData url2Data;
	private Long timeStamp;
	private String content;
	private String question;
	private String commentStatus;
	private String urlTitle;
	private String urlContent;
	private String url2Title;
	private String url2Content;
	private String url2Type;
	private String url2Id;
	private String replyType;
	private String actionStr;
	private String replyStr;
	private String alicekmType;
	private String alicekmId;
	private String originalData;

	/**
	 * Fields start as empty strings and commentStatus as "0", so values no reply has set reach the
	 * map as empty rather than null.
	 */
	public CBPlayerSendMsgCommand(String contentStr, String imgFlag, boolean isAIBOTSendMsg) {
		this.tagList = new ArrayList<ChatMsg>();
		this.content = "";
		this.question = "";
		this.commentStatus = "0";
		this.urlTitle = "";
		this.urlContent = "";
		this.url2Title = "";
		this.url2Content = "";
		this.url2Type = "";
		this.url2Id = "";
		this.actionStr = "";
		this.replyStr = "";
		this.alicekmType = "";
		this.alicekmId = "";
		this.originalData = "";
		
		param = new HashMap<String, Object>();
		param.put("msg", contentStr);
		// imgFlag is sent only when it is "1".
		if (imgFlag.equals("1")) {
			param.put("imgFlag", imgFlag);
		}
        if (isAIBOTSendMsg) {
            // Bot-originated sends ask for a wildcard answer.
            param.put("answer_type", "wildcard");
        }
		commandName = "alice.message.chat";
	}

	/**
	 * 消息返回回调
	 *
	 */
	@Override
	public void handleResponse(ResponseData params) {
		// 返回“feedback”表示这条消息的服务器执行结果返回
		if (params.containsKey("feedback"))// 消息的返回结构
		{
			// Server execution results carry feedback and are not displayed; no state changes.
			return;
		}

		// All parse steps must run before setNetResponseData, which reads the fields they fill.
		tagList.clear();
		originalData = params.getOriginalData();
		parseResponseAliceKM(params);
        parseResponseAliceKMWildcard(params);
		parseResponseUrlAndTime(params);
		parseResponseUrl2(params);
		parseResponseAction(params);
		parseResponseTag(params);
		setNetResponseData();
	}

	private void parseResponseAliceKM(final ResponseData params) {
        if (params.containsKey("alicekm")) {
            ResponseData commentData = params.getJsonObject("alicekm");
            // Unlike login, isLike is not read here: faq always gives "1" and any other type gives
            // "0".
            if (commentData != null && commentData.containsKey("type")) {
                alicekmType = commentData.getUtfString("type");
                alicekmId = commentData.getUtfString("id");
                if (commentData.getUtfString("type").equals("faq")) {
                    commentStatus = "1";
                } else {
                    commentStatus = "0";
                }
            }
        }
	}

    /**
     * Reads alicekm on its own, so a missing alicekm or a type other than exactly "wildcard" gives
     * "0".
     */
    private void parseResponseAliceKMWildcard(final ResponseData params) {
        ResponseData alicekmData = params.getJsonObject("alicekm");
        if (null != alicekmData) {
            String alicekmType = alicekmData.getUtfString("type");
            if (alicekmType != null && alicekmType.equals("wildcard")) {
                replyType = "1"; // 模糊
            } else {
                replyType = "0"; // 非模糊
            }
        } else {
            replyType = "0"; // 默认非模糊
        }
    }

	private void parseResponseUrlAndTime(final ResponseData params) {
		content = params.getUtfString("msg");
		question = params.getUtfString("question");

		// 获取消息返回的时间参数
		timeStamp = params.getLong("timeMillis");

		ResponseData urlData = params.getJsonObject("url");
		if (null != urlData) {
			urlTitle = urlData.getUtfString("title");
			urlContent = urlData.getUtfString("content");
		}
	}

	private void parseResponseUrl2(final ResponseData params) {
		url2Data = params.getJsonObject("url2");
		if (null != url2Data) {
			url2Title = url2Data.getUtfString("title");
			url2Content = url2Data.getUtfString("content");
			url2Type = url2Data.getUtfString("type");
			url2Id = url2Data.getUtfString("id");
		}
	}

	private void parseResponseTag(final ResponseData params) {
		List<ResponseData> tagsArr = params.getJsonArray("tags");
		if (null != tagsArr) {
			for (int j = 0; j < tagsArr.size(); j++) {
				ResponseData tagData = tagsArr.get(j);
				if (null != tagData) {
					ChatMsg chatMsg = new ChatMsg();
					chatMsg.setTagName(tagData.getUtfString("name"));
					chatMsg.setTagId(tagData.getInt("id"));
					tagList.add(chatMsg);
				}
			}
		}
	}

	/**
	 * Separators go only between entries: a and b give "a|b". A null last entry leaves the
	 * separator after the previous one, e.g. "a|".
	 */
	private void parseResponseAction(final ResponseData params) {
		StringBuilder actionStrBuilder = new StringBuilder();
		StringBuilder replyStrBuilder = new StringBuilder();
		List<ResponseData> actionArr = params.getJsonArray("actions");
		if (null != actionArr) {
			for (int i = 0; i < actionArr.size(); i++) {
				ResponseData actionData = actionArr.get(i);
				if (null != actionData) {
					actionStrBuilder.append(actionData.getUtfString("action"));
					if (i != actionArr.size() - 1) {
						actionStrBuilder.append("|");
					}
					replyStrBuilder.append(actionData.getUtfString("reply"));
					if (i != actionArr.size() - 1) {
						replyStrBuilder.append("|");
					}
				}
			}
		}
		actionStr = actionStrBuilder.toString();
		replyStr = replyStrBuilder.toString();
	}

	private void setNetResponseData() {
		if (!CommonUtils.isEmpty(originalData)) {
			// The raw reply is forwarded on its own thread and not awaited before the screens
			// update.
			new Thread(new SendChatbotMsgTask(originalData)).start();
		}

		Map<String, String> contentMap = new HashMap<String, String>();
		contentMap.put("timeStamp", null != timeStamp ? Long.toString(timeStamp) : "");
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
		contentMap.put("replyType", replyType);
		contentMap.put("question", question);
		contentMap.put("alicekmType", alicekmType);
		contentMap.put("alicekmId", alicekmId);
		contentMap.put("originalData", originalData);

		if (tagList != null && tagList.size() > 0) {
			// With several tags, only the last tag's name and id are sent.
			ChatMsg chatMsg = tagList.get(tagList.size() - 1);
			contentMap.put("tagName", chatMsg.getTagName());
			contentMap.put("tagId", String.valueOf(chatMsg.getTagId()));
		}

		this.refreshMsgList(contentMap);
	}

	private void refreshMsgList(Map<String, String> contentMap) {
		final ChatMainActivity chatActivity = ChatServiceActivity.getChatActivity();
		final ChatMainFragment chatFragment = ChatServiceActivity.getChatFragment();

		if (chatActivity != null) {
			// When both screens are open, each branch starts its own GetSSIInfoTask with the same
			// map.
			if (null != url2Data && !CommonUtils.isSame("9", url2Type)) {
				GetSSIInfoTask task = new GetSSIInfoTask(contentMap);
				Thread t = new Thread(task, "窗口一");
				t.start();
			} else {
				chatActivity.refreshMsgListFromServr(contentMap, tagList);
			}
		}

		if (chatFragment != null) {
			if (null != url2Data && !CommonUtils.isSame("9", url2Type)) {
				GetSSIInfoTask task = new GetSSIInfoTask(contentMap);
				Thread t = new Thread(task, "窗口一");
				t.start();
			} else {
				chatFragment.refreshMsgListFromServr(contentMap, tagList);
			}
		}
	}
}
