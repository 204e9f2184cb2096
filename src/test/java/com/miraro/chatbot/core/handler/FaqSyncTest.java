/*
 * Checks where the FAQ data in SQLite comes from after init, with ChatScreen.startWithFaqs
 * choosing whether the stub offers CDN files. With files, the FAQ JSON fills sections,
 * sub-sections and FAQs, and shared preferences record the key and language; the OP and form
 * tables fill through their own file and request. Without files, the faqs POST is used, and a
 * language that yields nothing is followed by a second request in English. Titles are compared as
 * List.toString strings, so row order matters.
 */
package com.miraro.chatbot.core.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.daltelio.qidong.Launch;
import com.miraro.chatbot.ChatScreen;
import com.miraro.chatbot.controller.ElvaServiceController;
import com.miraro.chatbot.data.ElvaDbData;
import com.miraro.chatbot.data.ElvaYYDbData;
import com.miraro.chatbot.db.model.AbstractFaq;
import com.miraro.chatbot.utils.ABAimlJsonUtil;
import com.miraro.chatbot.utils.ABSharePreferenceUtil;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

/**
 * After init the FAQ data reaches SQLite, from the CDN file the init reply names or from the
 * faqs request; a language without data is asked again in English.
 */
@RunWith(RobolectricTestRunner.class)
public class FaqSyncTest {

	@Test
	public void cdnFaqFileFillsTheDatabase() {
		StubServer stub = ChatScreen.startWithFaqs(true);
		// A zero timeout only checks that the download already happened; the database asserts
		// below read without waiting, so the start has synced by now.
		assertNotNull(stub.awaitRequest("/Elva/FAQ/YOUR_APP_ID/faq_en.json", 0));
		ElvaDbData db = new ElvaDbData();
		assertEquals("[Payments, Account, Gameplay]", titles(db.getAllSection()));
		assertEquals("[Recharge, Refunds]", titles(db.getAllSubSections("10")));
		assertEquals("[How do I reset my password?, How do I link my account to an email address?]",
				titles(db.getFaqListBySectionId("20")));
		// After the file the stored FAQ key is 1 and the stored language en.
		assertEquals("1", ABSharePreferenceUtil.getSPString(ABSharePreferenceUtil.AB_FAQDBKEY));
		assertEquals("en", ABSharePreferenceUtil.getSPString(ABSharePreferenceUtil.AB_SQLITE_FAQ_LANGUAGE));
		// the operations file from the CDN, the form set by its own request
		Launch.waitFor("the OP and form data", 10000,
				() -> ChatScreen.filled(new ElvaYYDbData().getAllSection()) && ChatScreen.filled(new ElvaYYDbData("form").getAllSection()));
		assertEquals("[News, Guides]", titles(new ElvaYYDbData().getAllSection()));
		assertEquals("[Forms]", titles(new ElvaYYDbData("form").getAllSection()));
		// The form data came from the faqs2 request, sent in the user's language.
		assertEquals("en", stub.awaitRequest("/elva/api/faqs2", 0).param("l"));
	}

	@Test
	public void withoutCdnFilesTheFaqsAreRequested() {
		StubServer stub = ChatScreen.startWithFaqs(false);
		// Index 0 is the start's own request; the French test below adds two more to the same
		// list.
		StubServer.Request faqs = Launch.requests(stub, "/elva/api/faqs").get(0);
		assertEquals("POST", faqs.method);
		assertEquals("en", faqs.param("l"));
		assertEquals("0", faqs.param("faqkey"));
		assertEquals("[Payments, Account, Gameplay]", titles(new ElvaDbData().getAllSection()));
		Launch.waitFor("the OP data", 10000, () -> ChatScreen.filled(new ElvaYYDbData().getAllSection()));
		assertEquals("[News, Guides]", titles(new ElvaYYDbData().getAllSection()));
		// The OP data came from the faqs1 request when no CDN file is offered.
		assertNotNull(stub.awaitRequest("/elva/api/faqs1", 0));
	}

	@Test
	public void aLanguageWithoutDataIsAskedAgainInEnglish() {
		StubServer stub = ChatScreen.startWithFaqs(false);
		// The language lives in the shared controller, so the finally block puts en back even when
		// an assert fails.
		ElvaServiceController.getInstance().setUserLanguage("fr");
		try {
			ABAimlJsonUtil.sendFaqTask();
			// Three in all: the start's request, the French one and the English retry.
			Launch.waitFor("two more faqs requests", 10000, () -> Launch.requests(stub, "/elva/api/faqs").size() == 3);
			List<StubServer.Request> faqs = Launch.requests(stub, "/elva/api/faqs");
			assertEquals("fr", faqs.get(1).param("l"));
			assertEquals("en", faqs.get(2).param("l"));
			Launch.waitFor("the English data", 10000, () -> ChatScreen.filled(new ElvaDbData().getAllSection()));
			assertEquals("[Payments, Account, Gameplay]", titles(new ElvaDbData().getAllSection()));
			// the language stored with the data is the user's, as SendFaqTask says
			assertEquals("fr", ABSharePreferenceUtil.getSPString(ABSharePreferenceUtil.AB_SQLITE_FAQ_LANGUAGE));
		} finally {
			ElvaServiceController.getInstance().setUserLanguage("en");
		}
	}

	private static String titles(List<? extends AbstractFaq> rows) {
		List<String> titles = new ArrayList<String>();
		// Joins titles in row order, giving for example [Payments, Account, Gameplay].
		for (AbstractFaq row : rows) {
			titles.add(row.getTitle());
		}
		return titles.toString();
	}
}
