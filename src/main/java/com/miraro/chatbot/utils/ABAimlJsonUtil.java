package com.miraro.chatbot.utils;

import com.miraro.chatbot.FAQActivity;
import com.miraro.chatbot.bot.AIBotManager;
import com.miraro.chatbot.controller.ElvaServiceController;
import com.miraro.chatbot.core.handler.SendFaqTask;
import com.miraro.chatbot.core.handler.SendFaqYYTask;
import com.miraro.chatbot.data.ElvaData;
import com.miraro.chatbot.data.ElvaDbData;
import com.miraro.chatbot.view.ChatServiceActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import org.fusesource.mqtt.client.Callback;
import org.json.JSONObject;

/**
 * Handles the files named by the init reply: gets the AIML and FAQ files from the CDN through
 * ABDownloadUtil, starts the local bot and stores the FAQ files in the databases. Without a FAQ
 * file, or when it cannot be downloaded or parsed, the FAQ data is requested from the server
 * (SendFaqTask, SendFaqYYTask).
 */
public class ABAimlJsonUtil {

	/**
	 * Gets the FAQ AIML file if needed, then starts the bot without story mode.
	 */
	public static void disposeFaqAimlFile(String cdnUrl, String faqAimlFileName, final String storyAimlFileNameSave, final String faqAimlFileNameSave) {
		if (CommonUtils.isEmpty(cdnUrl) || CommonUtils.isEmpty(faqAimlFileName)) {
			return;
		}
		ABDownloadUtil.isDownloadAimlFile(cdnUrl, "", faqAimlFileName, faqAimlFileNameSave, new Callback<Void>() {
			@Override
			public void onSuccess(Void value) {
				ABDownloadUtil.deleteOldAimlFile(storyAimlFileNameSave, faqAimlFileNameSave);
				initBot(false);
			}

			@Override
			public void onFailure(Throwable value) {
				AIBotManager.isLocalGetData = false;
			}
		});
	}

	/**
	 * Gets the story AIML file if needed, then starts the bot in story mode. Without a story file
	 * name a story file saved earlier is used, if there is one.
	 */
	public static void disposeStoryAimlFile(String cdnUrl, String storyAimlFileName, final String storyAimlFileNameSave, final String faqAimlFileNameSave) {
		if (!CommonUtils.isEmpty(cdnUrl) && !CommonUtils.isEmpty(storyAimlFileName)) {
			ABDownloadUtil.isDownloadAimlFile(cdnUrl, storyAimlFileName, "", storyAimlFileNameSave, new Callback<Void>() {
				@Override
				public void onSuccess(Void value) {
					ABDownloadUtil.deleteOldAimlFile(storyAimlFileNameSave, faqAimlFileNameSave);
					initBot(true);
				}

				@Override
				public void onFailure(Throwable value) {
					AIBotManager.isLocalGetData = false;
				}
			});
		} else {
			String downloadFilePath = ElvaServiceController.getInstance().getManufacturerInfo().getDownloadFilePath();
			if (!CommonUtils.isEmpty(downloadFilePath) && !CommonUtils.isEmpty(storyAimlFileNameSave)
					&& ABDownloadUtil.fileIsExists(downloadFilePath + "aiml/" + ElvaData.getInstance().getUserLanguage() + "/" + storyAimlFileNameSave)) {
				initBot(true);
			} else {
				AIBotManager.isLocalGetData = false;
			}
		}
	}

	/**
	 * Gets the FAQ file if needed and stores it in ElvaDbData. ABDownloadUtil calls back only when
	 * the file is new or the stored data is of another language.
	 */
	public static void disposeFaqFile(String cdnUrl, final String faqFileName) {
		final String downloadFilePath = ElvaServiceController.getInstance().getManufacturerInfo().getDownloadFilePath();
		if (CommonUtils.isEmpty(cdnUrl) || CommonUtils.isEmpty(faqFileName) || CommonUtils.isEmpty(downloadFilePath)) {
			sendFaqTask();
			return;
		}
		ABDownloadUtil.isDownloadFaqFile(cdnUrl, faqFileName, new Callback<Void>() {
			@Override
			public void onSuccess(Void value) {
				ABDownloadUtil.deleteOldFaqFile(faqFileName);
				if (parseFaqFile(new File(downloadFilePath + "json/faq/" + ElvaData.getInstance().getUserLanguage() + "/" + faqFileName))) {
					FAQActivity faqActivity = ChatServiceActivity.getFaqActivity();
					if (faqActivity != null) {
						faqActivity.refreshAndCloseProgressLoadingDialog();
					}
				} else {
					sendFaqTask();
				}
			}

			@Override
			public void onFailure(Throwable value) {
				sendFaqTask();
			}
		});
	}

	/**
	 * Gets the OP FAQ file if needed and stores it in ElvaYYDbData, the same way.
	 */
	public static void disposeFaqYYFile(String cdnUrl, final String faqyyFileName) {
		final String downloadFilePath = ElvaServiceController.getInstance().getManufacturerInfo().getDownloadFilePath();
		if (CommonUtils.isEmpty(cdnUrl) || CommonUtils.isEmpty(faqyyFileName) || CommonUtils.isEmpty(downloadFilePath)) {
			new Thread(new SendFaqYYTask()).start();
			return;
		}
		ABDownloadUtil.isDownloadFaqOPFile(cdnUrl, faqyyFileName, new Callback<Void>() {
			@Override
			public void onSuccess(Void value) {
				ABDownloadUtil.deleteOldFaqOPFile(faqyyFileName);
				boolean hasData = false;
				try {
					hasData = SendFaqYYTask.parseResponseData(readFile(new File(downloadFilePath + "json/faqop/" + ElvaData.getInstance().getUserLanguage() + "/" + faqyyFileName)));
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (!hasData) {
					new Thread(new SendFaqYYTask()).start();
				}
			}

			@Override
			public void onFailure(Throwable value) {
				new Thread(new SendFaqYYTask()).start();
			}
		});
	}

	/**
	 * Offline: stores the FAQ file downloaded earlier for the user's language, if any. The
	 * newest file is taken; deleteOldFaqFile normally leaves only one.
	 */
	public static void parseFaqFileLocal() {
		String downloadFilePath = ElvaServiceController.getInstance().getManufacturerInfo().getDownloadFilePath();
		if (CommonUtils.isEmpty(downloadFilePath)) {
			return;
		}
		File[] files = new File(downloadFilePath + "json/faq/" + ElvaData.getInstance().getUserLanguage()).listFiles();
		File newest = null;
		if (files != null) {
			for (File file : files) {
				if (file.isFile() && (newest == null || file.lastModified() > newest.lastModified())) {
					newest = file;
				}
			}
		}
		if (newest != null) {
			parseFaqFile(newest);
		}
	}

	/**
	 * Requests the FAQ data from the server on a new thread.
	 */
	public static void sendFaqTask() {
		new Thread(new SendFaqTask()).start();
	}

	/**
	 * Stores a FAQ file ({faqkey, faqlist}, as the faqs reply) the way SendFaqTask stores a reply,
	 * and sets ElvaData.isHavaLocalData. Returns true when rows were stored.
	 */
	private static boolean parseFaqFile(File file) {
		boolean hasData = false;
		try {
			JSONObject resultObj = new JSONObject(readFile(file));
			ElvaServiceController.getInstance().hasSaveFaq = false;
			AIBotManager.isSWLanguage = false;
			hasData = new ElvaDbData().saveAllData(resultObj.getJSONArray("faqlist"));
			ElvaData.isHavaLocalData = hasData;
			ElvaData.getInstance().setFaqDbKey(resultObj.optString("faqkey"));
			ABSharePreferenceUtil.saveBoolean(ABSharePreferenceUtil.AB_IS_FIRST_INIT, true);
			ABSharePreferenceUtil.saveSPString(ABSharePreferenceUtil.AB_SQLITE_FAQ_LANGUAGE, ElvaServiceController.getInstance().getUserInfo().getLanguage());
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			ElvaServiceController.getInstance().hasSaveFaq = true;
		}
		return hasData;
	}

	/**
	 * Reads a file as ABDownloadUtil wrote it (platform charset); lines are joined without
	 * separators.
	 */
	private static String readFile(File file) throws IOException {
		StringBuilder stringBuilder = new StringBuilder();
		BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
		try {
			String line;
			while ((line = br.readLine()) != null) {
				stringBuilder.append(line);
			}
		} finally {
			br.close();
		}
		return stringBuilder.toString();
	}

	private static void initBot(boolean isStory) {
		// The files were saved under ElvaData's user language, so the bot is loaded from there.
		AIBotManager.initBot(ElvaServiceController.getInstance().getManufacturerInfo().getAppId(),
				ElvaData.getInstance().getUserLanguage(), isStory);
	}
}
