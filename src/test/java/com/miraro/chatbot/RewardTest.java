package com.miraro.chatbot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.daltelio.qidong.Launch;
import com.miraro.chatbot.controller.ElvaServiceController;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Rewarding the agent with points from the conversation (init says isReward).
 */
@RunWith(RobolectricTestRunner.class)
public class RewardTest {
	private ChatScreen s;

	@After
	public void leave() {
		s.leave();
	}

	/**
	 * The reward icon comes with the agent's first answer; the dialog shows the balance, sends the
	 * chosen points and closes; amounts above the balance cannot be chosen; the Q&A link opens
	 * the community.
	 */
	@Test
	public void chosenPointsAreSentToTheAgent() throws Exception {
		View reward = talkToTheAgent();
		Dialog dialog = openDialog(reward, "100");
		Launch.tap(option(dialog, "tv_reward_three"));
		Launch.tap(Launch.view(dialog.getWindow().getDecorView(), "ib_reward_ok"));
		assertEquals("50", s.command("points.send.reward").json().getString("reward_points"));
		Launch.waitFor("the dialog to close", 10000, () -> !dialog.isShowing());
		assertEquals("Reward sent. Thank you!", ShadowToast.getTextOfLatestToast());

		Dialog again = openDialog(reward, "50");
		assertTrue(option(again, "tv_reward_three").isEnabled());
		assertFalse("100 is more than the balance", option(again, "tv_reward_four").isEnabled());
		Launch.tap(Launch.view(again.getWindow().getDecorView(), "tv_reward_qa"));
		Intent community = Launch.nextStarted();
		assertEquals(QAWebActivity.class.getName(), community.getComponent().getClassName());
		assertEquals(ElvaServiceController.getInstance().getUserInfo().getUserName(), community.getStringExtra("nickname"));
		again.dismiss();
	}

	/** Points spent elsewhere after the balance was read: the server refuses, the dialog says so and stays. */
	@Test
	public void tooSmallBalanceGetsTheInsufficientMessage() throws Exception {
		Dialog dialog = openDialog(talkToTheAgent(), "100");
		assertEquals("200", s.stub.spendPoints(s.uid(), "60"));
		Launch.tap(option(dialog, "tv_reward_three"));
		Launch.tap(Launch.view(dialog.getWindow().getDecorView(), "ib_reward_ok"));
		s.command("points.send.reward");
		Launch.waitFor("the toast", 10000, () -> "You do not have enough points.".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(dialog.isShowing());
		Launch.tap(Launch.view(dialog.getWindow().getDecorView(), "iv_reward_close"));
		assertFalse(dialog.isShowing());
	}

	/** Opens the conversation, where the reward icon shows once the agent has answered. */
	private View talkToTheAgent() {
		s = ChatScreen.open(true);
		s.openConversation();
		View reward = s.view("iv_conversation_reward");
		assertFalse("not for the greeting", reward.isShown());
		s.send("hello");
		s.waitForText("Thank you for your message \"hello\". I am looking into it.");
		assertTrue(reward.isShown());
		return reward;
	}

	/** Taps the reward icon and waits until the dialog shows this balance. */
	private Dialog openDialog(View reward, String balance) {
		Launch.tap(reward);
		s.command("points.read.balance");
		Launch.waitFor("the balance " + balance, 10000, () -> ShadowDialog.getLatestDialog() != null
				&& ShadowDialog.getLatestDialog().isShowing()
				&& balance.equals(option(ShadowDialog.getLatestDialog(), "tv_reward_balance").getText().toString()));
		return ShadowDialog.getLatestDialog();
	}

	private TextView option(Dialog dialog, String id) {
		return Launch.view(dialog.getWindow().getDecorView(), id);
	}
}
