/*
 * Opens a logged-in conversation and has the stub push an agent message with a picture address.
 * Tapping that row shows imageViewFull and hides rl_id1, and back swaps them again. A picked .mp4
 * is then uploaded through the video endpoint and sent with imgFlag 2. Tapping its row plays the
 * local file in videoView until back is pressed.
 */
package com.miraro.chatbot.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.VideoView;

import com.daltelio.qidong.Launch;
import com.miraro.chatbot.ChatMainActivity;
import com.miraro.chatbot.ChatScreen;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import stubserver.StubServer;

/**
 * Tapping a picture row opens the full picture, tapping a video row plays the video.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaViewTest {

	@Test
	public void aPictureOpensFullScreenAndASentVideoPlays() throws Exception {
		// a phone's shared storage is mounted; Robolectric's starts unmounted
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ChatScreen s = ChatScreen.openLoggedIn();
		ChatMainActivity chat = s.chat;
		StubServer stub = s.stub;
		// Media rows are checked in conversation mode, not in the bot chat.
		s.view("ab__btn_conversation").performClick();

		// pushChat delivers the message to the user's uid as if an agent had sent it.
		stub.push(s.uid(), "pushChat", new JSONObject().put("msg", stub.baseUrl() + "/Elva/img/event.png")
				.put("nickname", "Agent Mia").put("time", System.currentTimeMillis()).toString());
		Launch.waitFor("the agent's picture", 10000, () -> {
			View row = s.lastShownRow();
			View picture = row == null ? null : Launch.view(row, "ab__msg_left_img");
			// The wait ends only when the picture is shown and clickable, so the tap below reaches
			// its handler.
			return picture != null && picture.isShown() && picture.hasOnClickListeners();
		});
		Launch.view(s.lastShownRow(), "ab__msg_left_img").performClick();
		ImageView full = s.view("imageViewFull");
		assertTrue(full.isShown());
		assertNotNull(full.getDrawable());
		assertFalse(s.view("rl_id1").isShown());
		chat.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertFalse(full.isShown());
		assertTrue(s.view("rl_id1").isShown());

		File clip = new File(chat.getCacheDir(), "clip.mp4");
		// The file is 4096 zero bytes, and the test checks only the upload's form fields and file
		// name.
		Files.write(clip.toPath(), new byte[4096]);
		s.pick(clip);
		JSONObject sent = s.await("chat.private", 1).json();
		// Videos use imgFlag 2, while pictures use 1 in MediaUploadTest.
		assertEquals("2", sent.getString("imgFlag"));
		assertTrue(sent.getString("msg"), sent.getString("msg").startsWith(stub.baseUrl() + "/files/"));
		// Videos go to /elva/api/uploadapi/video, not to the FileService upload used for pictures.
		String upload = Launch.request(stub, "/elva/api/uploadapi/video").body;
		assertTrue(upload.contains("name=\"siga\"") && upload.contains("filename=\"clip.mp4\""));

		View video = Launch.view(s.list(), "ab__upload_img");
		video.performClick();
		VideoView player = s.view("videoView");
		assertTrue(s.view("rl_id3").isShown());
		assertTrue(player.isShown() && player.isPlaying());
		// The player uses the local file path, not the uploaded address.
		assertEquals(clip.getAbsolutePath(), shadowOf(player).getVideoPath());
		chat.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// Back closes the player, just as it closed the full picture.
		assertFalse(player.isShown());

		s.leave();
	}
}
