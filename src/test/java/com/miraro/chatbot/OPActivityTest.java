package com.miraro.chatbot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;

import com.daltelio.qidong.Launch;
import com.miraro.chatbot.controller.ElvaServiceController;
import com.miraro.chatbot.data.ElvaYYDbData;
import com.miraro.chatbot.op.FragmentPagerAdapter;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubserver.StubServer;

/**
 * The operations screen, which the host opens once the program's start has initialised the
 * SDK: one tab per OP section that the start stored, entries that open as articles, and the help
 * tab's chat.
 */
@RunWith(RobolectricTestRunner.class)
public class OPActivityTest {
	private StubServer stub;
	private ActivityController<OPActivity> controller;
	private OPActivity op;

	@Before
	public void start() {
		stub = Launch.stub();
		// The readers give no OP data until this start's sync has stored it.
		ElvaServiceController.getInstance().hasSaveFaqYY = false;
		Launch.begin();
		// The launcher opens the chat screen; here the host opens the operations screen instead.
		Launch.nextStarted();
		Launch.waitFor("the OP sections", 10000, () -> new ElvaYYDbData().getAllSection() != null);
	}

	@After
	public void leave() {
		ElvaServiceController.getInstance().hasSaveFaqYY = true;
		if (op != null) {
			op.onBackPressed();
			assertNotNull(stub.awaitCommand("logout", 10000));
			controller.pause().stop().destroy();
		}
	}

	@Test
	public void showsOneTabPerSectionAndOpensOnTheDefaultTab() {
		open(1);
		assertEquals(Arrays.asList("News", "Guides", "Help"), Launch.texts(view("mRadioGroup_content_IntegralShop")));
		assertEquals(1, ((ViewPager) view("mViewPager_IntegralShop")).getCurrentItem());
		assertTrue(Launch.texts(page(0)).containsAll(Arrays.asList("The summer event has started", "Maintenance on Monday")));
		assertTrue(Launch.texts(page(1)).contains("Beginner guide"));
		// A section tab offers the FAQ list in the title bar.
		assertEquals(View.VISIBLE, view("ib_op_faqlist").getVisibility());
	}

	@Test
	public void anEntryOpensItsArticle() {
		open(0);
		((ListView) Launch.view(page(0), "recycler_view")).getChildAt(1).performClick();
		WebViewActivity web = Launch.follow(WebViewActivity.class);
		WebView article = Launch.view(web, "ab__faq_web_main");
		assertTrue(shadowOf(article).getLastLoadDataWithBaseURL().data.contains("down for maintenance on Monday"));
		web.finish();
	}

	@Test
	public void theHelpTabChatsWithTheBot() {
		open(0);
		ViewGroup tabs = (ViewGroup) view("mRadioGroup_content_IntegralShop");
		tabs.getChildAt(tabs.getChildCount() - 1).performClick();
		Launch.idle(100);
		assertEquals(View.GONE, view("ib_op_faqlist").getVisibility());
		ChatScreen.send(op, "How do I reset my password?");
		assertEquals("How do I reset my password?", stub.awaitCommand("alice.message.chat", 10000).json().optString("msg"));
		Launch.waitFor("the bot's answer", 10000, () -> Launch.texts(view("ab__msg_list"))
				.contains("Tap Forgot password on the login screen and follow the link we send to your email address."));
	}

	/** Opens the screen as the host does, and lets its chat log in. */
	private void open(int defaultTabIndex) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), OPActivity.class);
		intent.putExtra("showType", 0);
		intent.putExtra("defaultTabIndex", defaultTabIndex);
		controller = Robolectric.buildActivity(OPActivity.class, intent).setup();
		op = controller.get();
		assertNotNull(stub.awaitCommand("login", 10000));
		Launch.idle(300);
	}

	private View view(String id) {
		return Launch.view(op, id);
	}

	/** The view of the tab page at this position. */
	private View page(int position) {
		ViewPager pager = (ViewPager) view("mViewPager_IntegralShop");
		return ((FragmentPagerAdapter) pager.getAdapter()).getItem(position).getView();
	}
}
