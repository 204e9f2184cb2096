package com.miraro.chatbot.net.command;

import com.miraro.chatbot.ChatMainActivity;
import com.miraro.chatbot.controller.ElvaServiceController;
import com.miraro.chatbot.core.mqtt.NetMQTT;
import com.miraro.chatbot.core.mqtt.ResponseData;
import com.miraro.chatbot.data.ElvaData;
import com.miraro.chatbot.model.EvaluationInfo;
import com.miraro.chatbot.op.ChatMainFragment;
import com.miraro.chatbot.utils.ABImageUtil;
import com.miraro.chatbot.utils.CommonUtils;
import com.miraro.chatbot.view.ChatServiceActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the agent ("VIP") conversation part of a login reply and splits agent messages into text
 * and image bubbles.
 *
 * The login reply carries it in "chat_private" (a JSON object, or its text):
 * "evaluation": {tip, disLike, like, newCov, detailStar, star, details: [{id, msg}]} - the rating
 * texts; "msgs": [{msg, time, nickname, direct (0 the user's own, 1 the agent's; default 1),
 * imgFlag}] - the conversation history, oldest first.
 */
public class VipChatResponse {

	private static final Pattern URL_PATTERN = Pattern.compile("https?://\\S+");

	private VipChatResponse() {
	}

	private static class LazyHolder {
		private static final VipChatResponse instance = new VipChatResponse();
	}

	public static VipChatResponse getInstance() {
		return LazyHolder.instance;
	}

	/**
	 * Stores the rating texts and fills the conversation list with the history of "chat_private".
	 * On the bot login (isLogin true) agent messages newer than the read mark become the unread
	 * count. Returns the time of the last history message, 0 when there is none.
	 */
	public long handlResponse(ResponseData params, boolean isLogin) {
		if (params == null || !params.containsKey("chat_private")) {
			return 0;
		}
		long chatTimestamp = 0;
		try {
			JSONObject chatPrivate = new JSONObject(params.getUtfString("chat_private"));
			parseEvaluation(chatPrivate.optJSONObject("evaluation"));
			JSONArray msgs = chatPrivate.optJSONArray("msgs");
			if (msgs != null) {
				chatTimestamp = showHistory(msgs, isLogin);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return chatTimestamp;
	}

	private void parseEvaluation(JSONObject evaluation) {
		if (evaluation == null) {
			return;
		}
		EvaluationInfo info = new EvaluationInfo(evaluation.optString("tip"), evaluation.optString("disLike"),
				evaluation.optString("like"), evaluation.optString("newCov"), evaluation.optInt("detailStar"));
		JSONArray details = evaluation.optJSONArray("details");
		if (details != null) {
			for (int i = 0; i < details.length(); i++) {
				JSONObject detail = details.optJSONObject(i);
				if (detail != null) {
					info.addDetail(detail.optInt("id"), detail.optString("msg"));
				}
			}
		}
		ElvaServiceController.getInstance().setEvaluationInfo(info);
		ElvaServiceController.getInstance().evaluateStar = evaluation.optInt("star");
		NetMQTT.isReceiveEvaluationInfo = true;
	}

	/**
	 * The history replaces the conversation list of the open chat screen.
	 */
	private long showHistory(JSONArray msgs, boolean isLogin) {
		ChatMainActivity chatActivity = ChatServiceActivity.getChatActivity();
		ChatMainFragment chatFragment = ChatServiceActivity.getChatFragment();
		if (chatActivity != null) {
			chatActivity.clearConversationDataList();
		}
		if (chatFragment != null) {
			chatFragment.clearConversationDataList();
		}

		long readTimestamp = ElvaData.getInstance().getGMChatTimestamp();
		long lastTimestamp = 0;
		int unread = 0;
		for (int i = 0; i < msgs.length(); i++) {
			JSONObject item = msgs.optJSONObject(i);
			if (item == null || CommonUtils.isEmpty(item.optString("msg"))) {
				continue;
			}
			long time = item.optLong("time");
			lastTimestamp = time;
			if (item.optInt("direct", 1) == 0) {
				Map<String, String> map = new HashMap<String, String>();
				map.put("msg", item.optString("msg"));
				map.put("timeStamp", String.valueOf(time));
				if (item.has("imgFlag")) {
					map.put("imgFlag", item.optString("imgFlag"));
				}
				if (chatActivity != null) {
					chatActivity.refreshConversationListFromClient(0, map);
				}
				if (chatFragment != null) {
					chatFragment.refreshConversationListFromClient(0, map);
				}
			} else {
				if (time > readTimestamp) {
					unread++;
				}
				for (Map<String, String> map : getVipChatImageList(item.optString("msg"), time)) {
					if (item.has("nickname")) {
						map.put("nickname", item.optString("nickname"));
						map.put("GMName", item.optString("nickname"));
					}
					if (chatActivity != null) {
						chatActivity.refreshConversationListFromServr(map);
					}
					if (chatFragment != null) {
						chatFragment.refreshConversationListFromServr(map);
					}
				}
			}
		}

		if (isLogin && unread > 0) {
			ElvaServiceController.getInstance().setUnReadMsgAmount(unread);
			if (chatActivity != null) {
				chatActivity.refreshConversationFlag(3);
			}
			if (chatFragment != null) {
				chatFragment.refreshConversationFlag(3);
			}
		}
		return lastTimestamp;
	}

	/**
	 * Splits one agent message into bubbles: each image URL in it becomes its own bubble with
	 * imgFlag "1", the text around them stays text. Every bubble gets "msg" and "timeStamp" (time).
	 */
	public static List<Map<String, String>> getVipChatImageList(String msg, long time) {
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		if (msg == null) {
			return list;
		}
		String timeStamp = String.valueOf(time);
		int start = 0;
		Matcher matcher = URL_PATTERN.matcher(msg);
		while (matcher.find()) {
			String url = matcher.group();
			if (ABImageUtil.isImage(url)) {
				addBubble(list, msg.substring(start, matcher.start()), timeStamp, false);
				addBubble(list, url, timeStamp, true);
				start = matcher.end();
			}
		}
		addBubble(list, msg.substring(start), timeStamp, false);
		return list;
	}

	private static void addBubble(List<Map<String, String>> list, String text, String timeStamp, boolean isImage) {
		text = text.trim();
		if (text.length() == 0) {
			return;
		}
		Map<String, String> map = new HashMap<String, String>();
		map.put("msg", text);
		map.put("timeStamp", timeStamp);
		if (isImage) {
			map.put("imgFlag", "1");
		}
		list.add(map);
	}
}
