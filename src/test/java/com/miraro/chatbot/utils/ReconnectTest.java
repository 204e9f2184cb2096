/*
 * Fakes the loss and return of the active network with Robolectric's ConnectivityManager shadow,
 * sending CONNECTIVITY_ACTION by hand after each change. While offline the chat shows pb_loading
 * and refuses to send with a toast. When the network is back, a new login follows, and a broadcast
 * while connected starts none. The second test checks that the drop itself sends DISCONNECT, so
 * only one client remains after the new login.
 */
package com.miraro.chatbot.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.daltelio.qidong.Launch;
import com.miraro.chatbot.ChatMainActivity;
import com.miraro.chatbot.ChatScreen;
import com.miraro.chatbot.core.mqtt.NetMQTT;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/**
 * When the network drops the chat shows its spinner and refuses to send; when it returns,
 * the connectivity broadcast reconnects MQTT and logs in again.
 */
@RunWith(RobolectricTestRunner.class)
public class ReconnectTest {

	@Test
	public void networkBackReconnectsAndLogsInAgain() throws Exception {
		ChatScreen s = ChatScreen.openLoggedIn();
		ChatMainActivity chat = s.chat;
		ConnectivityManager connectivity = (ConnectivityManager) chat.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The real network info is kept so it can be restored later.
		NetworkInfo network = connectivity.getActiveNetworkInfo();

		shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, false, NetworkInfo.State.DISCONNECTED));
		// Changing the shadow broadcasts nothing, so the test sends the connectivity broadcast
		// itself.
		chat.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		Launch.idle(200);
		assertTrue(s.view("pb_loading").isShown());
		s.send("How do I reset my password?");
		// The message is refused with the break_off_remind toast instead of being published.
		assertEquals(chat.getString(ResUtils.getId(chat, "string", "break_off_remind")), ShadowToast.getTextOfLatestToast());
		// on a phone the socket dies with the network; here only the network state is faked
		NetMQTT.getInstance().disconnect();
		Launch.waitFor("the old connection to close", 10000, () -> NetMQTT.mqttTypeStatus == 8);

		shadowOf(connectivity).setActiveNetworkInfo(network);
		chat.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// Two logins are expected: the one from openLoggedIn and the one after the network
		// returns.
		s.await("login", 2);
		// The spinner hides only once the login reply arrives.
		Launch.waitFor("the login reply", 10000, () -> !s.view("pb_loading").isShown());
		s.send("How do I reset my password?");
		// With no conversation open, the message goes to the bot topic.
		assertEquals("How do I reset my password?", s.await("alice.message.chat", 1).json().getString("msg"));

		// a broadcast while connected starts nothing
		chat.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		Launch.idle(500);
		// The count is still two, so the extra broadcast did not log in again.
		assertEquals(2, Launch.count(s.stub, "login"));

		s.leave();
	}

	/** The connection that the network drop leaves is closed, so one connection logs in again. */
	@Test
	public void networkDropClosesTheOldConnection() throws Exception {
		ChatScreen s = ChatScreen.openLoggedIn();
		ChatMainActivity chat = s.chat;
		ConnectivityManager connectivity = (ConnectivityManager) chat.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = connectivity.getActiveNetworkInfo();

		shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, false, NetworkInfo.State.DISCONNECTED));
		chat.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		Launch.idle(200);
		assertNotNull("the old connection's DISCONNECT", s.stub.awaitDisconnect(10000));

		shadowOf(connectivity).setActiveNetworkInfo(network);
		chat.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		s.await("login", 2);
		Launch.idle(1000);
		// Only one client is connected, so the old connection was not left open beside the new
		// one.
		assertEquals(1, s.stub.clients().size());

		s.leave();
	}
}
