/*
 * Fetches the FAQ and bot file names for the user's language and sets up the local FAQ data and
 * the chat bot from them. run posts the app and device identity, SDK version, phone info and
 * language to the API domain's GetFaqFileNames endpoint. When the reply is empty it retries once,
 * against the accelerate domain or a fallback init URL. parseResponse reads a CDN URL and file
 * names from the JSON reply and keeps the URL in cdnUrl for the download helpers. It then loads
 * the FAQ JSON into the database or falls back to SendFaqTask, downloads the AIML files and calls
 * AIBotManager.initBot, and starts the YY and form FAQ tasks. AIBotManager.isLocalGetData is
 * cleared at the start, and again when no story file can be used.
 */
package com.miraro.chatbot.bot;

import android.content.Context;
import android.text.TextUtils;

import com.miraro.chatbot.controller.ElvaServiceController;
import com.miraro.chatbot.core.handler.SendFaqTask;
import com.miraro.chatbot.core.handler.SendFaqTaskForm;
import com.miraro.chatbot.core.handler.SendFaqYYTask;
import com.miraro.chatbot.core.mqtt.NetMQTT;
import com.miraro.chatbot.data.ElvaData;
import com.miraro.chatbot.data.ElvaDbData;
import com.miraro.chatbot.model.ManufacturerInfo;
import com.miraro.chatbot.utils.CommonUtils;
import com.miraro.chatbot.utils.Constants;
import com.miraro.chatbot.utils.HttpURLData;
import com.miraro.chatbot.utils.Log;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

import org.fusesource.mqtt.client.Callback;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * switch FAQ lan request
 */
public class SendSwitchLanRequestTask implements Runnable {
	/**
	 * Only used to collect phone info for the request.
	 */
	private Context mContext;
	/**
	 * Set by parseResponse before either download helper runs, and both helpers read it; optString
	 * makes it "" when the reply has no cdnUrl.
	 */
	private String cdnUrl;

	public SendSwitchLanRequestTask(Context mContext) {
		this.mContext = mContext;
	}

	@Override
	public void run() {
		try {
            // Cleared at the start of each run; nothing in this class sets it back to true.
            AIBotManager.isLocalGetData = false;
            System.out.println("Elva SendSwitchLanRequestTask start ----! ");
			StringBuilder urlBuilder = new StringBuilder();
			urlBuilder.append("https://");
			urlBuilder.append(NetMQTT.getApiDomain());
			urlBuilder.append("/elva/form/GetFaqFileNames");
            String urlStr = urlBuilder.toString();
			// Sent as the POST form fields; the same map is reused for the retry.
			Map<String, String> dataMap = new HashMap<String, String>();
			ManufacturerInfo manufacturerInfo = ElvaServiceController.getInstance().getManufacturerInfo();
			dataMap.put("appId", manufacturerInfo.getAppId());
			dataMap.put("appKey", manufacturerInfo.getAppKey());
			dataMap.put("domain", manufacturerInfo.getDomain());
			dataMap.put("deviceid", ElvaServiceController.getInstance().getDeviceInfo().getDeviceId());
			dataMap.put("sdkVersion", Constants.SDK_VERSION);
			String gameInfo = NetMQTT.getPhoneInfoForWeb(mContext).toString();
			dataMap.put("gameInfo", gameInfo);
			dataMap.put("lan", ElvaData.getInstance().getUserLanguage());
			HttpURLData httpURLData = new HttpURLData(urlStr);
			httpURLData.sendPostHttpRequest(dataMap);
			String responseStr = httpURLData.getResponseData();
			// An empty or null reply is retried exactly once. The retry goes to /elva/api/init on
			// the controller's accelerate domain if one is set, otherwise to the fallback constant
			// forced to https.
			if (TextUtils.isEmpty(responseStr)) {
				System.out.println("Elva sendHttpRequest responseStr is null!! Try fallback URL");
				String accelerateDomain = ElvaServiceController.getInstance().getAccelerateDomain();
				if (!accelerateDomain.isEmpty()) {
					String fallbackUrl = String.format("https://%s/elva/api/init", accelerateDomain);
					System.out.println("Elva sendHttpRequest fallbackUrl is:" + fallbackUrl);
					httpURLData = new HttpURLData(fallbackUrl);
				} else {
					httpURLData = new HttpURLData(toHttpsUrl(Constants.SDK_INIT_URL_FALLBACK));
				}
				httpURLData.sendPostHttpRequest(dataMap);
				responseStr = httpURLData.getResponseData();
				// A second empty reply ends the task, so there is no FAQ download, no FAQ task and
				// no bot setup.
				if (TextUtils.isEmpty(responseStr)) {
					System.out.println("Elva sendHttpRequest responseStr is still null!! ");
					return;
				}
			}
			parseResponse(responseStr);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static String toHttpsUrl(String url) {
		if (url != null && url.regionMatches(true, 0, "http://", 0, 7)) {
			return "https://" + url.substring(7);
		}
		return url;
	}

	private void parseResponse(String responseStr) {
		try {
			JSONObject resultObj = new JSONObject(responseStr);
			cdnUrl = resultObj.optString("cdnUrl");
			// optString gives "" for a missing key, and any quote characters are stripped, so a
			// value sent as "a.json" with its quotes becomes a.json.
			final String faqFileName = resultObj.optString("faqFileName").replace("\"","");
			String storyAimlFileName = resultObj.optString("storyAimlFileName").replace("\"","");
			String faqAimlFileName = resultObj.optString("faqAimlFileName").replace("\"","");
			// These are the saved names for the story (flag true) and FAQ (flag false) AIML files;
			// both are passed to each download so that a success there can delete the older
			// copies.
			final String storyAimlFileNameSave = HttpURLData.getSWFileName(storyAimlFileName,true);
			final String faqAimlFileNameSave = HttpURLData.getSWFileName(faqAimlFileName,false);
			System.out.println("Elva SendSwitchLanRequestTask result:" + responseStr);
			// The FAQ AIML download starts first and, on success, calls initBot with false; the
			// story branch below calls it with true.
			if (!CommonUtils.isEmpty(cdnUrl) && !CommonUtils.isEmpty(faqAimlFileName)) {
				getFaqAimlFileName(storyAimlFileNameSave,faqAimlFileName,faqAimlFileNameSave);
			}
			// A missing cdnUrl, a missing file name and a failed download all end in sendFaqTask;
			// on success parseFaqFile loads the downloaded JSON.
			if (!CommonUtils.isEmpty(cdnUrl) && !CommonUtils.isEmpty(faqFileName)) {
				HttpURLData downloadHttpURLData = new HttpURLData();
				downloadHttpURLData.isNeedDownload(cdnUrl, faqFileName, "", false, new Callback<Void>() {
					public void onSuccess(Void v) {
						parseFaqFile(faqFileName);
					}
					@Override
					public void onFailure(Throwable value) {
						sendFaqTask();
					}
				});
			} else {
				sendFaqTask();
			}
			// Started whatever happened to the downloads above, each on its own thread, whenever
			// NetMQTT has a URL for it.
			if (!CommonUtils.isEmpty(NetMQTT.getFaqYYDataUrl())) {
				new Thread(new SendFaqYYTask()).start();
			}
			if (!CommonUtils.isEmpty(NetMQTT.getFaqDataUrlForm())) {
				new Thread(new SendFaqTaskForm()).start();
			}
			// With no story file to download, a story file saved earlier under
			// <downloadFilePath>aiml/<language>/ is used if it exists. If none exists, the
			// local-data flag is cleared; if there is no download path, nothing happens.
			if (!CommonUtils.isEmpty(cdnUrl) && !CommonUtils.isEmpty(storyAimlFileName)) {
				getStoryAimlFileName(storyAimlFileName,storyAimlFileNameSave,faqAimlFileNameSave);
			} else {
				String downloadFilePath = ElvaServiceController.getInstance().getManufacturerInfo().getDownloadFilePath();
				if (!CommonUtils.isEmpty(downloadFilePath)) {
					if (HttpURLData.fileIsExists(downloadFilePath + "aiml/" + ElvaData.getInstance().getUserLanguage() + "/" + storyAimlFileNameSave)) {
						AIBotManager.initBot(ElvaServiceController.getInstance().getManufacturerInfo().getAppId(),
								ElvaData.getInstance().getUserLanguage(),
								true);
					} else {
                        Log.e("elvaLog","AIBOT 返回。。。。。sw。。。。。。storyAimlFileName。。。" + storyAimlFileName);
                        AIBotManager.isLocalGetData = false;
                    }
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Fallback for the FAQ list: fetches it through SendFaqTask when NetMQTT has a FAQ data URL,
	 * and otherwise only logs.
	 */
	private void sendFaqTask() {
		if (!CommonUtils.isEmpty(NetMQTT.getFaqDataUrl())) {
			new Thread(new SendFaqTask()).start();
		} else {
			Log.e("elvaLog","FaqDataUrl为空，faq初始化失败");
		}
	}
    /**
     * Loads a downloaded FAQ JSON file into the database and stores its faqkey; hasSaveFaq is set
     * only when the file holds a faqlist array. If the file can't be read, getJsonString returns
     * "" and the JSONException is caught, so nothing is saved and no SendFaqTask fallback runs.
     */
    private void parseFaqFile(String fileName) {
		if (!CommonUtils.isEmpty(fileName)) {
			String downloadFilePath = ElvaServiceController.getInstance().getManufacturerInfo().getDownloadFilePath();
			if (!CommonUtils.isEmpty(downloadFilePath)) {
				String faqFilePath = downloadFilePath + "/json/" + fileName;
				JSONObject resultObj = null;
				try {
					resultObj = new JSONObject(getJsonString(faqFilePath));
					String currFaqKey = resultObj.optString("faqkey");
					Log.o().out1("1 SendFaqTask result:" + ",faqKey,," + "currFaqKey," + currFaqKey);
					JSONArray jsonArray = resultObj.optJSONArray("faqlist");
					if (jsonArray != null) {
						ElvaServiceController.getInstance().hasSaveFaq = true;
						// 写入faq
						ElvaDbData elvaDbData = new ElvaDbData();
						elvaDbData.saveAllData(jsonArray);
						//保存faqKey
						ElvaData elvaData = ElvaData.getInstance();
						elvaData.setFaqDbKey(currFaqKey);
						Log.o().out1("2 SendFaqTask result:" + ",faqKey,," + "currFaqKey," + currFaqKey);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
    }
	/**
	 * Joins the file's lines with their line breaks dropped; on a read error it returns what was
	 * read so far, which may be "".
	 */
	private String getJsonString(String filePath){
		StringBuilder stringBuilder = new StringBuilder();
		try (FileInputStream inputStream = new FileInputStream(filePath);
			 BufferedReader bf = new BufferedReader(new InputStreamReader(inputStream))) {
			String line;
			while((line = bf.readLine()) != null ){
				stringBuilder.append(line);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return stringBuilder.toString();
	}
	/**
	 * Downloads only the FAQ AIML file, with the story name passed as "". A failure is ignored and
	 * the bot is left as it was.
	 */
	private void getFaqAimlFileName(final String storyAimlFileNameSave, String faqAimlFileName, final String faqAimlFileNameSave) {
		HttpURLData downloadHttpURLData = new HttpURLData();
		downloadHttpURLData.downloadAimlFile(cdnUrl, "", faqAimlFileName, faqAimlFileNameSave, new Callback<Void>() {
			@Override
			public void onSuccess(Void avoid) {
				HttpURLData.deleteOldAimlFile(storyAimlFileNameSave, faqAimlFileNameSave);
				AIBotManager.initBot(ElvaServiceController.getInstance().getManufacturerInfo().getAppId(),
						ElvaData.getInstance().getUserLanguage(),
						false);
			}
			@Override
			public void onFailure(Throwable throwable) { }
		});
	}
	/**
	 * Downloads only the story AIML file. On success the old files are deleted and the bot is
	 * started with true; on failure the local-data flag is cleared.
	 */
	private void getStoryAimlFileName(String storyAimlFileName,final String storyAimlFileNameSave, final String faqAimlFileNameSave) {
		HttpURLData downloadHttpURLData = new HttpURLData();
		downloadHttpURLData.downloadAimlFile(cdnUrl, storyAimlFileName, "", storyAimlFileNameSave, new Callback<Void>() {
			@Override
			public void onSuccess(Void avoid) {
				HttpURLData.deleteOldAimlFile(storyAimlFileNameSave, faqAimlFileNameSave);
				AIBotManager.initBot(ElvaServiceController.getInstance().getManufacturerInfo().getAppId(),
						ElvaData.getInstance().getUserLanguage(),
						true);
			}

			@Override
			public void onFailure(Throwable throwable) {
                Log.e("elvaLog","AIBOT 返回。。。。。sw。。。。。。throwable。。。" + throwable);
                AIBotManager.isLocalGetData = false;
            }
		});
	}
}
