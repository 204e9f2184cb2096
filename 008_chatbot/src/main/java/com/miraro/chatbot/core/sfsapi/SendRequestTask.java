/*
 * Runs the SDK start-up handshake: posts app, device and game details to the init endpoint, then
 * spreads the reply across NetMQTT, the timer and follow-up downloads. The reply supplies the chat
 * server address, the upload, log, forum and FAQ URLs, and the CDN file names. FAQ data then comes
 * either from a CDN JSON file parsed here or from SendFaqTask over HTTP, which is the fallback
 * whenever a download or parse fails. The story and FAQ AIML files are fetched from the CDN, or a
 * saved story file is used, before the bot is initialized through AIBotManager. The cdnUrl field
 * is set in run and read by the download helpers, so they work only after run has parsed the
 * reply.
 */
package com.miraro.chatbot.core.sfsapi;

import android.content.Context;
import android.text.TextUtils;

import com.miraro.chatbot.bot.AIBotManager;
import com.miraro.chatbot.controller.ElvaServiceController;
import com.miraro.chatbot.controller.NetController;
import com.miraro.chatbot.core.handler.PingTask;
import com.miraro.chatbot.core.handler.SendFaqTask;
import com.miraro.chatbot.core.handler.SendFaqTaskForm;
import com.miraro.chatbot.core.handler.SendFaqYYTask;
import com.miraro.chatbot.core.http.SendDauStatTask;
import com.miraro.chatbot.core.mqtt.NetMQTT;
import com.miraro.chatbot.core.mqtt.TopicInfo;
import com.miraro.chatbot.data.ElvaData;
import com.miraro.chatbot.data.ElvaDbData;
import com.miraro.chatbot.model.ManufacturerInfo;
import com.miraro.chatbot.utils.CommonUtils;
import com.miraro.chatbot.utils.Constants;
import com.miraro.chatbot.utils.HttpURLData;
import com.miraro.chatbot.utils.Log;
import com.miraro.chatbot.utils.SendLogUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;

import org.fusesource.mqtt.client.Callback;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SendRequestTask implements Runnable {
    private Context context;
    /**
     * Optional; when null the DAU statistics task is never scheduled.
     */
    private Timer m_timer;

    public SendRequestTask(Context ctx, Timer timer) {
        context = ctx;
        m_timer = timer;
    }

    /**
     * Set from the init reply in run and read by both AIML download helpers.
     */
    private String cdnUrl;

    @Override
    public void run() {
        try {
            // Cleared up front; the failure paths below clear it again.
            AIBotManager.isLocalGetData = false;
            System.out.println("Elva sendHttpRequest start ----! ");
            Locale locale = context.getResources().getConfiguration().locale;
            String countryZipCode = locale.getCountry();
            String urlStr;
            // The country comes from the app's current locale. Country IR selects a separate init
            // URL, and the same test later swaps the server IP and FAQ URLs for fixed values.
            if (!countryZipCode.equalsIgnoreCase("IR")) {
                urlStr = Constants.SDK_INIT_URL_FORMAL;
            } else {
                urlStr = Constants.SDK_INIT_URL_FORMAL_IRAN;
            }

            Map<String, String> dataMap = new HashMap<String, String>();
            ManufacturerInfo manufacturerInfo = ElvaServiceController.getInstance().getManufacturerInfo();
            dataMap.put("appId", manufacturerInfo.getAppId());
            dataMap.put("appKey", manufacturerInfo.getAppKey());
            dataMap.put("domain", manufacturerInfo.getDomain());
            dataMap.put("deviceid", ElvaServiceController.getInstance().getDeviceInfo().getDeviceId());
            dataMap.put("sdkVersion", Constants.SDK_VERSION);

            String gameInfo = NetMQTT.getPhoneInfoForWeb(context).toString();
            dataMap.put("gameInfo", gameInfo);

            ElvaData elvaData = ElvaData.getInstance();
            dataMap.put("lan", elvaData.getUserLanguage());

            HttpURLData httpURLData = new HttpURLData(urlStr);
            httpURLData.sendPostHttpRequest(dataMap);

            String responseStr = httpURLData.getResponseData();

            // Only one retry is made; for IR it goes to the formal URL rather than the IR one when
            // no accelerate domain is set. If it also returns nothing, run ends before any
            // setting, FAQ task or timer is set up.
            if (TextUtils.isEmpty(responseStr)) {

                System.out.println("Elva sendHttpRequest responseStr is null!! Try again");

                //如果获取到自定义主站域名,就使用自定义的域名发http请求，如果没有就使用默认的
                String accelerateDomain = ElvaServiceController.getInstance().getAccelerateDomain();
                if (!accelerateDomain.isEmpty()) {
                    String fallbackUrl = String.format("https://%s/elva/api/init", accelerateDomain);
                    System.out.println("Elva sendHttpRequest fallbackUrl is:" + fallbackUrl);
                    httpURLData = new HttpURLData(fallbackUrl);
                } else {
                    httpURLData = new HttpURLData(Constants.SDK_INIT_URL_FORMAL);
                }

                httpURLData.sendPostHttpRequest(dataMap);

                responseStr = httpURLData.getResponseData();

                if (TextUtils.isEmpty(responseStr)) {
                    System.out.println("Elva sendHttpRequest responseStr is still null!! ");
                    return;
                }
            }

            // A missing required key such as svrport, upload, initPeriod or topic throws
            // JSONException before any NetMQTT value is set, and run ends in the catch below.
            JSONObject resultObj = new JSONObject(responseStr);
            String ip;
            String port;
            String uploadImgUrl;
            String showUrl;
            String logUrl;
            long initPeriod;
            String faqDataUrl;
            String faqDataUrlForm;
            String faqYYDataUrl;
            String topic;
            String forumUrl;
            String apiDomain;
            String vipChatDomain;
            String faqFileName;
            String storyAimlFileName;
            String faqAimlFileName;
            if (!countryZipCode.equalsIgnoreCase("IR")) {
                //伊朗使用固定的IP和faq地址，不使用接口返回的值
                ip = resultObj.getString("svrip");
                faqDataUrl = resultObj.getString("faqdata");
                faqYYDataUrl = resultObj.getString("faqYYdata");
                faqDataUrlForm = resultObj.getString("faqdataForm");
            } else {
                ip = "203.0.113.1";

                faqDataUrl = "https://proxy.helpdesk.example/elva/api/faqs";
                faqYYDataUrl = "https://proxy.helpdesk.example/elva/api/faqs1";
                faqDataUrlForm = "https://proxy.helpdesk.example/elva/api/faqs2";

            }

            port = resultObj.getString("svrport");
            uploadImgUrl = resultObj.getString("upload");
            showUrl = resultObj.getString("show_url");
            logUrl = resultObj.getString("point");

            initPeriod = resultObj.getLong("initPeriod");
            forumUrl = resultObj.optString("forumUrl");
            apiDomain = resultObj.optString("apiDomain");
            vipChatDomain = resultObj.optString("vipChatDomain");
            // optString yields an empty string for an absent key, which turns off the matching
            // download below; double quotes are stripped from the names.
            faqFileName = resultObj.optString("faqFileName").replace("\"", "");
            storyAimlFileName = resultObj.optString("storyAimlFileName").replace("\"", "");
            faqAimlFileName = resultObj.optString("faqAimlFileName").replace("\"", "");
            // The saved names come from getSWFileName, with true for the story file and false for
            // the FAQ file; they are the names checked locally and passed on when older files are
            // deleted.
            String storyAimlFileNameSave = HttpURLData.getSWFileName(storyAimlFileName, true);
            String faqAimlFileNameSave = HttpURLData.getSWFileName(faqAimlFileName, false);
            cdnUrl = resultObj.optString("cdnUrl");
            topic = resultObj.getString("topic");

            if (resultObj.has("chatLength")) {
                String chatLength = resultObj.getString("chatLength");
                if (!TextUtils.isEmpty(chatLength)) {
                    // A non-numeric chatLength throws NumberFormatException, which aborts the rest
                    // of run.
                    ElvaData.setChatLength(Integer.parseInt(chatLength));
                }
            }

            if (!TextUtils.isEmpty(topic)) {
                TopicInfo.setTopic(topic);
            }

            //获取聊天服务器的域名
            if (!CommonUtils.isEmpty(apiDomain)) {
                // An empty apiDomain falls back to a fixed default; vipChatDomain below does the
                // same.
                NetMQTT.setApiDomain(apiDomain);
            } else {
                NetMQTT.setApiDomain("chatdomain.example");
            }

            //获取聊天服务器的域名
            if (!CommonUtils.isEmpty(vipChatDomain)) {
                NetMQTT.setVipChatDomain(vipChatDomain);
            } else {
                NetMQTT.setVipChatDomain("chatdomain.example");
            }

            NetMQTT.setShowUrl(showUrl);
            NetMQTT.setForumUrl(forumUrl);

            NetMQTT.setIP(ip);
            Log.o().out1("connect to host . from http API result setIP " + ip);
            // parseInt throws for a non-numeric port, ending run after the IP is set but before
            // the URLs are.
            NetMQTT.setPort(Integer.parseInt(port));
            NetMQTT.setUploadUrl(uploadImgUrl);
            NetMQTT.setFaqDataUrl(faqDataUrl);
            NetMQTT.setFaqDataUrlForm(faqDataUrlForm);
            NetMQTT.setFaqYYDataUrl(faqYYDataUrl);
            NetMQTT.setLogUrl(logUrl);
            System.out.println("Elva SendRequestTask result:" + responseStr);

            //下载faq aiml文件
            if (!CommonUtils.isEmpty(cdnUrl) && !CommonUtils.isEmpty(faqAimlFileName)) {
                getFaqAimlFileName(storyAimlFileNameSave, faqAimlFileName, faqAimlFileNameSave);
            }
            //下载faq json文件
            if (!CommonUtils.isEmpty(cdnUrl) && !CommonUtils.isEmpty(faqFileName)
                    && isInJsonFolder(ElvaServiceController.getInstance().getManufacturerInfo().getDownloadFilePath(), faqFileName)) {
                // The CDN JSON file is used only when its name resolves inside the json folder;
                // otherwise FAQ data is requested over HTTP. The callback parses the saved file on
                // success and falls back to HTTP on failure.
                HttpURLData downloadHttpURLData = new HttpURLData();
                downloadHttpURLData.isNeedDownload(cdnUrl, faqFileName, "", false, new Callback<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        parseFaqFile(faqFileName);
                    }

                    @Override
                    public void onFailure(Throwable throwable) {
                        sendFaqTask();
                    }
                });
            } else {
                sendFaqTask();
            }
            //发送faq yy 请求
            if (!CommonUtils.isEmpty(NetMQTT.getFaqYYDataUrl())) {
                // The YY and form requests each start on a new thread as soon as their URL, set
                // just above, is non-empty; they do not wait for the main FAQ load.
                new Thread(new SendFaqYYTask()).start();
            }

            //发送faq form 请求
            if (!CommonUtils.isEmpty(NetMQTT.getFaqDataUrlForm())) {
                new Thread((new SendFaqTaskForm())).start();
            }

            //以下代码用于提供给接口拨测使用
            if (resultObj.has("nsd_config") && resultObj.has("nsd_host") &&
                    resultObj.has("nsd_result_callbackurl")) {
                // Probing runs only when the reply has all three nsd keys and nsd_config has
                // is_open and is_hit both true; a missing flag counts as false.
                Log.o().out1("SendPingTask begin  0.1 ");
                String nsd_result_callbackurl = resultObj.getString("nsd_result_callbackurl");
                NetMQTT.setUploadpingUrl(nsd_result_callbackurl);
                JSONObject nsd_config = resultObj.getJSONObject("nsd_config");
                Log.o().out1("SendPingTask begin  0.2 ");
                if (nsd_config.has("is_open") && nsd_config.getBoolean("is_open")) {
                    if (nsd_config.has("is_hit") && nsd_config.getBoolean("is_hit")) {
                        if (nsd_config.has("app_notify_url")) {
                            Log.o().out1("SendPingTask begin   0.2.1.  nsd_config has app_notify_url");
                            String nsd_result_callbackurl_game = nsd_config.getString("app_notify_url");
                            Log.o().out1("SendPingTask begin   0.2.2.  nsd_result_callbackurl_game:" + nsd_result_callbackurl_game);
                            NetMQTT.setUploadpingCallbackUrl(nsd_result_callbackurl_game);
                        }
                        Log.o().out1("SendPingTask begin  0.3.1 ");
                        JSONObject nsd_host1 = resultObj.getJSONObject("nsd_host");
                        if (nsd_host1.has("host")) {
                            Log.o().out1("SendPingTask begin  0.4 ");
                            JSONArray nsd_host = nsd_host1.getJSONArray("host");
                            String hostip;
                            for (int i = 0; i < nsd_host.length(); i++) {
                                Log.o().out1("SendPingTask begin  0.5 ");
                                hostip = nsd_host.getString(i);
                                Log.o().out1("SendPingTask begin  1. hostip:" + hostip);
                                PingTask pingTask = new PingTask();
                                pingTask.setHostIP(hostip);
                                // run is called directly, so the hosts are pinged one after
                                // another on this thread, and the DAU timer and story AIML steps
                                // below wait for all of them.
                                pingTask.run();
                            }
                        }
                    }
                }
            }


            //为发送log传递game_info信息
            SendLogUtil.setGameInfo(gameInfo);
            //更新dau统计周期
            if (initPeriod != 0 && m_timer != null) {
                NetController.setInitPeriod(initPeriod);
                SendDauStatTask dauStatTask = new SendDauStatTask(context);
                // initPeriod is in seconds: 600 gives a first run after 600000 ms and then one
                // every 600000 ms. A negative value makes Timer.schedule throw
                // IllegalArgumentException and a cancelled timer throws IllegalStateException;
                // either one ends run before the story AIML step.
                m_timer.schedule(dauStatTask, initPeriod * 1000, initPeriod * 1000);
            }


            if (!CommonUtils.isEmpty(cdnUrl) && !CommonUtils.isEmpty(storyAimlFileName)) {
                // With a CDN file the story AIML is downloaded. Otherwise a copy saved under
                // downloadFilePath/aiml/<language>/ is used if present, and nothing happens when
                // downloadFilePath is empty.
                getStoryAimlFileName(storyAimlFileName, storyAimlFileNameSave, faqAimlFileNameSave);
            } else {
                //从本机读取aiml
                String downloadFilePath = ElvaServiceController.getInstance().getManufacturerInfo().getDownloadFilePath();
                if (!CommonUtils.isEmpty(downloadFilePath)) {
                    if (HttpURLData.fileIsExists(downloadFilePath + "aiml/" + ElvaData.getInstance().getUserLanguage() + "/" + storyAimlFileNameSave)) {
                        // The file check uses ElvaData's user language, while initBot gets its
                        // language from the user info.
                        AIBotManager.initBot(ElvaServiceController.getInstance().getManufacturerInfo().getAppId(), ElvaServiceController.getInstance().getUserInfo().getLanguage(), true);
                    } else {
                        AIBotManager.isLocalGetData = false;
                        Log.e("elvaLog", "AIBOT 返回。。。。。。send。。。。。storyAimlFileName。。。" + storyAimlFileName);
                    }
                }
            }


        } catch (Exception e) {
            e.printStackTrace();
        }


    }


    /**
     * SendFaqTask posts to NetMQTT.getFaqDataUrl, so it is started only once that URL is set;
     * otherwise this just logs.
     */
    private void sendFaqTask() {
        if (!CommonUtils.isEmpty(NetMQTT.getFaqDataUrl())) {
            new Thread(new SendFaqTask()).start();
        } else {
            Log.e("elvaLog", "FaqDataUrl为空，faq初始化失败");
        }
    }

    /**
     * The path check is repeated because the name arrives through the download callback. Without a
     * faqlist array nothing is saved and no HTTP fallback starts; only a JSONException triggers
     * the fallback.
     */
    private void parseFaqFile(String fileName) {
        if (!CommonUtils.isEmpty(fileName)) {
            String downloadFilePath = ElvaServiceController.getInstance().getManufacturerInfo().getDownloadFilePath();
            if (!CommonUtils.isEmpty(downloadFilePath) && isInJsonFolder(downloadFilePath, fileName)) {
                String faqFilePath = downloadFilePath + "json/" + fileName;
                JSONObject resultObj = null;
                try {
                    //核心数据初始化异步请求后,发送faq请求后再初始化核心数据
                    ElvaServiceController.getInstance().onInitalized();
                    // An unreadable file yields an empty string from getJsonString, which makes
                    // the JSONObject constructor throw and sends control to the HTTP fallback.
                    resultObj = new JSONObject(getJsonString(faqFilePath));
                    // optString gives an empty key when faqkey is absent, and that empty key is
                    // still stored after saving.
                    String currFaqKey = resultObj.optString("faqkey");

                    Log.o().out1("1 SendFaqTask result:,faqKey,,currFaqKey," + currFaqKey);

                    JSONArray jsonArray = resultObj.optJSONArray("faqlist");
                    if (null != jsonArray) {
                        ElvaServiceController.getInstance().hasSaveFaq = true;
                        ElvaDbData elvaDbData = new ElvaDbData();
                        elvaDbData.saveAllData(jsonArray);


                        ElvaData elvaData = ElvaData.getInstance();
                        elvaData.setFaqDbKey(currFaqKey);
                        Log.o().out1("2 SendFaqTask result:,faqKey,,currFaqKey," + currFaqKey);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // The file is read a second time only to log its contents.
                    Log.e("elvaLog", "解析失败，faqFilePath:" + faqFilePath + "解析出来的内容是：" + getJsonString(faqFilePath));
                    sendFaqTask();
                }
            }
        }
    }

    /**
     * Resolves both paths canonically so that .. segments and symbolic links are followed before
     * comparing. Example: with downloadFilePath /d/ and name faq.json the file is
     * /d/json/faq.json, which starts with /d/json/ and passes; ../x.json becomes /d/x.json and
     * fails. An empty name resolves to the folder itself, which lacks the trailing separator and
     * fails. downloadFilePath must end with a separator because json/ is appended directly, and an
     * IOException counts as outside.
     */
    private static boolean isInJsonFolder(String downloadFilePath, String fileName) {
        try {
            File dir = new File(downloadFilePath + "json/").getCanonicalFile();
            File file = new File(dir, fileName).getCanonicalFile();
            return file.getPath().startsWith(dir.getPath() + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * 将文件读取为json字符串
     */
    private String getJsonString(String fileName) {
        // readLine drops line breaks, so lines are joined with nothing between them, decoded with
        // the platform default charset. On IOException the text read so far, possibly empty, is
        // returned.
        StringBuilder stringBuilder = new StringBuilder();
        try (FileInputStream fileInputStream = new FileInputStream(fileName);
             BufferedReader bf = new BufferedReader(new InputStreamReader(fileInputStream))) {
            String line;
            while ((line = bf.readLine()) != null) {
                stringBuilder.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return stringBuilder.toString();
    }

    /**
     * Downloads the FAQ AIML file from cdnUrl under its saved name. On success deleteOldAimlFile
     * is given both saved names and the bot is initialized with false. On failure the local-data
     * flag is cleared and FAQ data is requested over HTTP.
     */
    private void getFaqAimlFileName(final String storyAimlFileNameSave, final String faqAimlFileName, final String faqAimlFileNameSave) {
        HttpURLData downloadHttpURLData = new HttpURLData();
        downloadHttpURLData.downloadAimlFile(cdnUrl, "", faqAimlFileName, faqAimlFileNameSave, new Callback<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                HttpURLData.deleteOldAimlFile(storyAimlFileNameSave, faqAimlFileNameSave);
                AIBotManager.initBot(ElvaServiceController.getInstance().getManufacturerInfo().getAppId(), ElvaServiceController.getInstance().getUserInfo().getLanguage(), false);
            }

            @Override
            public void onFailure(Throwable throwable) {
                Log.e("elvaLog", "AIBOT 返回。。。。。send。。。。。。throwable。。。" + throwable);
                AIBotManager.isLocalGetData = false;
                sendFaqTask();
            }
        });
    }

    /**
     * Same flow as getFaqAimlFileName for the story file, passed in the story slot with an empty
     * FAQ name; initBot receives true on success.
     */
    private void getStoryAimlFileName(String storyAimlFileName, final String storyAimlFileNameSave, final String faqAimlFileNameSave) {
        HttpURLData downloadHttpURLData = new HttpURLData();
        downloadHttpURLData.downloadAimlFile(cdnUrl, storyAimlFileName, "", storyAimlFileNameSave, new Callback<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                HttpURLData.deleteOldAimlFile(storyAimlFileNameSave, faqAimlFileNameSave);
                AIBotManager.initBot(ElvaServiceController.getInstance().getManufacturerInfo().getAppId(), ElvaServiceController.getInstance().getUserInfo().getLanguage(), true);
            }

            @Override
            public void onFailure(Throwable throwable) {
                Log.e("elvaLog", "AIBOT 返回。。。。。send。。。。。。throwable。。。" + throwable);
                AIBotManager.isLocalGetData = false;
                sendFaqTask();
            }
        });
    }
}
