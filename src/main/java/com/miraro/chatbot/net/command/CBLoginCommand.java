/*
 * Handles the login exchange. A reply with re_type 2 redraws the conversation view, and a re_type
 * 1 reply runs the login handler. Depending on the local-data and welcome-text settings, the login
 * path also walks the "msgs" list. For each entry it echoes the question, fills the scratch fields
 * through the parse helpers, pushes them to the UI as a map and clears them. Afterwards the
 * evaluation view may be refreshed with the login timestamp, and every reply marks the client as
 * connected.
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
 * Implement the Login command
 */
public class CBLoginCommand extends AbstractMsgCommand {

	/**
	 * The fields from timeStamp to template hold scratch state for one message of the "msgs" list:
	 * the parse helpers fill them, setNetResponseData copies them into a map and clearData resets
	 * them.
	 */
	private Long timeStamp;

	private long chatTimestamp;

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

	private String isSimilarMatch = "";

	private String template;

	public CBLoginCommand(Map<String, Object> para) {
		super();
		this.param = para;
		this.commandName = "login";
	}

	@Override
	public void handleResponse(ResponseData params) {
		int type = 1;
		// A missing re_type defaults to 1 (login); values other than 1 and 2 skip both branches
		// but still mark the connection as up below.
		if (params.getInt("re_type") != null)
			type = params.getInt("re_type");

		ChatMainActivity chatActivity = ChatServiceActivity.getChatActivity();
		ChatMainFragment chatFragment = ChatServiceActivity.getChatFragment();

		// show conversation
		if (type == 2) {
			showConversation(chatActivity, chatFragment, params);

		} else if (type == 1) { // login
			// With true, handlResponse processes the login reply; its result is kept as
			// chatTimestamp for showClickConversation.
			long loginTimestamp = VipChatResponse.getInstance().handlResponse(params, true);
			chatTimestamp = loginTimestamp;
			// Without local data, server messages are shown on every login; with local data they
			// are shown only until isInitLocalData is set, which setNetResponseData does on the
			// first displayed reply. In both modes they are skipped when the local welcome text is
			// in use.
			if (!AIBotManager.isLocalGetData) {
				if (params.containsKey("msgs") && !ABMqttUtil.isUseLocalWelcomeText()) {
					disposeKcpMqttLoginData(params, chatActivity, chatFragment);
				}
			} else {
				if (params.containsKey("msgs") && !ABMqttUtil.isUseLocalWelcomeText()) {
					if (!AIBotManager.isInitLocalData) {
						disposeKcpMqttLoginData(params, chatActivity, chatFragment);
					}
				}
			}

			// clearData sets chatTimestamp to 0 after each displayed message, so it is restored
			// here before showClickConversation reads it.
			chatTimestamp = loginTimestamp;
			showClickConversation(chatActivity, chatFragment);
		}
		ElvaServiceController.getInstance().setIsNotConnected(false);
	}

	// kcpMqtt login data processing
	private void disposeKcpMqttLoginData(ResponseData params, ChatMainActivity chatActivity, ChatMainFragment chatFragment) {

		boolean isAnotherWelcomeText = ElvaServiceController.getInstance().getUserInfo().getIsAnotherWelcomeText();

		String msgs = params.getUtfString("msgs");
		// Unless another welcome text is configured, the raw "msgs" value is stored as the bot
		// message text before the list is parsed entry by entry.
		if (!isAnotherWelcomeText && msgs.length() > 0)
			ABMqttUtil.setMsgbot(msgs);

		List<ResponseData> msgArr = params.getJsonArray("msgs");
		for (int i = 0; i < msgArr.size(); i++) {

			ResponseData msgData = msgArr.get(i);
			if (null != msgData) {

				// The question is pushed as a client message before its answer; entries with an
				// empty or missing "msg" add only the question.
				parseResponseQuestion(chatActivity, chatFragment, msgData);

				if (msgData.containsKey("msg") && !msgData.getUtfString("msg").equals("")) {

					// All parsers must run before setNetResponseData, which reads the fields they
					// fill and then clears them.
					parseIsSimilarMatch(msgData);
					parseResponseAliceKM(msgData);
					parseResponseUrlAndTime(msgData);
					parseResponseUrl2(msgData);
					parseResponseAction(msgData, i);
					setNetResponseData(chatActivity, chatFragment);
				}
			}
		}

	}

	/**
	 * populate a set of information such as answer view the conversation interface.
	 * 
	 * @param chatActivity
	 *            ChatMainActivity.
	 * @param chatFragment
	 *            ChatMainFragment.
	 * @param params
	 *            ResponseData.
	 */
	private void showConversation(ChatMainActivity chatActivity, ChatMainFragment chatFragment, ResponseData params) {

		VipChatResponse.getInstance().handlResponse(params, false);
		if (null != chatActivity) {
			chatActivity.showConversation();
		}
		if (null != chatFragment) {
			chatFragment.showConversation();
		}
	}

	private void parseResponseQuestion(ChatMainActivity chatActivity, ChatMainFragment chatFragment, ResponseData msgData) {

		if (msgData.containsKey("question") && !msgData.getUtfString("question").equals("")) {

			String content = msgData.getUtfString("question");

			Map<String, String> contentMap = new HashMap<String, String>();

			// return from the client.
			contentMap.put("msg", content);

			if (msgData.containsKey("imgFlag")) {
				// Any imgFlag key, whatever its value, marks the echoed question as an image.
				contentMap.put("imgFlag", "1");
			}

			if (null != chatActivity) {
				chatActivity.refreshMsgListFromClient(contentMap);
			}
			if (null != chatFragment) {
				chatFragment.refreshMsgListFromClient(contentMap);
			}
		}
	}

	private void parseIsSimilarMatch(ResponseData params) {

		// Only set when the key is present; clearData leaves this field as it is.
		if (params.containsKey("isSimilarMatch")) {
			isSimilarMatch = params.getUtfString("isSimilarMatch");
		}
	}

	/**
	 * parseResponseAliceKM.
	 * 
	 * @param msgData
	 *            ResponseData.
	 */
	private void parseResponseAliceKM(ResponseData msgData) {
		// alicekm resolve data.
		if (msgData.containsKey("alicekm")) {

			// Maps the faq rating to a display status: isLike "1" gives "2", "2" gives "3", and
			// any other or missing value gives "1". A non-faq type gives "0". Without alicekm or
			// its type, commentStatus keeps its value, which is "0" after clearData.
			ResponseData commentData = msgData.getJsonObject("alicekm");
			if (commentData.containsKey("type")) {
				if (commentData.getUtfString("type").equals("faq")) {
					if (commentData.containsKey("isLike")) {
						String isLike = commentData.getUtfString("isLike");
						switch (isLike) {
						case "1":
							commentStatus = "2";
							break;
						case "2":
							commentStatus = "3";
							break;
						default:
							commentStatus = "1";
							break;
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

	private void parseResponseUrlAndTime(ResponseData msgData) {
		content = msgData.getUtfString("msg"); // reply info.
		timeStamp = msgData.getLong("timeMillis");
		// A message without timeMillis is stamped with the current time, so the map always gets a
		// numeric timestamp.
		if (timeStamp == null) {
			timeStamp = System.currentTimeMillis();
		}

		// URL normal processing
		ResponseData urlData = msgData.getJsonObject("url");
		// The url fields and template are set only when present; otherwise they stay as clearData
		// left them, as empty strings, or as null before the first clear.
		if (null != urlData) {
			urlTitle = urlData.getUtfString("title");
			urlContent = urlData.getUtfString("content");
		}

		if (msgData.containsKey("template")) {
			template = msgData.getUtfString("template");
		}
	}

	// URL2 processing append
	private void parseResponseUrl2(ResponseData msgData) {

		ResponseData url2Data = msgData.getJsonObject("url2");
		if (null != url2Data) {
			url2Title = url2Data.getUtfString("title");
			url2Content = url2Data.getUtfString("content");
			url2Type = url2Data.getUtfString("type");
			url2Id = url2Data.getUtfString("id");
		}
	}

	private void parseResponseAction(ResponseData msgData, int i) {

		StringBuilder actionStrBuilder = new StringBuilder();
		StringBuilder replyStrBuilder = new StringBuilder();
		// Each action and each reply is followed by "|": actions a and b with replies x and y give
		// "a|b|" and "x|y|". Null entries are skipped, and a missing list gives empty strings.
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

	private void setNetResponseData(ChatMainActivity chatActivity, ChatMainFragment chatFragment) {

		// Once set, this stops handleResponse from replaying server messages on later logins when
		// local data is in use.
		AIBotManager.isInitLocalData = true;

		Map<String, String> contentMap = new HashMap<String, String>();

		contentMap.put("timeStamp", Long.toString(timeStamp));

		contentMap.put("msg", content); // reply info(string).
		contentMap.put("commentStatus", commentStatus); // like can send flag.

		contentMap.put("template", template);
		contentMap.put("urlTitle", urlTitle); // #Url title.
		contentMap.put("urlContent", urlContent); // #Url content.

		contentMap.put("url2Title", url2Title); // #Url2 title.
		contentMap.put("url2Content", url2Content); // #Url2 content.
		contentMap.put("url2Type", url2Type); // #Url2 type.
		contentMap.put("url2Id", url2Id); // #Url2 id.

		contentMap.put("actionStr", actionStr);
		contentMap.put("replyStr", replyStr);
		contentMap.put("isSimilarMatch", isSimilarMatch);

		if (null != chatActivity) {
			chatActivity.refreshMsgListFromServr(contentMap, null);
		}
		if (null != chatFragment) {
			chatFragment.refreshMsgListFromServr(contentMap, null);
		}

		clearData();

	}

	private void clearData() {

		timeStamp = 0L;
		chatTimestamp = 0;
		commentStatus = "0";
		urlTitle = "";
		urlContent = "";
		content = "";
		url2Title = "";
		url2Content = "";
		url2Type = "";
		url2Id = "";
		actionStr = "";
		replyStr = "";
		template = "";
	}

	// Received information that indicates need to display conversation interface.
	private void showClickConversation(ChatMainActivity chatActivity, ChatMainFragment chatFragment) {
		// Only when evaluation is flagged: the login timestamp is stored as the GM chat timestamp,
		// and goShowVip is set on both views before either refresh runs.
		if (ElvaServiceController.getInstance().isEvaluationFlag()) {
			ElvaData.getInstance().setGMChatTimeStamp(Long.toString(chatTimestamp));
			if (null != chatActivity) {
				chatActivity.goShowVip = true;
			}
			if (null != chatFragment) {
				chatFragment.goShowVip = true;
			}

			if (null != chatActivity) {
				chatActivity.runRefreshConversationView();
			}
			if (null != chatFragment) {
				chatFragment.runRefreshConversationView();
			}
		}
	}
}
