/*
 * Checks the log upload round trip and its filters. The first test plays the host: it writes a log
 * in the cache directory, registers a send-success callback that calls
 * ABMediaUtil.startUploadLogFile and a Unity receiver, then sends a message in the conversation;
 * the agent's ack asking for the log fires the callback, the file goes to the upload service, and
 * its address reaches the agent as a chat message. The second test calls startUploadLogFile
 * directly with three files and expects one upload. Teardown restores the callbacks and the upload
 * flag on the shared controller.
 */
package com.miraro.chatbot.core.sfsapi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.daltelio.qidong.Launch;
import com.miraro.chatbot.ChatScreen;
import com.miraro.chatbot.controller.ElvaServiceController;
import com.miraro.chatbot.core.mqtt.NetMQTT;
import com.miraro.chatbot.utils.ABMediaUtil;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import stubserver.StubServer;

/**
 * When the agent's ack asks for the log, the host app is told and hands its log file to
 * the SDK, which uploads it and sends its address to the agent.
 */
@RunWith(RobolectricTestRunner.class)
public class LogUploadTest {

	@Before
	public void mountStorage() {
		// a phone's shared storage is mounted; Robolectric's starts unmounted
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	@After
	public void forgetTheHost() {
		ElvaServiceController.getInstance().setOnSendMessageSuccessCallback(null);
		ElvaServiceController.getInstance().setUnitySDKInitializedCallback("", "");
		// Put back to true, since the second test turns it off part way.
		ElvaServiceController.isOpenUploadLogFile = true;
	}

	@Test
	public void agentAsksForTheLogAndGetsItsAddress() throws Exception {
		File log = new File(RuntimeEnvironment.getApplication().getCacheDir(), "game.log");
		Files.write(log.toPath(), "12:00 loaded level 3\n12:01 lost connection\n".getBytes());
		// The upload starts only when the SDK reports a successful send.
		ElvaServiceController.getInstance().setOnSendMessageSuccessCallback(() -> ABMediaUtil.startUploadLogFile(log.getAbsolutePath()));
		ElvaServiceController.getInstance().setUnitySDKInitializedCallback("GameHost", "OnElvaMessage");
		ChatScreen s = ChatScreen.openLoggedIn();
		StubServer stub = s.stub;
		s.view("ab__btn_conversation").performClick();
		// The count before sending, so the index below picks the first Unity message sent after
		// this point.
		int unity = UnityPlayer.sentMessages.size();

		s.send("The game crashed, do you need my log?");

		// The second chat.private command is the one whose msg is the uploaded file's address.
		JSONObject sent = s.await("chat.private", 2).json();
		String url = sent.getString("msg");
		assertTrue(url, url.startsWith(stub.baseUrl() + "/files/") && url.endsWith("game.log"));
		// The upload is a multipart form whose fileType field is log.
		assertTrue(Launch.request(stub, "/FileService/api/upload").body.contains("name=\"fileType\"\r\n\r\nlog\r\n"));
		// Downloading the address back must give the file's exact bytes.
		try (InputStream in = new URL(url).openStream()) {
			assertArrayEquals(Files.readAllBytes(log.toPath()), in.readAllBytes());
		}
		// The Unity message names the receiver object, its method and SendMessageSuccess.
		assertEquals("[GameHost, OnElvaMessage, SendMessageSuccess]", Arrays.toString(UnityPlayer.sentMessages.get(unity)));

		s.leave();
	}

	@Test
	public void sendsOnlyTextLogsAndOnlyWhenTheServerAllowsIt() throws Exception {
		StubServer stub = Launch.stub();
		Launch.begin();
		// Uploads need the upload address from the stub's init reply, so it is waited for.
		Launch.waitFor("the init reply", 10000, () -> NetMQTT.getUploadUrl() != null && NetMQTT.getUploadUrl().startsWith(stub.baseUrl()));
		File dir = RuntimeEnvironment.getApplication().getCacheDir();
		File picture = new File(dir, "screen.png");
		File log = new File(dir, "game.log");
		File bytes = new File(dir, "crash.BYTES");
		for (File file : new File[] { picture, log, bytes }) {
			Files.write(file.toPath(), "data".getBytes());
		}

		// Three attempts: a PNG, a .log while the flag is off, and a .BYTES file with the flag on;
		// only the last is expected to upload.
		ABMediaUtil.startUploadLogFile(picture.getAbsolutePath());
		ElvaServiceController.isOpenUploadLogFile = false;
		ABMediaUtil.startUploadLogFile(log.getAbsolutePath());
		ElvaServiceController.isOpenUploadLogFile = true;
		ABMediaUtil.startUploadLogFile(bytes.getAbsolutePath());

		Launch.waitFor("the upload", 10000, () -> Launch.request(stub, "/FileService/api/upload") != null);
		// The extra wait lets a late second upload arrive before the count is checked.
		Launch.idle(500);
		assertEquals(1, Launch.requests(stub, "/FileService/api/upload").size());
		assertTrue(Launch.request(stub, "/FileService/api/upload").body.contains("filename=\"crash.BYTES\""));
	}
}
