/*
 * Proxy counterpart of the direct start-up: it marks the start as proxied, starts a DAU statistics
 * thread, POSTs the init payload to a fixed proxy endpoint and applies the result. Most URLs and
 * domains are fixed proxy values set in setNetResponseData. From the response it takes only the
 * port, file names, topic, flags, CDN base, push server and video settings. Those are applied in
 * the same order as in the direct task: MQTT statics, the FAQ form thread, onInitalized, CRM push
 * info, then file handling. An empty response or an exception is only logged, and no other request
 * is tried.
 */
package com.miraro.chatbot.core.sfsapi;

import android.content.Context;
import android.text.TextUtils;

import com.miraro.chatbot.bot.AIBotManager;
import com.miraro.chatbot.controller.ElvaServiceController;
import com.miraro.chatbot.core.handler.SendFaqTaskForm;
import com.miraro.chatbot.core.http.SendDauStatNewProxyTask;
import com.miraro.chatbot.core.mqtt.ABFaqNetMQTT;
import com.miraro.chatbot.core.mqtt.NetMQTT;
import com.miraro.chatbot.core.mqtt.TopicInfo;
import com.miraro.chatbot.data.ElvaData;
import com.miraro.chatbot.model.ManufacturerInfo;
import com.miraro.chatbot.utils.ABAimlJsonUtil;
import com.miraro.chatbot.utils.ABDownloadUtil;
import com.miraro.chatbot.utils.ABLogoutCommentTypeUtil;
import com.miraro.chatbot.utils.ABMediaUtil;
import com.miraro.chatbot.utils.ABMqttUtil;
import com.miraro.chatbot.utils.ABPushUtil;
import com.miraro.chatbot.utils.CommonUtils;
import com.miraro.chatbot.utils.Constants;
import com.miraro.chatbot.utils.DeviceUtils;
import com.miraro.chatbot.utils.HttpURLData;
import com.miraro.chatbot.utils.SendLogUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Fields hold the parsed response between setNetResponseData and disponseAllData in one run;
 * gameInfo is computed once in getInitReqData and reused for the log info.
 */
public class SendRequestProxyTask implements Runnable{

    private Context context;
    private String svrip;
    private String faqDataUrl;
    private String faqYYDataUrl;
    private String faqDataUrlForm;

    private String gameInfo;

    private String svrport;
    private String uploadImgUrl;
    private String showUrl;
    private String logUrl;

    private String forumUrl;
    private String forumBestUrl;
    private Map<String, String> dataMap;

    private String faqyyFileName;
    private String faqFileName;
    private String storyAimlFileName;
    private String faqAimlFileName;

    private boolean isReward;
    private boolean isSetCrmToken;

    private String topic;

    private String storyAimlFileNameSave;
    private String faqAimlFileNameSave;
    private String apiDomain;
    private String vipChatDomain;

    private String cdnUrl;

    private String pushServer;
    private boolean isOpenPushServer;

    public SendRequestProxyTask(Context context){
        super();
        this.context = context;
    }

    @Override
    public void run() {
        try{
            // Using a proxy server interface
            ABMqttUtil.isProxyReq = true;
            AIBotManager.isLocalGetData = false;
            sendDauStatTask();
            sendNetReq();
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    private void sendNetReq() {
        try {
            String responseStr = getInitReqData();
            // An empty response ends the run with only a log line, so onInitalized is not called.
            if (TextUtils.isEmpty(responseStr)) {
                System.out.println("Elva SendRequestProxyTask responseStr is still null!! ");
                return;
            }
            JSONObject resultObj = new JSONObject(responseStr);
            System.out.println("Elva SendRequestProxyTask result:" + responseStr);
            // gameInfo was set inside getInitReqData, so this line must follow that call.
            SendLogUtil.setGameInfo(gameInfo);
            setNetResponseData(resultObj);
            disponseAllData();
        } catch (Exception e) {
            System.out.println("Elva sendHttpProxyRequest responseStr is still Exception!!");
            e.printStackTrace();
        }
    }

    /**
     * Always a single POST with the same eight keys as the direct task's accelerate call; dataMap
     * is created on first use and its keys are overwritten on reuse.
     */
    private String getInitReqData() {
        if (dataMap == null) {
            dataMap = new HashMap<String, String>();
        }

        ManufacturerInfo manufacturerInfo = ElvaServiceController.getInstance().getManufacturerInfo();
        gameInfo = DeviceUtils.getGameInfoPhoneInfoForWeb(context);

        dataMap.put("appId", manufacturerInfo.getAppId());
        dataMap.put("appKey", manufacturerInfo.getAppKey());
        dataMap.put("domain", manufacturerInfo.getDomain());
        dataMap.put("deviceid", ElvaServiceController.getInstance().getDeviceInfo().getDeviceId());
        dataMap.put("sdkVersion", Constants.SDK_VERSION);
        dataMap.put("sdkVersionDetail", Constants.SDK_VERSION_DETAIL);
        dataMap.put("gameInfo", gameInfo);
        dataMap.put("lan", ElvaData.getInstance().getUserLanguage());

        // Initialization request proxy server
        HttpURLData httpURLData = new HttpURLData("https://proxy.garrimex.net/elva/api/init");
        httpURLData.sendPostHttpRequest(dataMap);
        return httpURLData.getResponseData();
    }

    private void setNetResponseData(JSONObject resultObj) {
        // Fixed values replace whatever the response holds for these keys, and the saved
        // chat-domain preference is not read here.
        svrip = "chat-host.example";
        faqDataUrl = "https://proxy.garrimex.net/elva/api/faqs";
        faqYYDataUrl = "https://proxy.garrimex.net/elva/api/faqs1";
        faqDataUrlForm = "https://proxy.garrimex.net/elva/api/faqs2";
        uploadImgUrl = "https://proxy.garrimex.net/FileService/api/upload";
        showUrl = "https://proxy.garrimex.net/elva/mFAQ/show.aspx";
        logUrl = "https://proxy.garrimex.net/elva/api/point";
        forumUrl = "https://proxy.garrimex.net/forum";
        forumBestUrl = "https://proxy.garrimex.net/forum/home/index/bestlist";
        apiDomain = "proxy.garrimex.net";
        vipChatDomain = "proxy.garrimex.net";
        // Still taken from the response and parsed later with Integer.parseInt; an empty or
        // non-numeric value throws into sendNetReq's catch.
        svrport = resultObj.optString("svrport");
        // Embedded double quotes are stripped from each file name before the save names are
        // derived below.
        faqFileName = resultObj.optString("faqFileName").replace("\"","");
        faqyyFileName = resultObj.optString("OperFileName").replace("\"","");
        storyAimlFileName = resultObj.optString("storyAimlFileName").replace("\"","");
        faqAimlFileName = resultObj.optString("faqAimlFileName").replace("\"","");
        topic = resultObj.optString("topic");

        isReward = resultObj.optBoolean("isReward");
        isSetCrmToken = resultObj.optBoolean("isSetCrmToken");

        storyAimlFileNameSave = ABDownloadUtil.getSWFileName(storyAimlFileName, true);
        faqAimlFileNameSave = ABDownloadUtil.getSWFileName(faqAimlFileName, false);

        cdnUrl = resultObj.optString("cdnUrl");

        ABLogoutCommentTypeUtil.parseNetworkCheckSetting(resultObj.optString("networkCheckSetting"));
        ElvaServiceController.isUnreadFlag = resultObj.optBoolean("isUnreadMessage");
        ElvaServiceController.unreadLoopTime = resultObj.optLong("unreadMessageTime");
        ElvaServiceController.isOpenUploadLogFile = resultObj.optBoolean("isOpenUploadLogFile");

        //CRM push server
        pushServer = resultObj.optString("pushServer");
        isOpenPushServer = resultObj.optBoolean("isOpenPushServer");

        boolean videoUploadSate = resultObj.optBoolean("isOpenVideoUpload", false);
        int videoUploadLimitSize = resultObj.optInt("videoUploadSizeLimit", 0);
        // The capitalised key is read only when the lower-camel one is missing or 0.
        if(videoUploadLimitSize == 0){
            // Compatible with old format parameters
            videoUploadLimitSize = resultObj.optInt("VideoUploadSizeLimit", 0);
        }
        ABMediaUtil.setVideoUpload(videoUploadSate, videoUploadLimitSize);
    }

    /**
     * disposeAssembleData runs first so that cdnUrl has its default before the file calls use it.
     */
    private void disponseAllData() {
        disposeAssembleData();
        ABAimlJsonUtil.disposeFaqAimlFile(cdnUrl, faqAimlFileName, storyAimlFileNameSave, faqAimlFileNameSave);
        ABAimlJsonUtil.disposeFaqFile(cdnUrl, faqFileName);
        ABAimlJsonUtil.disposeFaqYYFile(cdnUrl, faqyyFileName);
        ABAimlJsonUtil.disposeStoryAimlFile(cdnUrl, storyAimlFileName, storyAimlFileNameSave, faqAimlFileNameSave);
    }

    private void disposeAssembleData() {
        // An empty cdnUrl from the response falls back to the fixed CDN base that all four file
        // calls use.
        if (CommonUtils.isEmpty(cdnUrl))
            cdnUrl = "https://cdn.garrimex.net/Elva";
        if (CommonUtils.isEmpty(forumUrl))
            forumUrl = "https://proxy.garrimex.net/forum";
        if (CommonUtils.isEmpty(forumBestUrl))
            forumBestUrl = "https://proxy.garrimex.net/forum/home/index/bestlist";

        setMqttDisposeAssembleData();
        new Thread(new SendFaqTaskForm()).start();
        ElvaServiceController.getInstance().onInitalized();

        ABPushUtil.sendCRMPushInfo();
    }

    private void setMqttDisposeAssembleData() {
        if (!CommonUtils.isEmpty(apiDomain)) {
            NetMQTT.setApiDomain(apiDomain);
        } else {
            NetMQTT.setApiDomain("proxy.garrimex.net");
        }

        if (!CommonUtils.isEmpty(vipChatDomain)) {
            NetMQTT.setVipChatDomain(vipChatDomain);
        } else {
            NetMQTT.setVipChatDomain("proxy.garrimex.net");
        }
        // The topic is passed as received, so it is empty if the response lacks it.
        TopicInfo.setTopic(topic);
        NetMQTT.setShowUrl(showUrl);
        NetMQTT.setForumUrl(forumUrl);
        NetMQTT.setForumBestUrl(forumBestUrl);
        NetMQTT.setIP(svrip);
        // Throws on an empty or non-numeric port, leaving the domain, URL and IP settings above
        // already applied.
        NetMQTT.setPort(Integer.parseInt(svrport));

        NetMQTT.setIsReward(isReward);
        NetMQTT.setIsSetCrmToken(isSetCrmToken);
        NetMQTT.setUploadUrl(uploadImgUrl);
        NetMQTT.setFaqDataUrl(faqDataUrl);
        NetMQTT.setFaqYYDataUrl(faqYYDataUrl);
        NetMQTT.setFaqDataUrlForm(faqDataUrlForm);
        NetMQTT.setLogUrl(logUrl);

        // Set even when pushServer is empty; then the push IP and port keep their earlier values.
        ABFaqNetMQTT.setIsOpenPushServer(isOpenPushServer);
        if(!CommonUtils.isEmpty(pushServer)){
            // push server given as host:port
            String tempKeys[] = pushServer.split("\\:");
            if(tempKeys.length>=2){
                ABFaqNetMQTT.setIP(tempKeys[0]);
                ABFaqNetMQTT.setPort(Integer.parseInt(tempKeys[1]));
            }
        }
    }

    private void sendDauStatTask(){
        // No Context is passed, unlike the direct task's statistics call, and the thread is not
        // joined.
        SendDauStatNewProxyTask dauStatNewProxyTask = new SendDauStatNewProxyTask();
        Thread t = new Thread(dauStatNewProxyTask, "窗口一");
        t.start();
    }
}
