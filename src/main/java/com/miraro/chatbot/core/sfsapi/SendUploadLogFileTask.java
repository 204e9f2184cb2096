/*
 * Uploads a host log file to the upload address as a multipart POST, then forwards the returned
 * file URL to the agent as a text conversation message. upload writes the text parts in a fixed
 * order, then the file part and the closing boundary. It returns the body only for an HTTP 200.
 * run parses "url" from that body and sends a CBConversationCommand through NetController under
 * the same timeStamp that went into the form. Any failure is only printed, and no message is sent.
 */
package com.miraro.chatbot.core.sfsapi;

import android.text.TextUtils;

import com.miraro.chatbot.controller.ElvaServiceController;
import com.miraro.chatbot.controller.NetController;
import com.miraro.chatbot.core.mqtt.NetMQTT;
import com.miraro.chatbot.model.UserInfo;
import com.miraro.chatbot.net.command.CBConversationCommand;
import com.miraro.chatbot.utils.ABUploadFileUtil;
import com.miraro.chatbot.utils.Constants;
import com.miraro.chatbot.utils.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Uploads a host log file (.txt/.log/.bytes) the agent asked for to the upload address of the
 * init reply (multipart, the same parts as an image upload with fileType = the file extension),
 * then sends the returned file URL to the agent as a conversation message under timeStamp.
 */
public class SendUploadLogFileTask implements Runnable {

	private File logFile;
	private String timeStamp;

	public SendUploadLogFileTask(File logFile, String timeStamp) {
		this.logFile = logFile;
		this.timeStamp = timeStamp;
	}

	@Override
	public void run() {
		try {
			// upload returns null for a non-200 answer; TextUtils.isEmpty treats null the same as
			// an empty body.
			String result = upload();
			Log.o().out1("Elva SendUploadLogFileTask result:" + result);
			if (TextUtils.isEmpty(result)) {
				return;
			}
			String url = new JSONObject(result).optString("url");
			// A JSON null can come back from optString as the text "null", so that value is
			// treated as missing too.
			if (TextUtils.isEmpty(url) || "null".equals(url)) {
				return;
			}
			// timeStamp must parse as a long. If it does not, the NumberFormatException is caught
			// and no message is sent.
			CBConversationCommand command = new CBConversationCommand(url, Constants.TypeText, Long.parseLong(timeStamp));
			NetController.getInstance().sendClientRequest(command);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the reply body of a 200 answer, else null.
	 */
	private String upload() throws Exception {
		// A random UUID boundary is very unlikely to appear inside the file bytes, where it would
		// end the part early.
		String boundary = UUID.randomUUID().toString();
		String prefix = "--", lineEnd = "\r\n";
		String fileName = logFile.getName();

		UserInfo userInfo = ElvaServiceController.getInstance().getUserInfo();
		// LinkedHashMap keeps the parts in insertion order, so they are written in the order
		// listed below.
		Map<String, String> parts = new LinkedHashMap<String, String>();
		parts.put("appId", ElvaServiceController.getInstance().getManufacturerInfo().getAppId());
		parts.put("appKey", ElvaServiceController.getInstance().getManufacturerInfo().getAppKey());
		parts.put("domain", ElvaServiceController.getInstance().getManufacturerInfo().getDomain());
		parts.put("timestamp", timeStamp);
		parts.put("deviceid", ElvaServiceController.getInstance().getDeviceInfo().getDeviceId());
		parts.put("sdkVersion", Constants.SDK_VERSION);
		parts.put("serverId", userInfo.getServerId());
		parts.put("userid", userInfo.getUserId());
		// Example: "Game.LOG" gives "log". For a name with no dot, lastIndexOf returns -1, so the
		// substring starts at 0 and the whole lowercased name is sent.
		parts.put("fileType", fileName.substring(fileName.lastIndexOf('.') + 1).toLowerCase());
		parts.put("fileName", fileName);

		HttpURLConnection conn = (HttpURLConnection) new URL(NetMQTT.getUploadUrl()).openConnection();
		conn.setReadTimeout(ABUploadFileUtil.TIME_OUT);
		conn.setConnectTimeout(ABUploadFileUtil.TIME_OUT);
		conn.setDoInput(true);
		conn.setDoOutput(true);
		conn.setUseCaches(false);
		conn.setRequestMethod("POST");
		conn.setRequestProperty("Charset", ABUploadFileUtil.CHARSET);
		conn.setRequestProperty("connection", "keep-alive");
		conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
		try {
			DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
			for (Map.Entry<String, String> part : parts.entrySet()) {
				// A null value, such as a missing server id, is written as an empty part rather
				// than the text "null".
				String value = part.getValue() == null ? "" : part.getValue();
				dos.write((prefix + boundary + lineEnd
						+ "Content-Disposition: form-data; name=\"" + part.getKey() + "\"" + lineEnd + lineEnd
						+ value + lineEnd).getBytes(ABUploadFileUtil.CHARSET));
			}
			// The file part's headers end with a blank line, and the raw file bytes follow right
			// after.
			dos.write((prefix + boundary + lineEnd
					+ "Content-Disposition: form-data; name=\"file\";filename=\"" + fileName + "\"" + lineEnd
					+ "Content-Type: application/octet-stream; charset=" + ABUploadFileUtil.CHARSET + lineEnd + lineEnd)
					.getBytes(ABUploadFileUtil.CHARSET));
			InputStream is = new FileInputStream(logFile);
			byte[] bytes = new byte[1024];
			int len;
			try {
				// Only the len bytes actually read are written, so a last chunk shorter than 1024
				// bytes adds no stale bytes.
				while ((len = is.read(bytes)) != -1) {
					dos.write(bytes, 0, len);
				}
			} finally {
				is.close();
			}
			// The line break ends the file content, then "--boundary--" closes the whole multipart
			// body.
			dos.write((lineEnd + prefix + boundary + prefix + lineEnd).getBytes());
			dos.flush();

			// On a non-200 answer the body is not read; the finally block still disconnects.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// The same 1024-byte buffer and len variable are reused to collect the reply body.
			while ((len = in.read(bytes)) != -1) {
				baos.write(bytes, 0, len);
			}
			in.close();
			return new String(baos.toByteArray(), ABUploadFileUtil.CHARSET);
		} finally {
			conn.disconnect();
		}
	}
}
