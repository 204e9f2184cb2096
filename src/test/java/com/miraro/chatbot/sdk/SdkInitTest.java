package com.miraro.chatbot.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.daltelio.qidong.Launch;
import com.miraro.chatbot.FAQActivity;
import com.miraro.chatbot.controller.ElvaServiceController;
import com.miraro.chatbot.core.mqtt.NetMQTT;
import com.miraro.chatbot.data.ElvaData;
import com.miraro.chatbot.utils.ABSharePreferenceUtil;
import com.miraro.chatbot.utils.ElvaChatServiceSDKUtil;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

/**
 * SDK init keeps the app id and a device id, calls the host's init callback once each init
 * reply is applied, and opens the init-state gate that the SDK's screens check.
 */
@RunWith(RobolectricTestRunner.class)
public class SdkInitTest {

	@After
	public void tearDown() {
		ElvaServiceController.getInstance().setOnInitializedCallback(null);
	}

	@Test
	public void initKeepsIdsCallsBackOnceAppliedAndOpensTheGate() {
		StubServer stub = Launch.stub();
		NetMQTT.setPort(0);
		MainLifecycleCallback.inited = false;
		List<Integer> portAtCallback = new CopyOnWriteArrayList<Integer>();
		ElvaServiceController controller = ElvaServiceController.getInstance();
		controller.setOnInitializedCallback(() -> portAtCallback.add(NetMQTT.getPort()));

		Launch.begin();
		Launch.waitFor("the init callback", 10000, () -> !portAtCallback.isEmpty());
		String deviceId = controller.getDeviceInfo().getDeviceId();
		assertTrue(deviceId, deviceId.matches("[0-9a-f]{32}"));
		assertEquals(deviceId, ABSharePreferenceUtil.getSPString(ABSharePreferenceUtil.AB_SUUID));
		assertEquals("YOUR_APP_ID", ElvaData.getInstance().getAppId());

		// the launcher's creation marks the SDK initialised (checkInitState is true when not)
		assertFalse(ElvaChatServiceSDKUtil.checkInitState());
		Launch.nextStarted();
		ELvaChatServiceSdk.showFAQList("Tom", "u1", null);
		assertEquals(FAQActivity.class.getName(), Launch.nextStarted().getComponent().getClassName());

		// a second start keeps the device id; each applied reply calls back once
		Launch.begin();
		Launch.waitFor("the second init callback", 10000, () -> portAtCallback.size() == 2);
		Launch.idle(300);
		assertEquals(Arrays.asList(stub.mqttPort(), stub.mqttPort()), portAtCallback);
		assertEquals(deviceId, controller.getDeviceInfo().getDeviceId());
	}
}
