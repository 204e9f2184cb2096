package com.miraro.chatbot.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Connectivity check used before (re)connecting the chat channel.
 */
public class NetworkServiceManager {
	private Context context;

	public NetworkServiceManager(Context context) {
		this.context = context;
	}

	/** True when some network is connected (or connecting). */
	public boolean isNetworkAvailable() {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null) {
			return false;
		}
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnectedOrConnecting();
	}
}
