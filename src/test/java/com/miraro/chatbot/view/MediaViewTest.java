package com.miraro.chatbot.view;

import static com.miraro.chatbot.utils.ChatSession.await;
import static com.miraro.chatbot.utils.ChatSession.last;
import static com.miraro.chatbot.utils.ChatSession.pick;
import static com.miraro.chatbot.utils.ChatSession.request;
import static com.miraro.chatbot.utils.ChatSession.row;
import static com.miraro.chatbot.utils.ChatSession.view;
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
import com.miraro.chatbot.utils.ChatSession;
import com.miraro.chatbot.utils.ResUtils;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import stubserver.StubServer;

/**
 * J12: tapping a picture row opens the full picture, tapping a video row plays the video.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaViewTest {

	@Test
	public void aPictureOpensFullScreenAndASentVideoPlays() throws Exception {
		StubServer stub = Launch.stub();
		stub.reset();
		// a phone's shared storage is mounted; Robolectric's starts unmounted
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ChatMainActivity chat = ChatSession.open(stub);
		view(chat, "ab__btn_conversation").performClick();

		stub.push(last(stub, "login").uid, "pushChat", new JSONObject().put("msg", stub.baseUrl() + "/Elva/img/event.png")
				.put("nickname", "Agent Mia").put("time", System.currentTimeMillis()).toString());
		Launch.waitFor("the agent's picture", 10000, () -> {
			View row = row(chat, -1);
			View picture = row == null ? null : row.findViewById(ResUtils.getId(chat, "id", "ab__msg_left_img"));
			return picture != null && picture.isShown() && picture.hasOnClickListeners();
		});
		row(chat, -1).findViewById(ResUtils.getId(chat, "id", "ab__msg_left_img")).performClick();
		ImageView full = (ImageView) view(chat, "imageViewFull");
		assertTrue(full.isShown());
		assertNotNull(full.getDrawable());
		assertFalse(view(chat, "rl_id1").isShown());
		chat.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertFalse(full.isShown());
		assertTrue(view(chat, "rl_id1").isShown());

		File clip = new File(chat.getCacheDir(), "clip.mp4");
		Files.write(clip.toPath(), new byte[4096]);
		pick(chat, clip);
		JSONObject sent = await(stub, "chat.private", 1).json();
		assertEquals("2", sent.getString("imgFlag"));
		assertTrue(sent.getString("msg"), sent.getString("msg").startsWith(stub.baseUrl() + "/files/"));
		String upload = request(stub, "/elva/api/uploadapi/video").body;
		assertTrue(upload.contains("name=\"siga\"") && upload.contains("filename=\"clip.mp4\""));

		View video = view(chat, "ab__msg_list").findViewById(ResUtils.getId(chat, "id", "ab__upload_img"));
		video.performClick();
		VideoView player = (VideoView) view(chat, "videoView");
		assertTrue(view(chat, "rl_id3").isShown());
		assertTrue(player.isShown() && player.isPlaying());
		assertEquals(clip.getAbsolutePath(), shadowOf(player).getVideoPath());
		chat.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertFalse(player.isShown());

		ChatSession.leave(stub, chat);
	}
}
