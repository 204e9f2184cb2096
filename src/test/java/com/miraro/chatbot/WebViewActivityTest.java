/*
 * Exercises the FAQ article screen through both of its entry points, against a stub server under
 * Robolectric. One path goes from the FAQ list through a section to a question, then checks the
 * article HTML, the helpful prompt, the "No" mark stored in SQLite and posted to the point
 * endpoint, and the Contact us hand-off to the chat screen. The other opens an address with
 * showURL and checks that a link followed inside the page loads in the same web view until Close.
 */
package com.miraro.chatbot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import com.daltelio.qidong.Launch;
import com.miraro.chatbot.data.ElvaDbData;
import com.miraro.chatbot.sdk.ELvaChatServiceSdk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import stubserver.StubServer;

/**
 * The FAQ article screen, opened from the FAQ list and by ELvaChatServiceSdk.showURL.
 */
@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {

	@Test
	public void anArticleFromTheListIsMarkedUnhelpful() {
		StubServer stub = ChatScreen.startWithFaqs(true);
		ELvaChatServiceSdk.showFAQList("Ann", "u22", null);
		FAQActivity faq = Launch.follow(FAQActivity.class);
		Launch.idle(200);
		Launch.tap(faq, "Account");
		Launch.tap(faq, "How do I reset my password?");
		WebViewActivity web = Launch.follow(WebViewActivity.class);
		Launch.idle(200);
		ShadowWebView page = shadowOf((WebView) Launch.view(web, "ab__faq_web_main"));
		assertTrue(page.getLastLoadDataWithBaseURL().data.contains("Tap Forgot password"));
		assertTrue(Launch.texts(web).contains("Was this helpful?"));
		// Before the reader answers the prompt, the contact row is hidden.
		assertEquals(View.GONE, Launch.view(web, "tv_faq_conversation").getVisibility());
		Launch.tap(web, "No");
		assertTrue(Launch.texts(web).contains("Sorry this did not help. Contact us for more help."));
		// The mark is polled for rather than read once; FAQ 201 must end up holding -1.
		Launch.waitFor("the mark", 10000, () -> new ElvaDbData().getFaq("201").getIsHelpFull() == -1);
		StubServer.Request point = stub.awaitRequest("/elva/api/point", 10000);
		assertEquals("201", point.param("id"));
		assertEquals("6", point.param("type2"));
		Launch.tap(web, "Contact us");
		Intent chat = Launch.nextStarted();
		assertEquals(ChatMainActivity.class.getName(), chat.getComponent().getClassName());
		// The chat screen is asked, through this extra, to open its web view.
		assertTrue(chat.getBooleanExtra("openElvaWeb", false));
		// The back arrow handler is called directly with no view and finishes the screen.
		web.onBackArrowClick(null);
		assertTrue(web.isFinishing());
	}

	@Test
	public void showUrlLoadsThePageAndItsLinksUntilClosed() {
		StubServer stub = ChatScreen.startWithFaqs(true);
		String url = stub.baseUrl() + "/elva/mFAQ/show.aspx?type=1&l=en&appid=YOUR_APP_ID";
		ELvaChatServiceSdk.showURL(url, null, "", "", 0, WebViewActivity.SHOW_SOURCE_TYPE_BOT);
		WebViewActivity web = Launch.follow(WebViewActivity.class);
		Launch.idle(200);
		WebView view = Launch.view(web, "ab__faq_web_main");
		assertEquals(url, shadowOf(view).getLastLoadedUrl());
		assertEquals(View.GONE, Launch.view(web, "ll_ab_faq_webview_close").getVisibility());
		String link = stub.baseUrl() + "/elva/mFAQ/show.aspx?type=2&l=en&sectionid=20";
		// Calls the web view client's hook as a link tap in the page would; the client loads the
		// link itself, so it becomes the last loaded URL.
		shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, link);
		assertEquals(link, shadowOf(view).getLastLoadedUrl());
		Launch.tap(web, "Close");
		assertTrue(web.isFinishing());
	}
}
