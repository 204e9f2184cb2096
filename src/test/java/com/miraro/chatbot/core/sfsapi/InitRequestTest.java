/*
 * Checks the init request and how its reply fills the SDK's static addresses. Setup blanks the
 * NetMQTT and ABFaqNetMQTT statics, the topic prefix and the upload-log flag, so each assert below
 * passes only if the reply wrote them, and counts finished inits through the callback. The first
 * test expects a single GET and reads every address back against the stub's base URL and MQTT
 * port. The second fails two init replies, so the GET is followed by a POST and its retry before
 * init completes.
 */
package com.miraro.chatbot.core.sfsapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.daltelio.qidong.Launch;
import com.miraro.chatbot.controller.ElvaServiceController;
import com.miraro.chatbot.core.mqtt.ABFaqNetMQTT;
import com.miraro.chatbot.core.mqtt.NetMQTT;
import com.miraro.chatbot.core.mqtt.TopicInfo;

import java.net.URI;
import java.util.Arrays;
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
 * The init request (SendRequestNewTask's GET, falling back to SendRequestTask's POST and its
 * retry) and the init reply's addresses in the SDK's statics.
 */
@RunWith(RobolectricTestRunner.class)
public class InitRequestTest {
	private final AtomicInteger inits = new AtomicInteger();
	private StubServer stub;

	@Before
	public void setUp() {
		stub = Launch.stub();
		NetMQTT.setIP("");
		NetMQTT.setPort(0);
		NetMQTT.setApiDomain("");
		NetMQTT.setFaqDataUrl("");
		NetMQTT.setUploadUrl("");
		NetMQTT.setLogUrl("");
		NetMQTT.setShowUrl("");
		// A placeholder prefix, so the chat topic checked below must come from the reply.
		TopicInfo.setTopic("topic");
		ABFaqNetMQTT.setIP("");
		ABFaqNetMQTT.setPort(0);
		// Off here, so the last assert shows the reply switched it on.
		ElvaServiceController.isOpenUploadLogFile = false;
		ElvaServiceController.getInstance().setOnInitializedCallback(inits::incrementAndGet);
	}

	@After
	public void tearDown() throws Exception {
		ElvaServiceController.getInstance().setOnInitializedCallback(null);
		Launch.cancelDauTimer();
	}

	@Test
	public void initReplyReachesTheSdksAddresses() {
		Launch.begin();
		Launch.waitFor("the init reply", 10000, () -> inits.get() == 1);

		List<StubServer.Request> requests = initRequests();
		assertEquals(1, requests.size());
		assertEquals("GET", requests.get(0).method);
		assertEquals("YOUR_APP_ID", requests.get(0).param("appId"));
		String base = stub.baseUrl();
		URI uri = URI.create(base);
		assertEquals(uri.getHost(), NetMQTT.getIP());
		assertEquals(stub.mqttPort(), NetMQTT.getPort());
		// The API domain keeps host and port, while the IP above is the host alone.
		assertEquals(uri.getAuthority(), NetMQTT.getApiDomain());
		assertEquals(base + "/elva/api/faqs", NetMQTT.getFaqDataUrl());
		assertEquals(base + "/FileService/api/upload", NetMQTT.getUploadUrl());
		assertEquals(base + "/elva/api/point", NetMQTT.getLogUrl());
		// Only the start is fixed; the rest of the address is query parameters.
		assertTrue(NetMQTT.getFAQsUrl().startsWith(base + "/elva/mFAQ/show.aspx?type=1&"));
		assertEquals("chat/YOUR_APP_ID/u1", new TopicInfo("u1", "YOUR_APP_ID").getClientNormalTopic());
		assertEquals(uri.getHost(), ABFaqNetMQTT.getIP());
		assertEquals(stub.mqttPort(), ABFaqNetMQTT.getPort());
		assertTrue(ElvaServiceController.isOpenUploadLogFile);
	}

	@Test
	public void emptyRepliesFallBackToThePostAndItsRetry() {
		// Both the GET and the first POST come back empty; the third request is the one whose
		// reply completes init.
		stub.failNextInit(2);
		Launch.begin();
		Launch.waitFor("the init reply", 10000, () -> inits.get() == 1);

		List<StubServer.Request> requests = initRequests();
		assertEquals(Arrays.asList("GET", "POST", "POST"), requests.stream().map(r -> r.method).collect(Collectors.toList()));
		StubServer.Request retry = requests.get(2);
		// The retry carries the app key, the device id and the device info JSON.
		assertEquals("YOUR_APP_KEY", retry.param("appKey"));
		assertEquals(ElvaServiceController.getInstance().getDeviceInfo().getDeviceId(), retry.param("deviceid"));
		assertTrue(retry.param("gameInfo").contains("\"HARDWARE\""));
		// The port set from the stub shows the retry's reply was applied.
		assertEquals(stub.mqttPort(), NetMQTT.getPort());
	}

	private List<StubServer.Request> initRequests() {
		return Launch.requests(stub, "/elva/api/init");
	}
}
