/*
 * Checks two token paths: the CRM push token posted to /api/crmtoken after init, and the host's
 * device token sent to /elva/api/crmtoken by sendFcmTokenRequest. The first test swaps in a fresh
 * UserInfo and clears the stored push values, so the first token counts as changed. Its finally
 * block restores both for later tests.
 */
package com.miraro.chatbot.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.daltelio.qidong.Launch;
import com.miraro.chatbot.controller.ElvaServiceController;
import com.miraro.chatbot.core.mqtt.NetMQTT;
import com.miraro.chatbot.model.UserInfo;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

/**
 * With isSetCrmToken from init, the user's CRM push token is posted when it or its uid or
 * platform differs from the stored one, and stored only when the server answers flag true.
 */
@RunWith(RobolectricTestRunner.class)
public class CrmPushTokenTest {

	@Test
	public void tokenIsPostedAfterInitAndStoredOnlyWhenAccepted() throws Exception {
		StubServer stub = Launch.stub();
		ElvaServiceController controller = ElvaServiceController.getInstance();
		UserInfo hostUser = controller.getUserInfo();
		UserInfo user = new UserInfo();
		// The host's UserInfo is kept and restored in finally, because the controller is a
		// process-wide singleton.
		controller.setUserInfo(user);
		try {
			NetMQTT.setIsSetCrmToken(false);
			clearStoredPush();
			// The token is set before Launch.begin, but the post waits for init.
			user.setPushToken("token-1");

			// no push platform yet: the server refuses the token
			Launch.begin();
			JSONObject refused = new JSONObject(stub.awaitRequest("/api/crmtoken", 10000).body);
			String deviceId = controller.getDeviceInfo().getDeviceId();
			assertEquals("token-1", refused.getString("token"));
			// No platform is set yet, so pushTypeId is 0.
			assertEquals(0, refused.getInt("pushTypeId"));
			// playerId is the device id, not a user id.
			assertEquals(deviceId, refused.getString("playerId"));
			assertEquals("YOUR_APP_ID", refused.getString("appId"));
			Launch.idle(300);
			// After a refusal the stored token stays empty.
			assertEquals("", ABPushUtil.getCRMPushToken());

			user.setPushPlatform(2);
			// The token is set again to the same value after the platform changes, and this leads
			// to a second post with pushTypeId 2.
			user.setPushToken("token-1");
			assertEquals(2, new JSONObject(stub.awaitRequest("/api/crmtoken", 10000).body).getInt("pushTypeId"));
			// the platform is stored last
			Launch.waitFor("the stored push info", 10000, () -> ABPushUtil.getCRMPushPlatform() == 2);
			assertEquals("token-1", ABPushUtil.getCRMPushToken());
			// The stored uid is the device id that was posted as playerId.
			assertEquals(deviceId, ABPushUtil.getCRMUid());

			// nothing changed: nothing is posted
			user.setPushToken("token-1");
			// With 500 ms the wait times out and gives null, because token, uid and platform all
			// match the stored values.
			assertNull(stub.awaitRequest("/api/crmtoken", 500));
		} finally {
			controller.setUserInfo(hostUser);
			clearStoredPush();
		}
	}

	@Test
	public void hostPushTokenReachesTheBackendThroughTheInitSetting() throws Exception {
		StubServer stub = Launch.stub();
		Launch.begin();
		ElvaServiceController controller = ElvaServiceController.getInstance();
		controller.getUserInfo().setDeviceToken("fcm-1");
		try {
			controller.sendFcmTokenRequest();
			StubServer.Request post = stub.awaitRequest("/elva/api/crmtoken", 10000);
			assertEquals("fcm-1", post.param("fcmToken"));
			assertEquals(controller.getDeviceInfo().getDeviceId(), post.param("deviceid"));
		} finally {
			// The device token is cleared so it does not carry into later tests on the shared
			// controller.
			controller.getUserInfo().setDeviceToken(null);
		}
	}

	/**
	 * The stored values are reset to empty strings and platform 0.
	 */
	private static void clearStoredPush() {
		ABPushUtil.saveCRMUid("");
		ABPushUtil.saveCRMPushToken("");
		ABPushUtil.saveCRMPushPlatform(0);
	}
}
