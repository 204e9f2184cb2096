/*
 * Static configuration: SDK version, MQTT host and port, the init endpoint, and FAQ and show page
 * URLs. Fields not marked final can be reassigned at runtime.
 */
package com.miraro.chatbot.utils;

public class Constants {

	/**
	 * sdk version;
	 */
	public static String SDK_VERSION = "1.1.1";

	public static final String MQTT_SERVER_IP = "203.0.113.10";
	public static int MQTT_SERVER_PORT1 = 1883;
	
	/**
	 * SendRequestTask posts its init data to this address.
	 */
	public static String SDK_INIT_URL_FORMAL = "https://chat-service.example/elva/api/init";
	
	public static final String[] IMAGE_EXTENSION = { "png", "jpg", "jpeg",
			"gif" };

	/**
	 * FAQ address;
	 */
	public static String FAQ_DISCONNECT_URL = "https://chat-service.example/elva/km/faq.aspx?id=";

	public static String FAQ_LIST_DISCONNECT_URL = "https://chat-service.example/elva/mFAQ/Naval.aspx";
	
	public static String GET_USI_STATE = "https://chat-service.example/elva/api/elvaapi";
	
	
	public static String SHOW_URL = "https://chat-service.example/elva/mFAQ/show.aspx";
}
