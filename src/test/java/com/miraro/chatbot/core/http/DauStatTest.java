/*
 * Checks the two DAU posting paths against the stub server. Setup counts finished inits through
 * the controller's initialized callback; teardown clears it, cancels the DAU timer and resets the
 * stub so a repeating post stops before the next test. The first test zeroes the stored DAU time,
 * so the first start posts initset and stores a time, and a second start posts nothing. The second
 * makes the new init fail once and sets a one-second period, so the old init path's timer posts
 * repeatedly.
 */
package com.miraro.chatbot.core.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;


import com.daltelio.qidong.Launch;
import com.miraro.chatbot.controller.ElvaServiceController;
import com.miraro.chatbot.utils.ABSharePreferenceUtil;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

/**
 * The DAU posts: once a day from the init request (SendDauStatNewTask), and every initPeriod
 * seconds once the old init request has read the period (SendDauStatTask).
 */
@RunWith(RobolectricTestRunner.class)
public class DauStatTest {
	private final AtomicInteger inits = new AtomicInteger();
	private StubServer stub;

	@Before
	public void setUp() {
		stub = Launch.stub();
		ElvaServiceController.getInstance().setOnInitializedCallback(inits::incrementAndGet);
	}

	@After
	public void tearDown() throws Exception {
		ElvaServiceController.getInstance().setOnInitializedCallback(null);
		Launch.cancelDauTimer();
		stub.reset();
	}

	@Test
	public void initPostsTheDauOnceADay() {
		// A stored time of 0 means no DAU post yet, so this start's post is due.
		ABSharePreferenceUtil.saveLong(ABSharePreferenceUtil.AB_INIT_DAU_TIME, 0L);
		Launch.begin();
		StubServer.Request dau = stub.awaitRequest("/elva/api/initset", 10000);
		assertNotNull(dau);
		assertEquals("POST", dau.method);
		assertEquals("YOUR_APP_ID", dau.param("appId"));
		assertEquals("YOUR_APP_KEY", dau.param("appKey"));
		assertEquals(ElvaServiceController.getInstance().getDeviceInfo().getDeviceId(), dau.param("deviceid"));
		// The time is stored after the post, so it is polled for.
		Launch.waitFor("the DAU time", 10000, () -> ABSharePreferenceUtil.getSPLong(ABSharePreferenceUtil.AB_INIT_DAU_TIME) > 0);

		Launch.begin();
		// Waiting for the second init to finish first means no initset within 500 ms is the
		// once-a-day rule, not a slow request.
		Launch.waitFor("the second init", 10000, () -> inits.get() == 2);
		assertNull(stub.awaitRequest("/elva/api/initset", 500));
	}

	@Test
	public void oldInitRequestPostsTheDauEveryInitPeriod() {
		// A period of 1 second lets two timer posts arrive well within the wait.
		stub.initPeriod(1);
		stub.failNextInit(1);
		Launch.begin();
		// At least two posts are needed to show the post repeats.
		Launch.waitFor("two DAU posts", 10000, () -> dauPosts().size() >= 2);
		StubServer.Request dau = dauPosts().get(0);
		assertEquals("YOUR_APP_ID", dau.param("appId"));
		assertEquals(ElvaServiceController.getInstance().getDeviceInfo().getDeviceId(), dau.param("deviceid"));
		assertTrue(dau.param("gameInfo").contains("\"HARDWARE\""));
	}

	/** SendDauStatTask posts the init address with accelerateDomain, which the init request lacks. */
	private List<StubServer.Request> dauPosts() {
		// Requests without that parameter are the init calls themselves and are left out.
		return Launch.requests(stub, "/elva/api/init").stream().filter(r -> r.param("accelerateDomain") != null)
				.collect(Collectors.toList());
	}
}
