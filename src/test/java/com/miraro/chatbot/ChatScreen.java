package com.miraro.chatbot;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.daltelio.qidong.Launch;
import com.miraro.chatbot.utils.ResUtils;

import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

/**
 * The chat screen as the launcher opens it, against the stub backend: what the chat tests do
 * on it (type, send, tap, read the rows, leave).
 */
final class ChatScreen {
	final StubServer stub;
	final ChatMainActivity chat;

	private ChatScreen(StubServer stub, ChatMainActivity chat) {
		this.stub = stub;
		this.chat = chat;
	}

	/**
	 * Starts the program against the stub and waits until the chat has its login reply (the
	 * conversation button shows) and its welcome. cdnFiles false: no local bot, the server answers.
	 */
	static ChatScreen open(boolean cdnFiles) {
		StubServer stub = Launch.stub();
		stub.reset();
		stub.useCdnFiles(cdnFiles);
		Launch.begin();
		ChatScreen screen = new ChatScreen(stub, Launch.follow(ChatMainActivity.class));
		View button = screen.view("ab__btn_conversation");
		Launch.waitFor("the login reply (the conversation button)", 15000, () -> button.isShown());
		Launch.waitFor("the welcome", 8000, () -> screen.rows() > 0);
		return screen;
	}

	/** The user id the chat logged in with. */
	String uid() {
		return stub.commands().get(0).uid;
	}

	@SuppressWarnings("unchecked")
	<T extends View> T view(View root, String id) {
		return (T) root.findViewById(ResUtils.getId(chat, "id", id));
	}

	<T extends View> T view(String id) {
		return view(chat.getWindow().getDecorView(), id);
	}

	ListView list() {
		return view("ab__msg_list");
	}

	/** Whether the view and its parents are visible (rows built by the adapter have no window). */
	static boolean visible(View view) {
		for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
			if (v.getVisibility() != View.VISIBLE) {
				return false;
			}
		}
		return true;
	}

	/** Taps a view as a user can: only when it shows and is enabled. */
	static void tap(View view) {
		assertTrue("visible", visible(view));
		assertTrue("enabled", view.isEnabled());
		view.performClick();
		Launch.idle(50);
	}

	/** Types text into the input field and taps send. */
	void send(String text) {
		((EditText) view("ab__input_edit")).setText(text);
		view("ab__input_send_btn").performClick();
	}

	/** Taps the conversation button and waits for the agents' greeting. */
	void openConversation() {
		tap(view("ab__btn_conversation"));
		waitForText("Hello, this is customer service. How can we help you?");
	}

	/** The command the client sent next under this name. */
	StubServer.Command command(String cmd) {
		StubServer.Command command = stub.awaitCommand(cmd, 5000);
		assertNotNull(cmd, command);
		return command;
	}

	int rows() {
		return list().getAdapter() == null ? 0 : list().getAdapter().getCount();
	}

	/** Row i of the chat list as its adapter builds it, scrolled into view or not. */
	View row(int i) {
		return list().getAdapter().getView(i, null, list());
	}

	View lastRow() {
		return row(rows() - 1);
	}

	/** The texts of all rows of the chat list, in order. */
	List<String> texts() {
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < rows(); i++) {
			texts.addAll(Launch.texts(row(i)));
		}
		return texts;
	}

	void waitForText(String text) {
		Launch.waitFor("\"" + text + "\" in " + texts(), 8000, () -> texts().contains(text));
	}

	/** The last shown text view in the chat list with exactly this text. */
	TextView find(String text) {
		for (int i = rows() - 1; i >= 0; i--) {
			TextView found = find(row(i), text);
			if (found != null) {
				return found;
			}
		}
		throw new AssertionError("\"" + text + "\" not in " + texts());
	}

	static TextView find(View root, String text) {
		if (root.getVisibility() != View.VISIBLE) {
			return null;
		}
		if (root instanceof TextView && ((TextView) root).getText().toString().trim().equals(text)) {
			return (TextView) root;
		}
		if (root instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) root;
			for (int i = 0; i < group.getChildCount(); i++) {
				TextView found = find(group.getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Leaves the chat with Back (from the conversation back to the bot first) and waits for the logout. */
	void leave() {
		if (chat.getisShowConversation()) {
			chat.onBackPressed();
		}
		chat.onBackPressed();
		command("logout");
		Launch.idle(200);
	}
}
