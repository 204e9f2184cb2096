package com.daltelio.qidong;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import androidx.test.platform.app.InstrumentationRegistry;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

/**
 * Plays the host's part: starts the stub backend, points the init setting at it, launches the
 * launcher activity and follows into the screens it opens. Used by the start command and tests.
 */
public final class Launch {
	private Launch() {
	}

	/** The stub backend, with the init setting pointing at it. */
	public static StubServer stub() {
		StubServer stub = StubServer.start();
		System.setProperty("elva.init.url", stub.initUrl());
		return stub;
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
