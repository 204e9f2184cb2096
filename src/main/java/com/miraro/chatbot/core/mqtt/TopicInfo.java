/*
 * Builds MQTT topic strings from a shared static prefix, an app id and a user id; for example,
 * prefix "topic", appid "A1" and uid "u9" give "topic/A1/u9" to publish on and
 * "elva/topic/A1/u9/#" to subscribe to.
 */
package com.miraro.chatbot.core.mqtt;

public class TopicInfo {

	/**
	 * Static, so setTopic changes the prefix for every instance, including ones that already
	 * exist.
	 */
	private static String topic = "topic";
	private String gameUid;
	private String appid;

	/**
	 * 设置主题前缀
	 */
	public static void setTopic(String topic) {
		TopicInfo.topic = topic;
	}

	public TopicInfo(String gameUid, String appid) {
		super();
		this.appid = appid;
		this.gameUid = gameUid;
	}

	public String getAppid() {
		return appid;
	}

	public void setAppid(String appid) {
		this.appid = appid;
	}

	public String getClientNormalTopic() {
		return topic + "/" + appid + "/" + gameUid;
	}

	// 订阅此主题下的所有子主题，接收服务端发的消息
	public String getClientSubTopic() {
		return "elva/" + getClientNormalTopic() + "/#";
	}

	public String getClientSubPushSdkMessageTopic() {
		return "elva/" + getClientNormalTopic() + "/pushSdkMessage";
	}
}
