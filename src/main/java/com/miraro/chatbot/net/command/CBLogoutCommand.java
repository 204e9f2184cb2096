/*
 * Builds the "logout" request with feedback, type, session messages and, when non-empty, tags;
 * type 1 also adds game info with the platform and user language. The local log buffer is cleared
 * as soon as the command is built. The reply sets the MQTT status to 6 and logs out the MQTT
 * connection.
 */
package com.miraro.chatbot.net.command;

import com.miraro.chatbot.core.mqtt.NetMQTT;
import com.miraro.chatbot.core.mqtt.ResponseData;
import com.miraro.chatbot.data.ElvaData;
import com.miraro.chatbot.net.AbstractMsgCommand;
import com.miraro.chatbot.utils.Log;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Statement of the Logout command.
 */
public final class CBLogoutCommand extends AbstractMsgCommand {
	public CBLogoutCommand(int type, String txt, JSONArray chat_logs, JSONArray tags) {
		super();
		param = new HashMap<>();
		param.put("feedback", txt);
		param.put("type", type);
		param.put("session_msgs", chat_logs);
		if (type == 1) {
			param.put("gameinfo", getGameinfoData());
		}
        if (tags != null && tags.length() >0) {
	        param.put("tags", tags);
        }
		commandName = "logout";
		Log.clearLog();
	}

	@Override
	public void handleResponse(ResponseData data) {
		NetMQTT.mqttTypeStatus = 6;
		Log.o().out1("Elva CBLogoutCommand handleResponse mqttTypeStatus:" + NetMQTT.mqttTypeStatus);
		NetMQTT.getInstance().logout();
	}

	private JSONObject getGameinfoData() {

		JSONObject json = new JSONObject();
		try {
			json.put("platform", "android");
			json.put("language", ElvaData.getInstance().getUserLanguage());

		} catch (Exception e) {
			// A failed put is printed, and the possibly partial object is still returned.
			e.printStackTrace();
		}

		return json;

	}
}
