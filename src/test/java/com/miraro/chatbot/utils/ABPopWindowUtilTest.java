package com.miraro.chatbot.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.PopupWindow;
import android.webkit.WebView;

import com.daltelio.qidong.Launch;
import com.miraro.chatbot.ChatMainActivity;
import com.miraro.chatbot.FaqHost;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

/**
 * J23: the FAQ link of a bot answer opens the FAQ in a pop-up over the chat.
 */
@RunWith(RobolectricTestRunner.class)
public class ABPopWindowUtilTest {

	@Test
	public void aBotAnswersFaqLinkOpensThePopUp() throws Exception {
		// without CDN files there is no local bot, so the server answers
		StubServer stub = FaqHost.start(false);
		ChatMainActivity chat = FaqHost.openChat();
		try {
			Launch.waitFor("the welcome", 5000, () -> Launch.texts(chat).contains("Bot"));
			EditText input = FaqHost.view(chat, "ab__input_edit");
			input.setText("How do I reset my password");
			FaqHost.view(chat, "ab__input_send_btn").performClick();
			Launch.waitFor("the answer", 5000, () -> Launch.texts(chat).contains("How do I reset my password?"));
			FaqHost.tap(chat, "How do I reset my password?");
			PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
			assertTrue(popup.isShowing());
			WebView page = (WebView) popup.getContentView().findViewById(ResUtils.getId(chat, "id", "ab_bot_faq_web_main"));
			assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("Tap Forgot password"));
			JSONObject read = new JSONObject(stub.awaitRequest("/elva/api/sdktrack/detail", 3000).body);
			assertEquals(201, read.getInt("Id"));
			assertEquals(1, read.getInt("source"));
			FaqHost.tap(popup.getContentView(), "Close");
			assertFalse(popup.isShowing());
		} finally {
			chat.onBackPressed();
			stub.awaitCommand("logout", 5000);
			Launch.idle(200);
		}
	}
}
