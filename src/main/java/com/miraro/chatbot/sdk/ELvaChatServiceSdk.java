package com.miraro.chatbot.sdk;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.miraro.chatbot.FAQActivity;
import com.miraro.chatbot.QAWebActivity;
import com.miraro.chatbot.WebViewActivity;
import com.miraro.chatbot.controller.ElvaServiceController;
import com.miraro.chatbot.utils.ABSharePreferenceUtil;
import com.miraro.chatbot.utils.ElvaChatServiceSDKUtil;
import com.miraro.chatbot.view.ChatServiceActivity;

import java.util.HashMap;
import java.util.Map;

/**
 * Public entry of the SDK: initialisation and the screens a host or an SDK page can open.
 */
public class ELvaChatServiceSdk {

	/** Called once the init request has been answered and applied. */
	public interface OnInitializationCallback {
		void onInitialized();
	}

	/**
	 * Gets the log of a network diagnosis (ping or traceroute); returning true lets the user send
	 * it to the agent.
	 */
	public interface OnNetworkPingCallback {
		boolean onNetworkPingResult(String log);
	}

	/**
	 * Hands the app keys and the host app's package, version and name to the controller, then
	 * sends the init request. The lifecycle callback keeps the init state that the screens check.
	 */
	public static void init(Activity activity, String appKey, String domain, String appId) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("appSecret", appKey);
		params.put("domain", domain);
		params.put("appId", appId);
		PackageManager pm = activity.getPackageManager();
		params.put("hostPackageName", activity.getPackageName());
		params.put("hostApplicationName", activity.getApplicationInfo().loadLabel(pm).toString());
		try {
			params.put("hostAppVersion", pm.getPackageInfo(activity.getPackageName(), 0).versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		activity.getApplication().registerActivityLifecycleCallbacks(new MainLifecycleCallback());
		ElvaServiceController.getInstance().init(activity, params);
		// The setting elva.init.url (a system property) points the init request at another server.
		String initUrl = System.getProperty("elva.init.url");
		if (initUrl != null) {
			ABSharePreferenceUtil.saveSPString(ABSharePreferenceUtil.AB_SET_INIT_REQ_URL, initUrl);
		}
		ElvaServiceController.getInstance().sendInitRequest();
	}

	/**
	 * Opens the FAQ browser for this user. config key "hideContactCustomer" (true) hides the
	 * contact button; "showContactButtonFlag", "showConversationFlag" and "directConversation"
	 * (true) go to the screen as the extras of those names.
	 */
	public static void showFAQList(String userName, String userId, HashMap<String, Object> config) {
		Intent intent = new Intent();
		intent.putExtra("userName", userName);
		intent.putExtra("userId", userId);
		putConfig(intent, config);
		startScreen(intent, FAQActivity.class);
	}

	/**
	 * Opens a FAQ article or web page. A non-empty faqId shows the stored article when there is
	 * one ("FromOP" in args picks the operations data); reqType 1 posts args to url.
	 * sourceType is one of WebViewActivity.SHOW_SOURCE_TYPE_*, for the read statistics.
	 */
	public static void showURL(String url, HashMap<String, Object> config, String faqId, String args, int reqType,
			int sourceType) {
		Intent intent = new Intent();
		// showType is left to WebViewActivity's default (bot), one of the types that read url.
		intent.putExtra("url", url);
		intent.putExtra("faqId", faqId);
		intent.putExtra("args", args);
		intent.putExtra("reqType", reqType);
		intent.putExtra("sourceType", sourceType);
		putConfig(intent, config);
		startScreen(intent, WebViewActivity.class);
	}

	/**
	 * Form used by the operations list, whose articles count as operations reads.
	 */
	public static void showURL(String url, HashMap<String, Object> config, String faqId, String args, int reqType) {
		showURL(url, config, faqId, args, reqType, WebViewActivity.SHOW_SOURCE_TYPE_OP);
	}

	/**
	 * Opens the Q&A community (forum) home for this user.
	 */
	public static void showQACommunity(String userId, String userName) {
		Intent intent = new Intent();
		intent.putExtra("uid", userId);
		intent.putExtra("nickname", userName);
		startScreen(intent, QAWebActivity.class);
	}

	private static void putConfig(Intent intent, HashMap<String, Object> config) {
		if (config != null && Boolean.TRUE.equals(config.get("hideContactCustomer"))) {
			intent.putExtra("hideContactButtonFlag", true);
		}
		for (String flag : new String[] { "showContactButtonFlag", "showConversationFlag", "directConversation" }) {
			if (config != null && Boolean.TRUE.equals(config.get(flag))) {
				intent.putExtra(flag, true);
			}
		}
	}

	/**
	 * Screens are started from the activity given to init; before init nothing opens.
	 */
	private static void startScreen(Intent intent, Class<?> screen) {
		Activity activity = ChatServiceActivity.getActivity();
		if (null == activity || ElvaChatServiceSDKUtil.checkInitState()) {
			System.out.println("Elva ELvaChatServiceSdk init not called ----");
			return;
		}
		intent.setClass(activity, screen);
		activity.startActivity(intent);
	}
}
