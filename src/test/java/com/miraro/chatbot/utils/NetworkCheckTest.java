package com.miraro.chatbot.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.daltelio.qidong.Launch;
import com.miraro.chatbot.ChatMainActivity;
import com.miraro.chatbot.ChatScreen;
import com.miraro.chatbot.controller.ElvaServiceController;
import com.miraro.chatbot.core.mqtt.NetMQTT;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/**
 * A bot answer tagged as a network problem runs a real traceroute or ping of the chat
 * host (the system ping command); the host app's callback sees the log and the user can send
 * it to the agent.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkCheckTest {

	@After
	public void forgetTheChecks() {
		// what the SDK keeps for the rest of the process
		ElvaServiceController.getInstance().setOnNetworkPingCallback(null);
		NetMQTT.isAlreadySendChatTraceroute = false;
		NetMQTT.isAlreadySendChatPing = false;
		NetMQTT.networkPingChatTag = "";
		NetMQTT.networkCheckType = 0;
	}

	@Test
	public void taggedAnswerTracesTheHostForTheAgentThenAGoodPingOnlyReassures() throws Exception {
		List<String> logs = new CopyOnWriteArrayList<String>();
		ElvaServiceController.getInstance().setOnNetworkPingCallback(log -> logs.add(log));
		ChatScreen s = ChatScreen.openLoggedIn();
		ChatMainActivity chat = s.chat;
		StubServer stub = s.stub;

		// the answer (FAQ 301) carries the tags "lag" (ping) and "disconnect" (traceroute, first)
		s.send("The game lags or disconnects");
		Launch.waitFor("the traceroute", 20000, () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals(1, logs.size());
		assertTrue(logs.get(0), logs.get(0).startsWith("1\t127.0.0.1\t"));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(chat.getString(ResUtils.getId(chat, "string", "network_ping")), shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		JSONObject sent = s.await("chat.private", 1).json();
		assertEquals("network,traceroute", sent.getString("chatTags"));
		assertEquals(logs.get(0), sent.getString("msg"));
		Launch.waitFor("the report", 10000, () -> Launch.request(stub, "/elva/api/sdktrack/network") != null);
		assertEquals("traceroute", new JSONObject(Launch.request(stub, "/elva/api/sdktrack/network").body).getString("checkType"));

		// once the trace was delivered, the same answer pings; a fast reply only shows a toast
		Launch.waitFor("the delivery", 10000, () -> NetMQTT.isAlreadySendChatTraceroute);
		ShadowAlertDialog.reset();
		s.send("The game lags or disconnects");
		String ok = chat.getString(ResUtils.getId(chat, "string", "network_ping_ok"));
		Launch.waitFor("the ping", 20000, () -> ok.equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(1, logs.size());
		assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(1, Launch.count(stub, "chat.private"));

		s.leave();
	}
}
