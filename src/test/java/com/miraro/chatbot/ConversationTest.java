package com.miraro.chatbot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;

import com.daltelio.qidong.Launch;
import com.miraro.chatbot.model.ChatMsg;

import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The conversation with an agent, its delivery marks and the agent's pushes.
 */
@RunWith(RobolectricTestRunner.class)
public class ConversationTest {
	private ChatScreen s;

	@After
	public void leave() {
		s.leave();
	}

	/**
	 * The conversation button switches to the agent; a message goes as chat.private, the ack
	 * marks it delivered (its failure timer does nothing then), and the agent's answer follows. Agent pushes while the bot shows raise
	 * the red dot; opening the conversation shows them and clears it.
	 */
	@Test
	public void messagesGoToTheAgentAndPushesRaiseTheUnreadMark() throws Exception {
		s = ChatScreen.open(true);
		s.openConversation();
		assertTrue("upload button", s.view("ab__open_albumParent").isShown());
		s.send("hello agent");
		JSONObject sent = s.command("chat.private").json();
		assertEquals("hello agent", sent.getString("msg"));
		assertEquals("0", sent.getString("imgFlag"));
		s.waitForText("Thank you for your message \"hello agent\". I am looking into it.");
		message("hello agent").getGantanhaoTimerTask().run();
		assertMark(rowOf("hello agent"), false, false);

		s.chat.onBackPressed();
		Launch.waitFor("the bot view", 10000, () -> s.texts().contains("Hello, I am the help robot. How can I help you?"));
		View dot = s.view("iv_reddot_alert");
		assertFalse(dot.isShown());
		long time = System.currentTimeMillis();
		s.stub.push(s.uid(), "pushChat", "{\"msg\":\"Are you still there?\",\"nickname\":\"Agent Mia\",\"time\":" + time + "}");
		s.stub.push(s.uid(), "pushFormChat", "{\"msg\":\"Form sent: order 42\",\"time\":\"" + (time + 1) + "\"}");
		Launch.waitFor("the red dot", 10000, () -> dot.isShown());
		assertFalse(s.texts().contains("Are you still there?"));

		Launch.tap(s.view("ab__btn_conversation"));
		s.waitForText("Are you still there?");
		s.waitForText("Form sent: order 42");
		assertFalse(dot.isShown());
	}

	/**
	 * A message without an ack shows the spinner after 2 s and the failure mark when its timer
	 * (120 s) runs out; tapping the mark resends it under a new time stamp, and the ack marks it
	 * delivered. The timer of a delivered message changes nothing. Offline, a message is marked
	 * failed at once and not sent.
	 */
	@Test
	public void unackedMessageIsMarkedFailedAndResentOnTap() throws Exception {
		s = ChatScreen.open(true);
		s.openConversation();
		s.stub.dropNext("chat.private", 1);
		s.send("anyone?");
		String first = s.command("chat.private").json().getString("timeStamp");
		Launch.waitFor("the spinner", 10000, () -> Launch.view(rowOf("anyone?"), "pb_loading_content").getVisibility() == View.VISIBLE);
		message("anyone?").getGantanhaoTimerTask().run();
		Launch.idle(100);
		assertMark(rowOf("anyone?"), false, true);

		Launch.tap(Launch.view(rowOf("anyone?"), "iv_gantanhao_content"));
		JSONObject resent = s.command("chat.private").json();
		assertEquals("anyone?", resent.getString("msg"));
		assertNotEquals(first, resent.getString("timeStamp"));
		s.waitForText("Thank you for your message \"anyone?\". I am looking into it.");
		assertEquals("the failed row is replaced", 1, Collections.frequency(s.texts(), "anyone?"));
		message("anyone?").getGantanhaoTimerTask().run();
		Launch.idle(100);
		assertMark(rowOf("anyone?"), false, false);

		ConnectivityManager cm = (ConnectivityManager) s.chat.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		try {
			s.send("offline");
			Launch.idle(300);
			assertMark(rowOf("offline"), false, true);
		} finally {
			shadowOf(cm).setActiveNetworkInfo(network);
		}
		assertEquals(2, Launch.count(s.stub, "chat.private"));
	}

	/**
	 * pushWithdraw removes the agent message whose time stamp it names, and the red dot goes when
	 * nothing unread is left; a key that names no message removes nothing.
	 */
	@Test
	public void withdrawRemovesTheMessageAndItsUnreadMark() throws Exception {
		s = ChatScreen.open(true);
		s.openConversation();
		s.chat.onBackPressed();
		View dot = s.view("iv_reddot_alert");
		long time = System.currentTimeMillis();
		s.stub.push(s.uid(), "pushChat", "{\"msg\":\"Sent by mistake\",\"nickname\":\"Agent Mia\",\"time\":" + time + "}");
		Launch.waitFor("the red dot", 10000, () -> dot.isShown());
		int size = s.chat.getConversationDataList().size();

		s.stub.push(s.uid(), "pushWithdraw", "{\"withdrawkey\":\"12345\"}");
		Launch.idle(500);
		assertEquals(size, s.chat.getConversationDataList().size());
		s.stub.push(s.uid(), "pushWithdraw", "{\"withdrawkey\":\"" + time + "\"}");
		Launch.waitFor("the red dot to go", 10000, () -> !dot.isShown());
		Launch.tap(s.view("ab__btn_conversation"));
		Launch.idle(300);
		assertFalse(s.texts().contains("Sent by mistake"));
		assertEquals(size - 1, s.rows());
	}

	private ChatMsg message(String text) {
		List<ChatMsg> list = s.chat.getConversationDataList();
		for (int i = list.size() - 1; i >= 0; i--) {
			if (text.equals(list.get(i).getContents())) {
				return list.get(i);
			}
		}
		throw new AssertionError(text + " not in the conversation");
	}

	private View rowOf(String text) {
		return s.row(s.chat.getConversationDataList().lastIndexOf(message(text)));
	}

	private void assertMark(View row, boolean spinner, boolean failed) {
		assertEquals("spinner", spinner, Launch.view(row, "pb_loading_content").getVisibility() == View.VISIBLE);
		assertEquals("failure mark", failed, Launch.view(row, "iv_gantanhao_content").getVisibility() == View.VISIBLE);
	}
}
