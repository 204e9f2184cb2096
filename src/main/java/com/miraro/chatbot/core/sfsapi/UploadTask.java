package com.miraro.chatbot.core.sfsapi;

import android.app.Activity;

import com.miraro.chatbot.utils.ABUploadFileUtil;

import java.io.File;

/**
 * Uploads a picked image ("1") or video ("2") on its own thread; the upload result is posted to
 * the chat under timeStamp (ABUploadFileUtil.uploadFile).
 */
public class UploadTask implements Runnable {

	private Activity activity;
	private File file;
	private String imFlag;
	private String timeStamp;

	public UploadTask(Activity activity, File file, String imFlag, String timeStamp) {
		this.activity = activity;
		this.file = file;
		this.imFlag = imFlag;
		this.timeStamp = timeStamp;
	}

	@Override
	public void run() {
		ABUploadFileUtil.uploadFile(activity, file, imFlag, timeStamp);
	}
}
