package com.miraro.chatbot.utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

/**
 * SDK logger. Log.o().out1/out2 and Log.e print through android.util.Log and also keep the latest
 * lines in memory; getLogs hands them to the first conversation message, clearLog drops them.
 */
public class Log {
	private static final String TAG = "Elva";
	// Only the latest lines are kept; older ones are dropped first.
	private static final int MAX_LOGS = 100;
	private static final Log instance = new Log();
	private static final ArrayList<HashMap> logs = new ArrayList<HashMap>();

	private Log() {
	}

	public static Log o() {
		return instance;
	}

	/** Main channel: progress of requests, connections and screens. */
	public void out1(String msg) {
		android.util.Log.i(TAG, String.valueOf(msg));
		addLog(TAG, msg);
	}

	/** Detail channel: values and failures inside a step. */
	public void out2(String msg) {
		android.util.Log.d(TAG, String.valueOf(msg));
		addLog(TAG, msg);
	}

	public static void e(String tag, String msg) {
		android.util.Log.e(tag, String.valueOf(msg));
		addLog(tag, msg);
	}

	/** Developer output only; not kept for getLogs. */
	public static void debug(String msg) {
		android.util.Log.d(TAG, String.valueOf(msg));
	}

	public static void debug(Throwable t) {
		android.util.Log.d(TAG, String.valueOf(t), t);
	}

	/**
	 * A copy of the kept lines, oldest first; each is a map with "time", "tag" and "msg".
	 */
	public static synchronized ArrayList<HashMap> getLogs() {
		return new ArrayList<HashMap>(logs);
	}

	public static synchronized void clearLog() {
		logs.clear();
	}

	private static synchronized void addLog(String tag, String msg) {
		HashMap<String, String> line = new HashMap<String, String>();
		line.put("time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.ENGLISH).format(new Date()));
		line.put("tag", tag);
		line.put("msg", String.valueOf(msg));
		logs.add(line);
		if (logs.size() > MAX_LOGS) {
			logs.remove(0);
		}
	}
}
