package com.miraro.chatbot.core.http;

import android.text.TextUtils;

import com.miraro.chatbot.ChatMainActivity;
import com.miraro.chatbot.controller.ElvaServiceController;
import com.miraro.chatbot.core.mqtt.NetMQTT;
import com.miraro.chatbot.data.ElvaData;
import com.miraro.chatbot.model.ChatMsg;
import com.miraro.chatbot.model.UserInfo;
import com.miraro.chatbot.op.ChatMainFragment;
import com.miraro.chatbot.utils.CommonUtils;
import com.miraro.chatbot.utils.Constants;
import com.miraro.chatbot.utils.HttpURLData;
import com.miraro.chatbot.view.ChatServiceActivity;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONObject;

/**
 * A bot answer with a self-service form (url2, type other than "9") needs the player's own form
 * link: POST https://apiDomain/elva/api/ssiinfo (JSON: appId, formId, type, playerId, playerName,
 * serverId, language, platform, sdkVersion, sdkVersionDetail, deviceId) answers {flag, url, title}.
 * The link replaces url2Content (and title url2Title); then the answer is shown. Without an answer
 * the form is shown as it came.
 */
public class GetSSIInfoTask implements Runnable {

	private Map<String, String> contentMap;

	public GetSSIInfoTask(Map<String, String> contentMap) {
		this.contentMap = contentMap;
	}

	@Override
	public void run() {
		try {
			String responseStr = getSSIInfo();
			if (!TextUtils.isEmpty(responseStr)) {
				JSONObject resultObj = new JSONObject(responseStr);
				String url = resultObj.optString("url");
				if (resultObj.optBoolean("flag") && !CommonUtils.isEmpty(url)) {
					contentMap.put("url2Content", url);
					String title = resultObj.optString("title");
					if (!CommonUtils.isEmpty(title)) {
						contentMap.put("url2Title", title);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		refreshMsgList();
	}

	private String getSSIInfo() throws Exception {
		String apiDomain = NetMQTT.getApiDomain();
		if (CommonUtils.isEmpty(apiDomain)) {
			apiDomain = "garrimex.net";
		}
		UserInfo userInfo = ElvaServiceController.getInstance().getUserInfo();
		String uid = userInfo.getUserId();
		if (CommonUtils.isEmpty(uid)) {
			uid = ElvaServiceController.getInstance().getDeviceInfo().getDeviceId();
		}
		JSONObject json = new JSONObject();
		json.put("appId", ElvaServiceController.getInstance().getManufacturerInfo().getAppId());
		json.put("formId", contentMap.get("url2Id"));
		json.put("type", contentMap.get("url2Type"));
		json.put("playerId", uid);
		json.put("playerName", userInfo.getUserName());
		json.put("serverId", userInfo.getServerId());
		json.put("language", ElvaData.getInstance().getUserLanguage());
		json.put("platform", Constants.SDK_PLATFORM);
		json.put("sdkVersion", Constants.SDK_VERSION);
		json.put("sdkVersionDetail", Constants.SDK_VERSION_DETAIL);
		json.put("deviceId", ElvaServiceController.getInstance().getDeviceInfo().getDeviceId());

		HttpURLData httpURLData = new HttpURLData("https://" + apiDomain + "/elva/api/ssiinfo");
		httpURLData.sendPostHttpRequestJson(json);
		return httpURLData.getResponseData();
	}

	/**
	 * Shows the answer like a direct reply; the tag the map carries goes along for the network
	 * check and the logout tags.
	 */
	private void refreshMsgList() {
		ArrayList<ChatMsg> tagList = new ArrayList<ChatMsg>();
		String tagName = contentMap.get("tagName");
		if (!CommonUtils.isEmpty(tagName)) {
			ChatMsg chatMsg = new ChatMsg();
			chatMsg.setTagName(tagName);
			chatMsg.setTagId(Integer.parseInt(contentMap.get("tagId")));
			tagList.add(chatMsg);
		}
		ChatMainActivity chatActivity = ChatServiceActivity.getChatActivity();
		ChatMainFragment chatFragment = ChatServiceActivity.getChatFragment();
		if (chatActivity != null) {
			chatActivity.refreshMsgListFromServr(contentMap, tagList);
		}
		if (chatFragment != null) {
			chatFragment.refreshMsgListFromServr(contentMap, tagList);
		}
	}
}
