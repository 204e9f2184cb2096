package com.miraro.chatbot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;

import com.daltelio.qidong.Launch;

import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The agent ends the conversation (the stub does on "bye"), the user rates it and is asked
 * for a store review.
 */
@RunWith(RobolectricTestRunner.class)
public class ConversationRatingTest {
	private ChatScreen s;

	@After
	public void leave() {
		s.leave();
	}

	/** pushOverflagChat shows the rating row; five stars go without choices, then the store prompt opens the store. */
	@Test
	public void fiveStarRatingIsSentAndLeadsToTheStore() throws Exception {
		View row = endConversation();
		assertEquals(5, (int) ratingBar(row).getRating());
		Launch.tap(Launch.view(row, "rl_btn_evaluation"));

		JSONObject sent = s.command("alice.chat.evaluate").json();
		assertEquals(5, sent.getInt("star_index"));
		assertTrue(sent.isNull("choose_list"));
		assertEquals("", sent.getString("else_msg"));
		s.waitForText("Glad you liked it! Would you rate the game in the store?");
		assertTrue(s.texts().contains("Thank you for rating us 5 stars."));
		assertTrue("input back", s.view("ab__input_edit").isShown());

		Launch.tap(Launch.view(s.lastRow(), "rl_btn_store_review"));
		Intent store = Launch.nextStarted();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=com.daltelio.qidong", store.getDataString());
	}

	/** Up to detailStar stars a choice is needed; the choice and the text go with the rating, and no store prompt follows. */
	@Test
	public void lowRatingNeedsAChoiceAndSendsItWithTheText() throws Exception {
		View row = endConversation();
		ratingBar(row).setRating(2);
		View submit = Launch.view(row, "rl_btn_evaluation");
		assertFalse("submit needs a choice", submit.isEnabled());
		Launch.tap(Launch.find(row, "Problem not solved"));
		((EditText) Launch.view(row, "et_evaluation_suggest")).setText("It still crashes");
		Launch.tap(submit);

		JSONObject sent = s.command("alice.chat.evaluate").json();
		assertEquals(2, sent.getInt("star_index"));
		assertEquals("[{\"id\":2,\"msg\":\"Problem not solved\"}]", sent.getJSONArray("choose_list").toString());
		assertEquals("It still crashes", sent.getString("else_msg"));
		s.waitForText("Thank you for rating us 2 stars.");
		assertFalse(Launch.visible(Launch.view(s.lastRow(), "rl_btn_store_review")));
	}

	/** Opens the conversation, says "bye" and returns the rating row that follows. */
	private View endConversation() {
		s = ChatScreen.open(true);
		s.openConversation();
		s.send("bye");
		s.waitForText("How was your conversation with our agent?");
		List<String> texts = s.texts();
		assertTrue(texts.containsAll(List.of("Not satisfied", "Satisfied")));
		assertFalse("no input while rating", s.view("ab__input_edit").isShown());
		return s.lastRow();
	}

	private RatingBar ratingBar(View row) {
		return Launch.view(row, "ratingBar1");
	}
}
