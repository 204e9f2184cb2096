package com.miraro.chatbot.utils;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;

import com.daltelio.qidong.Launch;
import com.miraro.chatbot.ChatMainActivity;

import java.io.File;

import stubserver.StubServer;

/**
 * Test steps shared by the media, diagnosis and reconnection tests: the chat screen as the
 * launcher opens it, logged in, and the user's actions on it.
 */
public final class ChatSession {
	private ChatSession() {
	}

	/** Launcher, then the chat screen, once the login reply has filled it. */
	public static ChatMainActivity open(StubServer stub) {
		Launch.begin();
		ChatMainActivity chat = Launch.follow(ChatMainActivity.class);
		Launch.waitFor("the login reply", 10000, () -> last(stub, "login") != null && !chat.getConversationDataList().isEmpty()
				&& !view(chat, "pb_loading").isShown());
		return chat;
	}

	public static View view(Activity activity, String id) {
		return activity.findViewById(ResUtils.getId(activity, "id", id));
	}

	/** The latest command of that name the client published, or null. */
	public static StubServer.Command last(StubServer stub, String cmd) {
		StubServer.Command found = null;
		for (StubServer.Command c : stub.commands()) {
			if (c.cmd.equals(cmd)) {
				found = c;
			}
		}
		return found;
	}

	public static int count(StubServer stub, String cmd) {
		return (int) stub.commands().stream().filter(c -> c.cmd.equals(cmd)).count();
	}

	/** The latest HTTP request whose path contains pathPart, or null. */
	public static StubServer.Request request(StubServer stub, String pathPart) {
		StubServer.Request found = null;
		for (StubServer.Request r : stub.requests()) {
			if (r.path.contains(pathPart)) {
				found = r;
			}
		}
		return found;
	}

	/** Waits for the n-th command of that name and returns it. */
	public static StubServer.Command await(StubServer stub, String cmd, int n) {
		Launch.waitFor(n + " " + cmd, 10000, () -> count(stub, cmd) >= n);
		return last(stub, cmd);
	}

	/** Taps the album button and answers the picker with this file; returns the picker's intent. */
	public static Intent pick(ChatMainActivity chat, File file) {
		View album = view(chat, "ab__open_album");
		if (!album.isShown()) {
			throw new AssertionError("the album button is not shown");
		}
		album.performClick();
		Intent picker = shadowOf(chat).getNextStartedActivityForResult().intent;
		shadowOf(chat).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
		return picker;
	}

	/** The rows the chat list shows now. */
	public static View row(ChatMainActivity chat, int index) {
		ListView list = (ListView) view(chat, "ab__msg_list");
		return list.getChildAt(index < 0 ? list.getChildCount() + index : index);
	}

	/** Leaves the chat as the user does: Back (twice from the conversation) until it logs out. */
	public static void leave(StubServer stub, ChatMainActivity chat) {
		int before = count(stub, "logout");
		if (chat.getisShowConversation()) {
			chat.onBackPressed();
			Launch.idle(200);
		}
		chat.onBackPressed();
		Launch.waitFor("logout", 5000, () -> count(stub, "logout") > before);
		Launch.idle(300);
	}
}
