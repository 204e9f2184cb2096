/*
 * Runs on a worker thread to animate a chat message's file upload progress. run polls
 * ABUploadFileUtil for the real percentage and moves the shown value toward it in random steps.
 * When it is done, it swaps the message contents to the uploaded URL when one is available and
 * clears the uploading flag.
 */
package com.miraro.chatbot.core.mqtt;

import android.text.TextUtils;

import com.miraro.chatbot.model.ChatMsg;
import com.miraro.chatbot.utils.ABUploadFileUtil;
import com.miraro.chatbot.view.ProcessImageView;

import java.util.Random;

public class ProcessTask implements Runnable {

	private int progress = 0;
	private Random r;
	private ChatMsg msg;
	private String fileName;
	private String fileType;
	private ProcessImageView uploadImage;

	public ProcessTask(ProcessImageView uploadImageView, ChatMsg chatMsg) {
		this.uploadImage = uploadImageView;
		this.msg = chatMsg;
		fileName = msg.getContents();
		fileType = msg.getImgFlag();
		r = new Random();
	}

	@Override
	public void run() {
		// Loops until progress reaches 100, sleeping 100 to 199 ms between polls; it does not stop
		// early on interrupt.
		while (true) {
			uploadImageProcess();
			if (progress >= 100) {
				String url = ABUploadFileUtil.getUploadUrl(msg.getContents());
				if (!TextUtils.isEmpty(url)) {
					msg.setLocalFilePath(msg.getContents());
					msg.setContents(url);
				}
				msg.setUploading(false);
				break;
			} else {
				sleep();
			}
		}
	}

	private int lastProcess = 0;

	private void uploadImageProcess() {
		int process = ABUploadFileUtil.getFileProcess(fileName);
		// If the real percentage dropped below the shown value, the bar snaps down to it.
		if (progress > process) {
			progress = process;
			uploadImage.setProgress(progress, fileType);
		}
		if (process < 100) {
			if (progress < process) {
				// The step is 0 to 4.9, and the compound assignment truncates it; for example,
				// progress 10 with nextInt 37 gives 13.7, stored as 13.
				progress += r.nextInt(50) * 0.1f;
				if (progress > process) {
					progress = process;
				}
				uploadImage.setProgress(progress, fileType);
			}
		} else if (process == 100) {
			if (progress < process) {
				while (progress < 100) {
					// Once the real upload reaches 100, the bar climbs 10 to 14 per step, capped
					// at 100, sleeping between steps.
					progress += r.nextInt(5) + 10;
					if (progress > 100) {
						progress = 100;
					}
					uploadImage.setProgress(progress, fileType);
					sleep();
				}
			}
		}
		if (progress >= 100) {
			// 101 is passed to the view to mark completion, distinct from the last visible step at
			// 100.
			uploadImage.setProgress(101, fileType); // 大于100
		}

	}

	private void sleep() {
		try {
			Thread.sleep(r.nextInt(100) + 100);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
}
