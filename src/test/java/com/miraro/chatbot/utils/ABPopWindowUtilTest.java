/*
 * Drives the chat with a stub server that answers questions itself. The test taps the FAQ link in
 * the answer, then checks that the pop-up is showing, that its WebView holds the article, that a
 * read report is posted, and that Close hides it.
 */
package com.miraro.chatbot.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.PopupWindow;
import android.webkit.WebView;

import com.daltelio.qidong.Launch;
import com.miraro.chatbot.ChatScreen;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

/**
 * The FAQ link of a bot answer opens the FAQ in a pop-up over the chat.
 */
@RunWith(RobolectricTestRunner.class)
public class ABPopWindowUtilTest {

	@Test
	public void aBotAnswersFaqLinkOpensThePopUp() throws Exception {
		// without CDN files there is no local bot, so the server answers
		StubServer stub = ChatScreen.startWithFaqs(false);
		// Use try/finally so leave runs even when an assertion fails.
		ChatScreen s = ChatScreen.openStarted(stub);
		try {
			Launch.waitFor("the welcome", 10000, () -> Launch.texts(s.chat).contains("Bot"));
			s.send("How do I reset my password");
			Launch.waitFor("the answer", 10000, () -> Launch.texts(s.chat).contains("How do I reset my password?"));
			Launch.tap(s.chat, "How do I reset my password?");
			// This takes the latest pop-up window known to the application, which is the one the
			// tap opened.
			PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
			assertTrue(popup.isShowing());
			WebView page = Launch.view(popup.getContentView(), "ab_bot_faq_web_main");
			assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("Tap Forgot password"));
			JSONObject read = new JSONObject(stub.awaitRequest("/elva/api/sdktrack/detail", 10000).body);
			assertEquals(201, read.getInt("Id"));
			// A read from the chat pop-up reports source 1, while a read from the FAQ screen in
			// SendLogUtilTest reports 2.
			assertEquals(1, read.getInt("source"));
			Launch.tap(popup.getContentView(), "Close");
			assertFalse(popup.isShowing());
		} finally {
			s.leave();
		}
	}
}
