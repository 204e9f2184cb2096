package com.daltelio.qidong;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import androidx.test.platform.app.InstrumentationRegistry;

import com.miraro.chatbot.controller.ElvaServiceController;
import com.miraro.chatbot.controller.NetController;
import com.miraro.chatbot.core.mqtt.ABFaqNetMQTT;
import com.miraro.chatbot.core.mqtt.NetMQTT;
import com.miraro.chatbot.utils.ResUtils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

/**
 * Plays the host's part: starts the stub backend, points the init setting at it, launches the
 * launcher activity and follows into the screens it opens; looks up, reads and taps views, and
 * reads what the stub recorded. Used by the start command and tests.
 */
public final class Launch {
	private Launch() {
	}

	/**
	 * The stub backend, reset (records, conversations, settings), with the init setting pointing at
	 * it. A test is a new run of the app: the chat and FAQ push connections that an earlier test
	 * left open are closed first, as they would close with the app, and no message is unread.
	 */
	public static StubServer stub() {
		StubServer stub = StubServer.start();
		NetMQTT.getInstance().disconnect();
		ABFaqNetMQTT.getInstance().logout();
		ElvaServiceController.getInstance().setUnReadMsgAmount(0);
		for (int i = 0; i < 250 && !stub.clients().isEmpty(); i++) {
			sleep(20);
		}
		stub.reset();
		System.setProperty("elva.init.url", stub.initUrl());
		return stub;
	}

	/** Cancels the old init request's DAU timer, which would post on into later tests. */
	public static void cancelDauTimer() throws Exception {
		Field field = NetController.class.getDeclaredField("timer");
		field.setAccessible(true);
		Timer timer = (Timer) field.get(NetController.getInstance());
		if (timer != null) {
			timer.cancel();
		}
	}

	/**
	 * Creates the launcher activity as Android would and lets its queued work run. As on a phone,
	 * the clock shows the date and the screen is in touch mode once its user has touched it.
	 */
	public static BeginActivity begin() {
		SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
		InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
		BeginActivity begin = Robolectric.buildActivity(BeginActivity.class).setup().get();
		idle(100);
		return begin;
	}

	/** The next activity that the program started, or null. */
	public static Intent nextStarted() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** Creates and shows the activity that the program asked for with this intent. */
	public static <T extends Activity> T open(Class<T> type, Intent intent) {
		if (intent == null || !type.getName().equals(intent.getComponent().getClassName())) {
			throw new AssertionError("expected " + type.getSimpleName() + " to be started, got " + intent);
		}
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Follows into the next started activity, which must be of this type. */
	public static <T extends Activity> T follow(Class<T> type) {
		return open(type, nextStarted());
	}

	/** Runs the main looper for about this many milliseconds of real and clock time. */
	public static void idle(long millis) {
		long end = System.currentTimeMillis() + millis;
		do {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			sleep(20);
		} while (System.currentTimeMillis() < end);
	}

	/** Runs the main looper until the condition holds; fails after the timeout. */
	public static void waitFor(String what, long timeoutMillis, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + timeoutMillis;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			idle(20);
		}
	}

	/** The texts of the visible text views under root, in layout order. */
	public static List<String> texts(View root) {
		List<String> texts = new ArrayList<String>();
		collect(root, texts);
		return texts;
	}

	/** The texts that the activity's window shows. */
	public static List<String> texts(Activity activity) {
		return texts(activity.getWindow().getDecorView());
	}

	/** The view under root with this resource name (R.id), or null. */
	@SuppressWarnings("unchecked")
	public static <T extends View> T view(View root, String name) {
		return (T) root.findViewById(ResUtils.getId(root.getContext(), "id", name));
	}

	public static <T extends View> T view(Activity activity, String name) {
		return view(activity.getWindow().getDecorView(), name);
	}

	/** The first visible text view under root with exactly this text (trimmed), or null. */
	public static TextView find(View root, String text) {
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

	/** Whether the view and its parents are visible (rows built by an adapter have no window). */
	public static boolean visible(View view) {
		for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
			if (v.getVisibility() != View.VISIBLE) {
				return false;
			}
		}
		return true;
	}

	/** Taps a view as a user can: only when it shows and is enabled. */
	public static void tap(View view) {
		assertTrue("visible", visible(view));
		assertTrue("enabled", view.isEnabled());
		view.performClick();
		idle(50);
	}

	/** Taps the visible view under root that shows this text (or its nearest clickable parent). */
	public static void tap(View root, String text) {
		View view = find(root, text);
		if (view == null) {
			throw new AssertionError("\"" + text + "\" is not shown: " + texts(root));
		}
		while (!view.hasOnClickListeners()) {
			view = (View) view.getParent();
		}
		view.performClick();
		idle(200);
	}

	public static void tap(Activity activity, String text) {
		tap(activity.getWindow().getDecorView(), text);
	}

	/** How many commands of that name the stub got. */
	public static int count(StubServer stub, String cmd) {
		return (int) stub.commands().stream().filter(c -> c.cmd.equals(cmd)).count();
	}

	/** The latest command of that name the stub got, or null. */
	public static StubServer.Command last(StubServer stub, String cmd) {
		return stub.commands().stream().filter(c -> c.cmd.equals(cmd)).reduce((a, b) -> b).orElse(null);
	}

	/** The requests the stub got on exactly this path, oldest first. */
	public static List<StubServer.Request> requests(StubServer stub, String path) {
		return stub.requests().stream().filter(r -> r.path.equals(path)).collect(Collectors.toList());
	}

	/** The latest request whose path contains pathPart, or null. */
	public static StubServer.Request request(StubServer stub, String pathPart) {
		return stub.requests().stream().filter(r -> r.path.contains(pathPart)).reduce((a, b) -> b).orElse(null);
	}

	private static void collect(View view, List<String> texts) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			String text = ((TextView) view).getText().toString().trim();
			if (!text.isEmpty()) {
				texts.add(text);
			}
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), texts);
			}
		}
	}

	private static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
