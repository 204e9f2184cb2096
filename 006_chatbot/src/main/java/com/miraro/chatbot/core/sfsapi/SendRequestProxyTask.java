/*
 * Fetches the SDK's start-up configuration through the proxy host and pushes it into the shared
 * static settings of the chat client, the push client and media upload. run marks proxy mode and
 * starts the daily-active stat task on its own thread. It then calls sendNetReq, which posts app
 * and device details, parses the JSON reply into this object's fields and hands them on.
 * setNetResponseData must run before disponseAllData, because the latter reads the port, URLs and
 * file names the former fills in.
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

public class SendRequestProxyTask implements Runnable {
    private Context context;
    /**
     * Created on first use in getInitReqData and reused; each call puts the same keys again, so
     * later values overwrite earlier ones.
     */
    private Map<String, String> dataMap;
    private boolean isSetCrmToken;
    private String faqFileName;
    private String faqyyFileName;
    private String topic;
    private String gameInfo;
    private String storyAimlFileName;
    private String faqAimlFileName;
    private String faqAimlFileNameSave;
    private String storyAimlFileNameSave;
    private String cdnUrl;
    /**
     * Kept as text and parsed to an int only in setMqttDisposeAssembleData.
     */
    private String svrport;
    private String svrip;
    private String faqDataUrl;
    private String faqYYDataUrl;
    private String faqDataUrlForm;
    private String uploadImgUrl;
    private String showUrl;
    private String logUrl;
    private String apiDomain;
    private String vipChatDomain;
    private boolean isOpenPushServer;
    /**
     * Expected as "host:port"; split and applied in setMqttDisposeAssembleData.
     */
    private String pushServer;

    public SendRequestProxyTask(Context context) {
        this.context = context;
    }

    @Override
    public void run() {
        try {
            // Marks the proxy path; SendRequestTask sets the same flag to false on the direct
            // path.
            ABMqttUtil.isProxyReq = true;
            AIBotManager.isLocalGetData = false;
            // The stat task starts before the init request and is not waited for, unlike
            // SendRequestTask, which schedules its stat task only after a reply supplies a period.
            sendDauStatTask();
            sendNetReq();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void sendNetReq() {
        try {
            String responseStr = getInitReqData();
            // An empty or null reply ends the run with no further fallback, so no client is
            // configured and onInitalized is never called.
            if (TextUtils.isEmpty(responseStr)) {
                System.out.println("Elva SendRequestProxyTask responseStr is still null!! ");
                return;
            }
            // A reply that is not valid JSON throws here and is caught below, which also skips all
            // configuration.
            JSONObject resultObj = new JSONObject(responseStr);
            System.out.println("Elva SendRequestProxyTask result:" + responseStr);
            // gameInfo is only filled by getInitReqData, so this call must come after it.
            SendLogUtil.setGameInfo(gameInfo);
            setNetResponseData(resultObj);
            disponseAllData();
        } catch (Exception e) {
            System.out.println("Elva sendHttpProxyRequest responseStr is still Exception!!");
            e.printStackTrace();
        }
    }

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
        // Posts the map as form data; the raw response body is returned for the emptiness check in
        // sendNetReq.
        HttpURLData httpURLData = new HttpURLData("https://proxy.garrimex.net/elva/api/init");
        httpURLData.sendPostHttpRequest(dataMap);
        return httpURLData.getResponseData();
    }

    private void setNetResponseData(JSONObject resultObj) {
        // Endpoints and domains are fixed to the proxy host rather than read from the reply; only
        // the port, file names, topic and flags come from resultObj.
        svrip = "app1.im.game.example";
        faqDataUrl = "https://proxy.garrimex.net/elva/api/faqs";
        faqYYDataUrl = "https://proxy.garrimex.net/elva/api/faqs1";
        faqDataUrlForm = "https://proxy.garrimex.net/elva/api/faqs2";
        uploadImgUrl = "https://proxy.garrimex.net/FileService/api/upload";
        showUrl = "https://proxy.garrimex.net/elva/mFAQ/show.aspx";
        logUrl = "https://proxy.garrimex.net/elva/api/point";
        apiDomain = "proxy.garrimex.net";
        vipChatDomain = "proxy.garrimex.net";
        // optString yields an empty string when the key is missing, and the later Integer.parseInt
        // then throws NumberFormatException, which sendNetReq catches before any client is
        // configured.
        svrport = resultObj.optString("svrport");
        // Double quotes are stripped from the file names, so a name that arrives as "abc" with
        // quotes becomes abc.
        faqFileName = resultObj.optString("faqFileName").replace("\"", "");
        faqyyFileName = resultObj.optString("OperFileName").replace("\"", "");
        storyAimlFileName = resultObj.optString("storyAimlFileName").replace("\"", "");
        faqAimlFileName = resultObj.optString("faqAimlFileName").replace("\"", "");
        topic = resultObj.optString("topic");
        isSetCrmToken = resultObj.optBoolean("isSetCrmToken");
        // The save names are derived from the already cleaned names, passing true for the story
        // file and false for the FAQ file.
        storyAimlFileNameSave = ABDownloadUtil.getSWFileName(storyAimlFileName,true);
        faqAimlFileNameSave = ABDownloadUtil.getSWFileName(faqAimlFileName,false);
        cdnUrl = resultObj.optString("cdnUrl");
        ABLogoutCommentTypeUtil.parseNetworkCheckSetting(resultObj.optString("networkCheckSetting"));
        ElvaServiceController.isUnreadFlag = resultObj.optBoolean("isUnreadMessage");
        ElvaServiceController.unreadLoopTime = resultObj.optLong("unreadMessageTime");
        ElvaServiceController.isOpenUploadLogFile = resultObj.optBoolean("isOpenUploadLogFile");
        pushServer = resultObj.optString("pushServer");
        isOpenPushServer = resultObj.optBoolean("isOpenPushServer");
        // Video upload stays off, with a limit of 0, unless the reply says otherwise.
        boolean videoUploadSate = resultObj.optBoolean("isOpenVideoUpload",false);
        int videoUploadLimitSize = resultObj.optInt("videoUploadSizeLimit",0);
        // The lowercase key is tried first and the capitalised key only when that gives 0; for
        // example, a reply holding just VideoUploadSizeLimit of 50 yields 50.
        if(videoUploadLimitSize == 0){
            videoUploadLimitSize = resultObj.optInt("VideoUploadSizeLimit",0);
        }
        ABMediaUtil.setVideoUpload(videoUploadSate,videoUploadLimitSize);
    }
    
    private void disponseAllData() {
        // disposeAssembleData must run first, since it replaces an empty cdnUrl with the default
        // CDN address that the four file calls below receive.
        disposeAssembleData();
        ABAimlJsonUtil.disposeFaqAimlFile(cdnUrl, faqAimlFileName, storyAimlFileNameSave, faqAimlFileNameSave);
        ABAimlJsonUtil.disposeFaqFile(cdnUrl, faqFileName);
        ABAimlJsonUtil.disposeFaqYYFile(cdnUrl, faqyyFileName);
        ABAimlJsonUtil.disposeStoryAimlFile(cdnUrl, storyAimlFileName, storyAimlFileNameSave, faqAimlFileNameSave);
    }

    private void disposeAssembleData() {
        if (CommonUtils.isEmpty(cdnUrl)) {
            cdnUrl = "https://cdn.garrimex.net/Elva";
        }
        setMqttDisposeAssembleData();
        // Started on its own thread and not joined, so it runs alongside the file processing
        // below.
        new Thread(new SendFaqTaskForm()).start();
        ElvaServiceController.getInstance().onInitalized();
        ABPushUtil.sendCRMPushInfo();
    }

    private void setMqttDisposeAssembleData() {
        // In this class, setNetResponseData always sets apiDomain and vipChatDomain to the proxy
        // host, so the default branches are taken only if that order of calls changes.
        if (!CommonUtils.isEmpty(apiDomain)) {
            NetMQTT.setApiDomain(apiDomain);
        }else {
            NetMQTT.setApiDomain("proxy.garrimex.net");
        }
        if (!CommonUtils.isEmpty(vipChatDomain)) {
            NetMQTT.setVipChatDomain(vipChatDomain);
        }else {
            NetMQTT.setVipChatDomain("proxy.garrimex.net");
        }
        TopicInfo.setTopic(topic);
        NetMQTT.setShowUrl(showUrl);
        NetMQTT.setIP(svrip);
        // An empty or non-numeric port throws NumberFormatException here, which skips the FAQ form
        // thread, onInitalized, the push info and all file handling.
        NetMQTT.setPort(Integer.parseInt(svrport));
        NetMQTT.setIsSetCrmToken(isSetCrmToken);
        NetMQTT.setUploadUrl(uploadImgUrl);
        NetMQTT.setFaqDataUrl(faqDataUrl);
        NetMQTT.setFaqYYDataUrl(faqYYDataUrl);
        NetMQTT.setFaqDataUrlForm(faqDataUrlForm);
        NetMQTT.setLogUrl(logUrl);

        // The flag is applied even when pushServer is empty or malformed.
        ABFaqNetMQTT.setIsOpenPushServer(isOpenPushServer);
        if (!CommonUtils.isEmpty(pushServer)) {
            // For example, "host:5000" gives IP host and port 5000, and extra parts after the
            // second are ignored. A value with no colon leaves the push address unchanged, and a
            // non-numeric port throws NumberFormatException.
            String[] tempKeys = pushServer.split("\\:");
            if (tempKeys.length >= 2) {
                ABFaqNetMQTT.setIP(tempKeys[0]);
                ABFaqNetMQTT.setPort(Integer.parseInt(tempKeys[1]));
            }
        }
    }

    private void sendDauStatTask() {
        SendDauStatNewProxyTask dauStatNewProxyTask = new SendDauStatNewProxyTask();
        // Fire-and-forget: the thread is not joined, and its outcome has no effect on
        // initialisation.
        Thread t = new Thread(dauStatNewProxyTask, "窗口一");
        t.start();
    }

}
