/*
 * Holds fixed settings for the chatbot SDK: the MQTT server and port, the SDK version, web service
 * endpoints, and accepted image extensions.
 */
package com.miraro.chatbot.utils;

public class Constants {


	public final static String MQTT_SERVER_IP = "203.0.113.10";
	/**
	 * Not final, unlike the server address, so other code may reassign the port at runtime.
	 */
	public static int MQTT_SERVER_PORT1 = 1883;

	public static String SDK_VERSION = "1.1.2";

	//SDK_INIT_URL
	public static String SDK_INIT_URL_FORMAL = "http://support.example/elva/api/init";


	/**
	 * Ends with "id=", so a FAQ identifier is meant to be appended directly.
	 */
	public static String FAQ_DISCONNECT_URL="http://support.example/elva/km/faq.aspx?id=";
	public static String FAQ_LIST_DISCONNECT_URL="http://support.example/elva/mFAQ/Naval.aspx";
	// 用户状态接口地址
	public static String GET_USI_STATE = "http://support.example/elva/api/elvaapi";
	public static String SHOW_URL = "http://support.example/elva/mFAQ/show.aspx";
	/**
	 * Extensions are lowercase and have no leading dot.
	 */
	public final static String[] IMAGE_EXTENSION = new String[]{"png", "jpg",
			"jpeg", "gif"};
}
