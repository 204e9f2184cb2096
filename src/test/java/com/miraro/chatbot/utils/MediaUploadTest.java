package com.miraro.chatbot.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Environment;
import android.view.View;

import com.daltelio.qidong.Launch;
import com.miraro.chatbot.ChatScreen;
import com.miraro.chatbot.model.ChatMsg;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/**
 * A file picked in the conversation is uploaded to the stub and its address sent to the
 * agent (to the bot when the user has gone back to it meanwhile); the rules that decide what is
 * uploaded and how.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaUploadTest {
	private ChatScreen s;

	@Before
	public void openConversation() {
		// a phone's shared storage is mounted; Robolectric's starts unmounted
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		s = ChatScreen.openLoggedIn();
		s.view("ab__btn_conversation").performClick();
		Launch.idle(200);
	}

	@After
	public void leave() {
		s.leave();
	}

	@Test
	public void pickedPictureIsUploadedAndItsAddressSentWhileTheRowShowsTheProgress() throws Exception {
		File png = picture("pic.png", 128);
		// a slow network: the stub answers the upload after two seconds
		s.stub.delayUploads(2000);
		Intent picker = s.pick(png);
		// the init reply switched video uploads on
		assertArrayEquals(new String[] { "image/*", "video/*" }, picker.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));

		Launch.waitFor("the row to show the progress", 10000, () -> {
			List<String> drawn = drawUpload();
			return drawn != null && drawn.size() == 1 && drawn.get(0).matches("\\d\\d?%");
		});
		Launch.waitFor("the upload to finish", 10000, () -> picture().getContents().startsWith("https:"));
		Launch.waitFor("the row to drop the progress", 10000, () -> drawUpload() != null && drawUpload().isEmpty());

		JSONObject sent = s.await("chat.private", 1).json();
		assertEquals("1", sent.getString("imgFlag"));
		String url = sent.getString("msg");
		assertTrue(url, url.startsWith(s.stub.baseUrl() + "/files/"));
		assertTrue(Launch.request(s.stub, "/FileService/api/upload").body.contains("name=\"fileName\"\r\n\r\npic.png\r\n"));
		try (InputStream in = new URL(url).openStream()) {
			assertArrayEquals(Files.readAllBytes(png.toPath()), in.readAllBytes());
		}
		assertEquals(url, picture().getContents());
		assertEquals("file://" + png.getAbsolutePath(), picture().getLocalFilePath());
	}

	@Test
	public void uploadThatEndsAfterTheUserWentBackToTheBotGoesToTheBot() throws Exception {
		s.stub.delayUploads(1000);
		s.pick(picture("pic.png", 8));
		s.chat.onBackPressed();
		assertFalse(s.chat.getisShowConversation());

		JSONObject sent = s.await("alice.message.chat", 1).json();
		assertEquals("1", sent.getString("imgFlag"));
		assertTrue(sent.getString("msg").startsWith(s.stub.baseUrl() + "/files/"));
		assertEquals(0, Launch.count(s.stub, "chat.private"));
	}

	@Test
	public void uploadsOnlyPicturesAndVideosAndShrinksLargePictures() throws Exception {
		File text = new File(s.chat.getCacheDir(), "notes.txt");
		Files.write(text.toPath(), "my notes".getBytes());
		s.pick(text);
		assertEquals(s.chat.getString(ResUtils.getId(s.chat, "string", "media_upload_err_format")), ShadowToast.getTextOfLatestToast());

		File video = new File(s.chat.getCacheDir(), "long.mp4");
		try (RandomAccessFile file = new RandomAccessFile(video, "rw")) {
			file.setLength(21L << 20);
		}
		s.pick(video);
		assertEquals("The video is too large. The limit is 20 MB.", ShadowToast.getTextOfLatestToast());
		Launch.idle(300);
		assertEquals(null, Launch.request(s.stub, "upload"));

		File large = picture("large.png", 1200);
		assertTrue(large.length() > 4000 * 1000);
		s.pick(large);
		s.await("chat.private", 1);
		StubServer.Request upload = Launch.request(s.stub, "/FileService/api/upload");
		assertFalse(upload.body.contains("large.png"));
		assertTrue(upload.body.length() < large.length() / 2);
		assertEquals(1, Launch.count(s.stub, "chat.private"));
	}

	/** The texts that the upload view of the user's picture row draws now; null while it is not shown. */
	private List<String> drawUpload() {
		List<String> drawn = new ArrayList<String>();
		Canvas canvas = new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawText(String text, float x, float y, Paint paint) {
				drawn.add(text);
			}
		};
		// the only row with an upload view is the user's picture
		View image = Launch.view(s.list(), "ab__upload_img");
		if (image == null || !image.isShown()) {
			return null;
		}
		image.draw(canvas);
		return drawn;
	}

	/** The user's picture row in the conversation, or null. */
	private ChatMsg picture() {
		for (ChatMsg msg : s.chat.getConversationDataList()) {
			if ("1".equals(msg.getImgFlag()) && msg.getDirect() == 0) {
				return msg;
			}
		}
		return null;
	}

	/** A PNG of size x size random pixels. */
	private File picture(String name, int size) throws Exception {
		BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
		Random random = new Random(size);
		for (int x = 0; x < size; x++) {
			for (int y = 0; y < size; y++) {
				image.setRGB(x, y, random.nextInt());
			}
		}
		File file = new File(s.chat.getCacheDir(), name);
		ImageIO.write(image, "png", file);
		return file;
	}
}
