/*
 * Runs the start path under Robolectric against the stub backend: the launcher stores the app keys
 * in the controller and starts the chat screen, and the test then opens that screen, checks the
 * login command and the welcome text, and leaves with back, which must send logout.
 */
package com.daltelio.qidong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.miraro.chatbot.ChatMainActivity;
import com.miraro.chatbot.controller.ElvaServiceController;
import com.miraro.chatbot.model.ManufacturerInfo;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

/**
 * The launcher hands its keys to the SDK and opens the chat, which logs in and shows the
 * bot's welcome.
 */
@RunWith(RobolectricTestRunner.class)
public class BeginActivityTest {

	@Test
	public void startOpensTheChatWithTheBotsWelcome() throws Exception {
		StubServer stub = Launch.stub();
		// Blank keys first, so the asserts below prove that the launcher set them rather than an
		// earlier test.
		ElvaServiceController.getInstance().setManufacturerInfo(new ManufacturerInfo());
		BeginActivity begin = Launch.begin();

		ManufacturerInfo keys = ElvaServiceController.getInstance().getManufacturerInfo();
		assertEquals("YOUR_APP_ID", keys.getAppId());
		assertEquals("YOUR_APP_KEY", keys.getAppKey());
		assertEquals("support.example", keys.getDomain());
		Intent intent = Launch.nextStarted();
		assertEquals(0, intent.getIntExtra("showType", -1));
		assertEquals("0", intent.getStringExtra("showConversationFlag"));
		assertTrue(begin.isFinishing());

		ChatMainActivity chat = Launch.open(ChatMainActivity.class, intent);
		// The login command carries the app id as gameId; the test waits up to ten seconds for it.
		JSONObject login = stub.awaitCommand("login", 10000).json();
		assertEquals("YOUR_APP_ID", login.getString("gameId"));
		assertEquals(1, login.getInt("type"));
		Launch.waitFor("the bot's welcome", 10000,
				() -> Launch.texts(chat).stream().anyMatch(text -> text.contains("I am the help robot")));

		// Back on the chat screen leaves the conversation, so the stub must receive a logout.
		chat.onBackPressed();
		assertNotNull(stub.awaitCommand("logout", 10000));
	}
}
