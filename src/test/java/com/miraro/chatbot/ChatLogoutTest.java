package com.miraro.chatbot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.daltelio.qidong.Launch;
import com.miraro.chatbot.controller.ElvaServiceController;
import com.miraro.chatbot.utils.ABLogoutCommentTypeUtil;

import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubserver.StubServer;

/**
 * Leaving the chat publishes logout (Back: the bot logout with the comment code, tags and
 * game info; the screen's end: type 2) and the client disconnects once it is out.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatLogoutTest {
	private StubServer stub;

	@Before
	public void setUp() {
		stub = Launch.stub();
		stub.useCdnFiles(false);
		// as the destroy of a chat screen that an earlier test only finished would have done
		ABLogoutCommentTypeUtil.logoutCommentType_star = "0";
		ABLogoutCommentTypeUtil.logoutCommentType_url_click = "0";
		ABLogoutCommentTypeUtil.logoutCommentType_url_submit = "0";
		AtomicBoolean inited = new AtomicBoolean();
		ElvaServiceController.getInstance().setOnInitializedCallback(() -> inited.set(true));
		Launch.begin();
		// this test's init reply names no bot files, so the chat's bot is the server's
		Launch.waitFor("the init reply", 10000, inited::get);
		ElvaServiceController.getInstance().setOnInitializedCallback(null);
	}

	@Test
	public void backSendsTheBotLogoutAndDisconnects() throws Exception {
		ChatMainActivity chat = Launch.follow(ChatMainActivity.class);
		Launch.waitFor("the bot's welcome", 10000,
				() -> Launch.texts(chat).stream().anyMatch(text -> text.contains("I am the help robot")));
		ChatScreen.send(chat, "My recharge has not arrived");
		Launch.waitFor("the bot's answer", 10000,
				() -> Launch.texts(chat).stream().anyMatch(text -> text.startsWith("Recharges reach your account")));

		chat.onBackPressed();
		JSONObject logout = stub.awaitCommand("logout", 10000).json();
		assertEquals(1, logout.getInt("type"));
		assertEquals("5", logout.getString("feedback"));
		assertEquals("{\"name\":\"recharge\",\"id\":3}", logout.getJSONArray("tags").getJSONObject(0).toString());
		assertEquals("android", logout.getJSONObject("gameinfo").getString("platform"));
		assertNotNull(stub.awaitDisconnect(10000));
		assertTrue(chat.isFinishing());
	}

	@Test
	public void closingTheScreenSendsLogoutType2AndDisconnects() throws Exception {
		ActivityController<ChatMainActivity> chat = Robolectric.buildActivity(ChatMainActivity.class, Launch.nextStarted()).setup();
		Launch.waitFor("the bot's welcome", 10000,
				() -> Launch.texts(chat.get()).stream().anyMatch(text -> text.contains("I am the help robot")));

		chat.pause().stop().destroy();
		JSONObject logout = stub.awaitCommand("logout", 10000).json();
		assertEquals(2, logout.getInt("type"));
		assertEquals("", logout.getString("feedback"));
		assertFalse(logout.has("gameinfo"));
		assertNotNull(stub.awaitDisconnect(10000));
	}
}
