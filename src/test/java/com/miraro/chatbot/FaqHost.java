package com.miraro.chatbot;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.daltelio.qidong.Launch;
import com.miraro.chatbot.controller.ElvaServiceController;
import com.miraro.chatbot.core.mqtt.ABFaqNetMQTT;
import com.miraro.chatbot.data.ElvaDbData;
import com.miraro.chatbot.data.ElvaYYDbData;
import com.miraro.chatbot.utils.ResUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

import stubserver.StubServer;

/**
 * The host's steps shared by the tests of the FAQ jobs: the program started with its FAQ data,
 * taps by visible text, views by resource name.
 */
public final class FaqHost {
	/** The chat screen the launcher asked for in the last start. */
	private static Intent chat;

	private FaqHost() {
	}

	/**
	 * Empties the FAQ stores that earlier tests of this JVM filled, starts the launcher against a
	 * reset stub (with or without CDN files) and waits until this run's FAQ data is stored. The
	 * chat screen the launcher asks for opens only with openChat().
	 */
	public static StubServer start(boolean cdnFiles) {
		StubServer stub = Launch.stub();
		stub.reset();
		stub.useCdnFiles(cdnFiles);
		if (ElvaServiceController.getInstance().currentActivity != null) {
			new ElvaDbData().saveAllData(new JSONArray());
			new ElvaYYDbData().saveAllData(new JSONArray());
			new ElvaYYDbData("form").saveAllData(new JSONArray());
		}
		Launch.begin();
		chat = Launch.nextStarted();
		Launch.waitFor("the FAQ data", 8000, () -> filled(new ElvaDbData().getAllSection()));
		return stub;
	}

	/** Opens the chat screen that the launcher asked for. */
	public static ChatMainActivity openChat() {
		return Launch.open(ChatMainActivity.class, chat);
	}

	/** True when a store's reader gives rows (it gives null while the store is rewritten). */
	public static boolean filled(List<?> rows) {
		return rows != null && !rows.isEmpty();
	}

	/** The requests the stub got on exactly this path, oldest first. */
	public static List<StubServer.Request> requests(StubServer stub, String path) {
		List<StubServer.Request> found = new ArrayList<StubServer.Request>();
		for (StubServer.Request request : stub.requests()) {
			if (request.path.equals(path)) {
				found.add(request);
			}
		}
		return found;
	}

	/** Closes the FAQ push channel that a FAQ screen opened, so the next test opens its own. */
	public static void leave() {
		ABFaqNetMQTT.getInstance().logout();
		ElvaServiceController.getInstance().setUnReadMsgAmount(0);
	}

	/** Taps the visible view that shows this text (or its nearest clickable parent). */
	public static void tap(View root, String text) {
		View view = find(root, text);
		if (view == null) {
			throw new AssertionError("\"" + text + "\" is not shown: " + Launch.texts(root));
		}
		while (!view.hasOnClickListeners()) {
			view = (View) view.getParent();
		}
		view.performClick();
		Launch.idle(200);
	}

	public static void tap(Activity activity, String text) {
		tap(activity.getWindow().getDecorView(), text);
	}

	@SuppressWarnings("unchecked")
	public static <T extends View> T view(Activity activity, String name) {
		return (T) activity.findViewById(ResUtils.getId(activity, "id", name));
	}

	private static View find(View view, String text) {
		if (view.getVisibility() != View.VISIBLE) {
			return null;
		}
		if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
			return view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = find(((ViewGroup) view).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}
