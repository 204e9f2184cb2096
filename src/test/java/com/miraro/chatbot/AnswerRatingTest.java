/*
 * Checks how a bot FAQ answer is rated through a ChatScreen opened against the stub server. Each
 * test first calls ask(), which waits for the rating prompt. A "Yes" tap must send alice.faq.like
 * with isLike "1". A "No" tap sends "2" and opens a feedback dialog whose send button stays
 * disabled for blank text and posts typed text to faqfeedback/like. The @After leave() backs out
 * of the chat until it logs out.
 */
package com.miraro.chatbot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;

import com.daltelio.qidong.Launch;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/**
 * The user rates a bot answer as helpful or not; an unhelpful answer asks for written
 * feedback.
 */
@RunWith(RobolectricTestRunner.class)
public class AnswerRatingTest {
	/**
	 * Set only by ask(); leave() uses it after every test, so each test calls ask() first.
	 */
	private ChatScreen s;

	@After
	public void leave() {
		s.leave();
	}

	@Test
	public void helpfulAnswerIsMarkedWithTheServersThanks() throws Exception {
		ask();
		Launch.tap(s.find("Yes"));
		JSONObject sent = s.command("alice.faq.like").json();
		assertEquals("1", sent.getString("isLike"));
		// Only a positive time stamp is required, not a particular value.
		assertTrue(sent.getLong("timeMillis") > 0);
		s.waitForText("Thank you for your feedback!");
		// After the tap no row holds "Yes" any more, so the answer can be rated only once.
		assertFalse("rated once", s.texts().contains("Yes"));
	}

	/** Unhelpful opens the feedback dialog: blank text cannot be sent, text posts to faqfeedback/like. */
	@Test
	public void unhelpfulAnswerTakesWrittenFeedback() throws Exception {
		ask();
		Launch.tap(s.find("No"));
		assertEquals("2", s.command("alice.faq.like").json().getString("isLike"));
		s.waitForText("Sorry this did not help. Tap Contact us to talk to an agent.");
		// The dialog opens after the server's reply, so this polls for the latest shown dialog.
		Launch.waitFor("the feedback dialog", 10000, () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		Dialog dialog = ShadowDialog.getLatestDialog();
		EditText text = (EditText) Launch.view(dialog.getWindow().getDecorView(), "et_feedback_msg");
		View send = Launch.view(dialog.getWindow().getDecorView(), "tv_feedback_yes");
		// The send button starts disabled, before any text is typed.
		assertFalse(send.isEnabled());
		text.setText("   ");
		assertFalse("blank text is refused", send.isEnabled());
		// Clicking the disabled button must post nothing: a null after 500 ms shows no
		// faqfeedback/like request came.
		send.performClick();
		assertNull(s.stub.awaitRequest("faqfeedback/like", 500));

		text.setText("The link does not open");
		Launch.tap(send);
		StubServer.Request post = s.stub.awaitRequest("faqfeedback/like", 10000);
		// The body carries the answered FAQ's id (201 in the stub's data), the typed message and
		// the question that was asked.
		JSONObject body = new JSONObject(post.body);
		assertEquals(201, body.getInt("FaqId"));
		assertEquals("The link does not open", body.getString("Message"));
		assertEquals("How do I reset my password?", body.getString("PlayerQuestion"));
		Launch.waitFor("the dialog to close", 10000, () -> !dialog.isShowing());
		// The dialog closes and a toast confirms the feedback was sent.
		assertEquals("Thanks, your feedback was sent.", ShadowToast.getTextOfLatestToast());
	}

	/** Asks the question whose FAQ answer can be rated. */
	private void ask() {
		// With CDN files the question goes to the server as a wildcard, and its FAQ answer carries
		// the rating prompt.
		s = ChatScreen.open(true);
		s.send("How do I reset my password?");
		s.waitForText("Was this helpful?");
	}
}
