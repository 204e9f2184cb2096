package com.miraro.chatbot;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.daltelio.qidong.Launch;
import com.miraro.chatbot.controller.ElvaServiceController;
import com.miraro.chatbot.data.ElvaDbData;
import com.miraro.chatbot.data.ElvaYYDbData;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

import stubserver.StubServer;

/**
 * The chat screen as the launcher opens it, against the stub backend: what the tests do on it
 * (type, send, tap, read the rows, wait for commands, leave). Also the start that the FAQ
 * screens' tests make: the program with its FAQ data stored.
 */
public final class ChatScreen {
	/** The chat screen the launcher asked for in the last startWithFaqs(). */
	private static Intent started;

	public final StubServer stub;
	public final ChatMainActivity chat;

	public ChatScreen(StubServer stub, ChatMainActivity chat) {
		this.stub = stub;
		this.chat = chat;
	}

	/**
	 * Starts the program against a reset stub and waits until the chat has its login reply (the
	 * conversation button shows) and its welcome. cdnFiles false: no local bot, the server answers.
	 */
	public static ChatScreen open(boolean cdnFiles) {
		ChatScreen screen = new ChatScreen(begin(cdnFiles), Launch.follow(ChatMainActivity.class));
		View button = screen.view("ab__btn_conversation");
		Launch.waitFor("the login reply (the conversation button)", 15000, () -> button.isShown());
		Launch.waitFor("the welcome", 10000, () -> screen.rows() > 0);
		return screen;
	}

	/** As open(true), but waits until the login reply has filled the conversation list and the spinner is gone. */
	public static ChatScreen openLoggedIn() {
		ChatScreen screen = new ChatScreen(begin(true), Launch.follow(ChatMainActivity.class));
		Launch.waitFor("the login reply", 10000, () -> Launch.last(screen.stub, "login") != null
				&& !screen.chat.getConversationDataList().isEmpty() && !screen.view("pb_loading").isShown());
		return screen;
	}

	/**
	 * Empties the FAQ stores that earlier tests of this JVM filled, starts the launcher against a
	 * reset stub (with or without CDN files) and waits until this run's FAQ data is stored. The
	 * chat screen the launcher asks for opens only with openStarted().
	 */
	public static StubServer startWithFaqs(boolean cdnFiles) {
		if (ElvaServiceController.getInstance().currentActivity != null) {
			new ElvaDbData().saveAllData(new JSONArray());
			new ElvaYYDbData().saveAllData(new JSONArray());
			new ElvaYYDbData("form").saveAllData(new JSONArray());
		}
		StubServer stub = begin(cdnFiles);
		started = Launch.nextStarted();
		Launch.waitFor("the FAQ data", 10000, () -> filled(new ElvaDbData().getAllSection()));
		return stub;
	}

	/** Opens the chat screen that the launcher asked for in the last startWithFaqs(). */
	public static ChatScreen openStarted(StubServer stub) {
		return new ChatScreen(stub, Launch.open(ChatMainActivity.class, started));
	}

	private static StubServer begin(boolean cdnFiles) {
		StubServer stub = Launch.stub();
		stub.useCdnFiles(cdnFiles);
		Launch.begin();
		return stub;
	}

	/** True when a store's reader gives rows (it gives null while the store is rewritten). */
	public static boolean filled(List<?> rows) {
		return rows != null && !rows.isEmpty();
	}

	/** The user id the chat logged in with. */
	public String uid() {
		return Launch.last(stub, "login").uid;
	}

	public <T extends View> T view(String id) {
		return Launch.view(chat, id);
	}

	public ListView list() {
		return view("ab__msg_list");
	}

	/** Types text into the input field of this screen (a chat or one that holds the chat) and taps send. */
	public static void send(Activity screen, String text) {
		((EditText) Launch.view(screen, "ab__input_edit")).setText(text);
		Launch.view(screen, "ab__input_send_btn").performClick();
	}

	public void send(String text) {
		send(chat, text);
	}

	/** Taps the conversation button and waits for the agents' greeting. */
	public void openConversation() {
		Launch.tap(view("ab__btn_conversation"));
		waitForText("Hello, this is customer service. How can we help you?");
	}

	/** Taps the album button and answers the picker with this file; returns the picker's intent. */
	public Intent pick(File file) {
		View album = view("ab__open_album");
		if (!album.isShown()) {
			throw new AssertionError("the album button is not shown");
		}
		album.performClick();
		Intent picker = shadowOf(chat).getNextStartedActivityForResult().intent;
		shadowOf(chat).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
		return picker;
	}

	/** The command the client sent next under this name (waits 5 s without running the screen). */
	public StubServer.Command command(String cmd) {
		StubServer.Command command = stub.awaitCommand(cmd, 10000);
		assertNotNull(cmd, command);
		return command;
	}

	/** Runs the screen until the n-th command of that name came, and returns the latest. */
	public StubServer.Command await(String cmd, int n) {
		Launch.waitFor(n + " " + cmd, 10000, () -> Launch.count(stub, cmd) >= n);
		return Launch.last(stub, cmd);
	}

	public int rows() {
		return list().getAdapter() == null ? 0 : list().getAdapter().getCount();
	}

	/** Row i of the chat list as its adapter builds it, scrolled into view or not. */
	public View row(int i) {
		return list().getAdapter().getView(i, null, list());
	}

	public View lastRow() {
		return row(rows() - 1);
	}

	/** The last row that the chat list shows now (the list's own view, with its window). */
	public View lastShownRow() {
		return list().getChildAt(list().getChildCount() - 1);
	}

	/** The texts of all rows of the chat list, in order. */
	public List<String> texts() {
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < rows(); i++) {
			texts.addAll(Launch.texts(row(i)));
		}
		return texts;
	}

	public void waitForText(String text) {
		Launch.waitFor("\"" + text + "\" in " + texts(), 10000, () -> texts().contains(text));
	}

	/** The last shown text view in the chat list with exactly this text. */
	public TextView find(String text) {
		for (int i = rows() - 1; i >= 0; i--) {
			TextView found = Launch.find(row(i), text);
			if (found != null) {
				return found;
			}
		}
		throw new AssertionError("\"" + text + "\" not in " + texts());
	}

	/** Leaves the chat as the user does: Back (twice from the conversation) until it logs out. */
	public void leave() {
		int before = Launch.count(stub, "logout");
		if (chat.getisShowConversation()) {
			chat.onBackPressed();
			Launch.idle(200);
		}
		chat.onBackPressed();
		Launch.waitFor("logout", 10000, () -> Launch.count(stub, "logout") > before);
		Launch.idle(300);
	}
}
