package com.miraro.chatbot.core.mqtt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.daltelio.qidong.Launch;
import com.miraro.chatbot.ChatScreen;
import com.miraro.chatbot.FAQActivity;
import com.miraro.chatbot.sdk.ELvaChatServiceSdk;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

/**
 * While the FAQ screen shows, its push channel (init pushServer) hears of agent messages and
 * raises the red dot on "contact us".
 */
@RunWith(RobolectricTestRunner.class)
public class ABFaqNetMQTTTest {

	@Test
	public void anAgentMessageRaisesTheRedDot() {
		StubServer stub = ChatScreen.startWithFaqs(true);
		ELvaChatServiceSdk.showFAQList("Ann", "u19", null);
		FAQActivity faq = Launch.follow(FAQActivity.class);
		// the host's part: Android reports the FAQ screen as the top of the task
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(faq, FAQActivity.class);
		shadowOf((ActivityManager) faq.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
		TextView contact = Launch.view(faq, "tv_faq_conversation");
		assertEquals(View.GONE, contact.getVisibility());
		// the channel subscribes once connected; until then a push finds no one
		long end = System.currentTimeMillis() + 10000;
		while (contact.getVisibility() != View.VISIBLE && System.currentTimeMillis() < end) {
			try {
				stub.pushSdkMessage("u19");
			} catch (IllegalArgumentException notSubscribedYet) {
			}
			Launch.idle(300);
		}
		assertEquals(View.VISIBLE, contact.getVisibility());
		assertNotNull(contact.getCompoundDrawables()[2]);
	}
}
