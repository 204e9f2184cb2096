/*
 * Drives the Q&A community screen through the SDK's showQACommunity entry point under Robolectric
 * and checks the address its web view loads. Each test starts the SDK against a stub server with
 * FAQ files, follows the started QAWebActivity and reads the last loaded URL from the web view's
 * shadow. The first test also walks back and close; the second clears the forum address first to
 * reach the built-in one.
 */
package com.miraro.chatbot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.webkit.WebView;

import com.daltelio.qidong.Launch;
import com.miraro.chatbot.core.mqtt.NetMQTT;
import com.miraro.chatbot.sdk.ELvaChatServiceSdk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import stubserver.StubServer;

/**
 * The Q&A community page opens the init reply's forum address with the user's parameters;
 * back goes back in the page, then closes, as close does.
 */
@RunWith(RobolectricTestRunner.class)
public class QAWebActivityTest {

	@Test
	public void opensTheForumForTheUser() {
		StubServer stub = ChatScreen.startWithFaqs(true);
		ELvaChatServiceSdk.showQACommunity("u25", "Ann B");
		QAWebActivity qa = Launch.follow(QAWebActivity.class);
		Launch.idle(200);
		ShadowWebView page = shadowOf((WebView) Launch.view(qa, "ab__webview_main"));
		Uri url = Uri.parse(page.getLastLoadedUrl());
		// Only scheme, authority and path are compared here, so the order of query parameters
		// cannot matter; the parameters are then checked one by one.
		assertEquals(stub.baseUrl() + "/forum/", url.getScheme() + "://" + url.getEncodedAuthority() + url.getPath());
		assertEquals("u25", url.getQueryParameter("uid"));
		assertEquals("Ann B", url.getQueryParameter("nickname"));
		assertEquals("YOUR_APP_ID", url.getQueryParameter("appid"));
		assertEquals("en", url.getQueryParameter("l"));
		// Telling the shadow there is page history makes Back call goBack once while the screen
		// stays open; Close then finishes it.
		page.setCanGoBack(true);
		Launch.tap(qa, "Back");
		assertEquals(1, page.getGoBackInvocations());
		assertFalse(qa.isFinishing());
		Launch.tap(qa, "Close");
		assertTrue(qa.isFinishing());
	}

	/** Before the init reply hands out a forum address, the page opens the built-in one. */
	@Test
	public void withoutAForumAddressOpensTheBuiltInForum() {
		ChatScreen.startWithFaqs(true);
		// Cleared after the start has stored the stub's address, so the page has to fall back.
		NetMQTT.setForumUrl("");
		ELvaChatServiceSdk.showQACommunity("u25", "Ann B");
		QAWebActivity qa = Launch.follow(QAWebActivity.class);
		Launch.idle(200);
		Uri url = Uri.parse(shadowOf((WebView) Launch.view(qa, "ab__webview_main")).getLastLoadedUrl());
		assertEquals("https://forum.example/forum/", url.getScheme() + "://" + url.getEncodedAuthority() + url.getPath());
		assertEquals("u25", url.getQueryParameter("uid"));
		// Closes the screen so it does not outlive the test.
		Launch.tap(qa, "Close");
	}
}
