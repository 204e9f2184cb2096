/*
 * Turns a web view's download request into an ACTION_VIEW intent for its URL, so another app on
 * the device fetches the file; nothing is downloaded here.
 */
package com.miraro.chatbot.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.webkit.DownloadListener;

/**
 * Download links in the SDK web views are handed to the system (browser or download app).
 */
public class MyWebDownLoader implements DownloadListener {
	private Activity activity;

	public MyWebDownLoader(Activity activity) {
		this.activity = activity;
	}

	@Override
	public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype,
			long contentLength) {
		// With no activity to start from or no URL, the download is dropped silently.
		if (activity == null || url == null) {
			return;
		}
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			intent.addCategory(Intent.CATEGORY_BROWSABLE);
			activity.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			// When no installed app takes the URL, the request is only logged and the user sees
			// nothing.
			Log.e("Elva", "No app can open download " + url);
		}
	}
}
