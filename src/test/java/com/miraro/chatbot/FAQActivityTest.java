/*
 * Tests the FAQ browser that ELvaChatServiceSdk.showFAQList opens. Each test first calls
 * ChatScreen.startWithFaqs(true), so the stub's FAQ data is stored, then open() follows the
 * started FAQActivity. rows() reads texts only while the list is visible, so an empty result can
 * also mean the list is hidden. The tests drill from sections to an article and back, search
 * titles then bodies, retry from the error view when the store is empty, and start the chat from
 * Contact us.
 */
package com.miraro.chatbot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.daltelio.qidong.Launch;
import com.miraro.chatbot.data.ElvaDbData;
import com.miraro.chatbot.sdk.ELvaChatServiceSdk;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

/**
 * The FAQ browser that ELvaChatServiceSdk.showFAQList opens, over the data the program
 * stored at start.
 */
@RunWith(RobolectricTestRunner.class)
public class FAQActivityTest {

	/**
	 * The levels are sections, then sub-sections, then articles; tapping an article starts
	 * WebViewActivity instead of changing the list.
	 */
	@Test
	public void browsesSectionsSubSectionsAndArticles() {
		ChatScreen.startWithFaqs(true);
		FAQActivity faq = open(null);
		assertEquals(Arrays.asList("Payments", "Account", "Gameplay"), rows(faq));
		Launch.tap(faq, "Payments");
		assertEquals(Arrays.asList("Recharge", "Refunds"), rows(faq));
		Launch.tap(faq, "Recharge");
		assertEquals(Arrays.asList("My recharge has not arrived", "Which payment methods can I use?"), rows(faq));
		Launch.tap(faq, "My recharge has not arrived");
		Intent article = Launch.nextStarted();
		assertEquals(WebViewActivity.class.getName(), article.getComponent().getClassName());
		assertEquals("101", article.getStringExtra("faqId"));
		// The article's id 101 goes both as an extra and into the url, next to type=3.
		assertTrue(article.getStringExtra("url").contains("type=3") && article.getStringExtra("url").contains("faqid=101"));
		// Each back arrow steps up one level, and the idle lets the list rebuild before it is
		// read; at the top level the arrow finishes the activity.
		faq.onBackArrowClick(null);
		Launch.idle(100);
		assertEquals(Arrays.asList("Recharge", "Refunds"), rows(faq));
		faq.onBackArrowClick(null);
		Launch.idle(100);
		assertEquals(Arrays.asList("Payments", "Account", "Gameplay"), rows(faq));
		faq.onBackArrowClick(null);
		assertTrue(faq.isFinishing());
	}

	@Test
	public void searchesTitlesThenBodiesOrSaysNotFound() {
		ChatScreen.startWithFaqs(true);
		FAQActivity faq = open(null);
		EditText search = Launch.view(faq, "et_faq_search");
		search.setText("email");
		// The idle gives the text change time to filter the list before rows() reads it.
		Launch.idle(100);
		// a title match first, then the article that names it only in its text
		assertEquals(Arrays.asList("How do I link my account to an email address?", "How do I reset my password?"), rows(faq));
		search.setText("nothing like this");
		Launch.idle(100);
		assertTrue(Launch.texts(faq).contains("No matching FAQ found."));
		// With no match the list is hidden, so rows() would give an empty list here.
		assertEquals(View.GONE, Launch.view(faq, "ab__faq_list").getVisibility());
		// Clearing the search brings back the top-level sections.
		faq.onSearchClearClick(null);
		Launch.idle(100);
		assertFalse(Launch.texts(faq).contains("No matching FAQ found."));
		assertEquals(Arrays.asList("Payments", "Account", "Gameplay"), rows(faq));
	}

	@Test
	public void withoutDataTheErrorViewRetries() {
		StubServer stub = ChatScreen.startWithFaqs(true);
		// Emptying the store after start leaves the activity without data, so it shows the error
		// view and hides the search bar.
		new ElvaDbData().saveAllData(new JSONArray());
		FAQActivity faq = open(null);
		assertEquals(View.VISIBLE, Launch.view(faq, "ll_faq_net_err").getVisibility());
		assertEquals(View.GONE, Launch.view(faq, "rl_faq_search").getVisibility());
		Launch.tap(faq, "Retry");
		// Retry asks the stub's /elva/api/faqs exactly once, and the list then fills with its
		// three sections.
		Launch.waitFor("the faqs request", 10000, () -> Launch.requests(stub, "/elva/api/faqs").size() == 1);
		Launch.waitFor("the list", 10000, () -> rows(faq).size() == 3);
		assertEquals(View.GONE, Launch.view(faq, "ll_faq_net_err").getVisibility());
		assertEquals(View.VISIBLE, Launch.view(faq, "rl_faq_search").getVisibility());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void contactUsOpensTheChat() {
		ChatScreen.startWithFaqs(true);
		HashMap<String, Object> config = new HashMap<String, Object>();
		// This flag makes the Contact us button show.
		config.put("showContactButtonFlag", true);
		FAQActivity faq = open(config);
		Launch.tap(faq, "Contact us");
		Intent chat = Launch.nextStarted();
		assertEquals(ChatMainActivity.class.getName(), chat.getComponent().getClassName());
		// The chat intent carries showType 0, the user id given to showFAQList and openElvaFaq
		// true.
		assertEquals(0, chat.getIntExtra("showType", -1));
		assertEquals("u21", chat.getStringExtra("userId"));
		assertTrue(chat.getBooleanExtra("openElvaFaq", false));
		// the host can hide the button
		config.put("hideContactCustomer", true);
		// The same config with hideContactCustomer added opens a second FAQ screen whose button is
		// gone.
		assertEquals(View.GONE, Launch.view(open(config), "tv_faq_conversation").getVisibility());
	}

	private static FAQActivity open(HashMap<String, Object> config) {
		// The user id "u21" passed here is the one the Contact us intent must carry.
		ELvaChatServiceSdk.showFAQList("Ann", "u21", config);
		FAQActivity faq = Launch.follow(FAQActivity.class);
		Launch.idle(200);
		return faq;
	}

	/** The rows the FAQ list shows. */
	private static List<String> rows(FAQActivity faq) {
		View list = Launch.view(faq, "ab__faq_list");
		return list.getVisibility() == View.VISIBLE ? Launch.texts(list) : Arrays.<String>asList();
	}
}
