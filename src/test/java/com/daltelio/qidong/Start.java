package com.daltelio.qidong;

import android.view.View;
import android.widget.EditText;

import com.miraro.chatbot.ChatMainActivity;
import com.miraro.chatbot.utils.ResUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

/**
 * The start command's host (see README): runs the launcher under Robolectric against the stub
 * backend, prints what the chat screen shows, types each line of standard input into the chat
 * and sends it, prints the answers as they come, and leaves the chat at the end of input.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	private static final String EOF = "\u0000";

	public static void main(String[] args) {
		Result result = new JUnitCore().run(Start.class);
		result.getFailures().forEach(f -> System.err.println(f.getTrace()));
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void run() throws Exception {
		StubServer stub = Launch.stub();
		Launch.begin();
		ChatMainActivity chat = Launch.follow(ChatMainActivity.class);
		LinkedBlockingQueue<String> input = readInput();
		List<String> shown = new ArrayList<String>();
		print(chat, shown, 3000);
		EditText edit = (EditText) chat.findViewById(ResUtils.getId(chat, "id", "ab__input_edit"));
		View send = chat.findViewById(ResUtils.getId(chat, "id", "ab__input_send_btn"));
		while (true) {
			String line = input.poll(50, TimeUnit.MILLISECONDS);
			if (line == null) {
				print(chat, shown, 50);
				continue;
			}
			if (line == EOF) {
				break;
			}
			edit.setText(line);
			send.performClick();
			print(chat, shown, 1000);
		}
		chat.onBackPressed();
		stub.awaitCommand("logout", 10000);
		Launch.idle(500);
		System.out.println("-- left the chat");
	}

	/** Runs the screen for a while, then prints the texts it shows that were not printed yet. */
	private static void print(ChatMainActivity chat, List<String> shown, long millis) {
		Launch.idle(millis);
		List<String> now = Launch.texts(chat);
		int common = 0;
		while (common < shown.size() && common < now.size() && shown.get(common).equals(now.get(common))) {
			common++;
		}
		for (String text : now.subList(common, now.size())) {
			System.out.println(text);
		}
		shown.clear();
		shown.addAll(now);
	}

	private static LinkedBlockingQueue<String> readInput() {
		final LinkedBlockingQueue<String> queue = new LinkedBlockingQueue<String>();
		Thread reader = new Thread(() -> {
			try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
				String line;
				while ((line = in.readLine()) != null) {
					queue.add(line);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			queue.add(EOF);
		}, "stdin");
		reader.setDaemon(true);
		reader.start();
		return queue;
	}
}
