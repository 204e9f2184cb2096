package com.miraro.chatbot.net;

import com.miraro.chatbot.core.mqtt.ResponseData;

import java.util.Map;

/**
 * Base of every MQTT command: the payload map is published to the topic
 * "&lt;client topic&gt;/commandName"; the reply to that command name is handed to handleResponse.
 */
public abstract class AbstractMsgCommand {

	/** Payload of the command, sent as one JSON object. */
	protected Map<String, Object> param;

	/** Command name, the last segment of the publish topic and the key of the pending-send list. */
	protected String commandName;

	public String getCommandName() {
		return commandName;
	}

	public Map<String, Object> getParam() {
		return param;
	}

	/**
	 * Handles the server reply to this command.
	 */
	public abstract void handleResponse(ResponseData params);
}
