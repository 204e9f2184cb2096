/*
 * Opens the FAQ list as user u26, then reads one article and marks it helpful. Each step is
 * checked against the stub's requests: a list report, a detail report and a point request with
 * form parameters.
 */
package com.miraro.chatbot.utils;

import static org.junit.Assert.assertEquals;

import com.daltelio.qidong.Launch;
import com.miraro.chatbot.ChatScreen;
import com.miraro.chatbot.FAQActivity;
import com.miraro.chatbot.WebViewActivity;
import com.miraro.chatbot.sdk.ELvaChatServiceSdk;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

/**
 * The FAQ list, an article read and its mark go to sdktrack/list, sdktrack/detail and point.
 */
@RunWith(RobolectricTestRunner.class)
public class SendLogUtilTest {

	@Test
	public void listDetailAndMarkArePosted() throws Exception {
		// True here, where ABPopWindowUtilTest passes false.
		StubServer stub = ChatScreen.startWithFaqs(true);
		ELvaChatServiceSdk.showFAQList("Ann", "u26", null);
		FAQActivity faq = Launch.follow(FAQActivity.class);
		Launch.idle(200);
		JSONObject list = new JSONObject(stub.awaitRequest("/elva/api/sdktrack/list", 10000).body);
		assertEquals(1, list.getInt("type"));
		// playerId is the user id passed to showFAQList, not the device id.
		assertEquals("u26", list.getString("playerId"));
		assertEquals("en", list.getString("language"));
		Launch.tap(faq, "Gameplay");
		Launch.tap(faq, "How do I report a player?");
		WebViewActivity web = Launch.follow(WebViewActivity.class);
		Launch.idle(200);
		JSONObject detail = new JSONObject(stub.awaitRequest("/elva/api/sdktrack/detail", 10000).body);
		assertEquals(303, detail.getInt("Id"));
		// A read from the FAQ screen reports source 2, while the chat pop-up reports 1.
		assertEquals(2, detail.getInt("source"));
		Launch.tap(web, "Yes");
		StubServer.Request point = stub.awaitRequest("/elva/api/point", 10000);
		assertEquals("303", point.param("id"));
		// A "Yes" mark is sent as type1 4 and type2 5, with the article id as a string.
		assertEquals("4", point.param("type1"));
		assertEquals("5", point.param("type2"));
		assertEquals("u26", point.param("user_id"));
		// the device fields come from the init request's gameInfo
		assertEquals("robolectric", point.param("device_model"));
	}
}
