package com.miraro.chatbot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.daltelio.qidong.Launch;
import com.miraro.chatbot.core.mqtt.NetMQTT;

import java.lang.reflect.Field;
import java.util.List;

import org.fusesource.mqtt.client.Listener;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

/**
 * Chatting with the bot on the chat screen the launcher opens.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatBotTest {
	private static final String ANSWER = "Tap Forgot password on the login screen and follow the link we send to your email address.";

	private ChatScreen s;

	@After
	public void leave() {
		s.leave();
	}

	/**
	 * By default (CDN files) the local bot answers first: a question it does not know goes to
	 * the server as a wildcard, whose FAQ answer shows with its link and actions; an action tapped
	 * goes the same way.
	 */
	@Test
	public void typedQuestionIsAnsweredWithLinkAndActions() throws Exception {
		s = ChatScreen.open(true);
		s.send("How do I reset my password?");

		JSONObject sent = s.command("alice.message.chat").json();
		assertEquals("How do I reset my password?", sent.getString("msg"));
		assertEquals("wildcard", sent.getString("answer_type"));
		s.waitForText(ANSWER);
		List<String> texts = s.texts();
		assertEquals("the user's row, then the bot's", "anonymous", texts.get(texts.indexOf(ANSWER) - 3));
		assertTrue("link", texts.contains("How do I reset my password?"));
		assertEquals("", ((EditText) s.view("ab__input_edit")).getText().toString());

		Launch.tap(s.find("How do I link my account to an email address?"));
		assertEquals("How do I link my account to an email address?", s.command("alice.message.chat").json().getString("msg"));
		s.waitForText("Open Settings, Account, then Link email, and confirm the code we send you.");
	}

	/**
	 * Reopened after a leave, the chat works although the closed connection reports its
	 * disconnect late (a slow close of the old socket).
	 */
	@Test
	public void reopenedChatIgnoresTheClosedConnectionsEvents() throws Exception {
		s = ChatScreen.open(true);
		Listener closed = (Listener) field(field(NetMQTT.getInstance(), "connection"), "listener");
		s.leave();
		s = ChatScreen.open(true);
		closed.onDisconnected();
		s.send("How do I reset my password?");
		s.command("alice.message.chat");
		s.waitForText(ANSWER);
	}

	/**
	 * Without CDN files the server answers directly: its welcome's actions send their reply
	 * text. Blank input is not sent, and a question with no FAQ gets the "not found" answer.
	 */
	@Test
	public void serverBotAnswersActionsAndRefusesBlankInput() throws Exception {
		s = ChatScreen.open(false);
		Launch.tap(s.find("Password"));
		JSONObject sent = s.command("alice.message.chat").json();
		assertEquals("How do I reset my password?", sent.getString("msg"));
		assertFalse(sent.has("answer_type"));
		s.waitForText(ANSWER);

		int rows = s.rows();
		s.send("   ");
		Launch.idle(500);
		assertEquals(rows, s.rows());
		assertEquals("", ((EditText) s.view("ab__input_edit")).getText().toString());
		s.send("zzz");
		StubServer.Command next = s.command("alice.message.chat");
		assertEquals("blank input is not sent", "zzz", next.json().getString("msg"));
		s.waitForText("Sorry, I have no answer to \"zzz\" yet. Tap Contact us to talk to an agent.");
	}

	private static Object field(Object owner, String name) throws ReflectiveOperationException {
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}
}
