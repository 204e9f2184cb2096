/*
 * Runs the direct start-up on a worker thread: it starts a separate DAU statistics task, fetches
 * the init configuration as JSON, and pushes it into shared static settings before the content
 * files are handled. setInitReqData first tries a POST to the accelerate domain when it is set and
 * passes isEffectiveDomain. Otherwise, or when that POST returns nothing, it sends a GET to a URL
 * from shared preferences or a built-in default. setNetResponseData copies the JSON into fields,
 * then disponseAllData applies them, so those two must run in that order. An empty response or any
 * exception sends control to NetController's old request instead.
 */
package com.miraro.chatbot.core.sfsapi;

import android.content.Context;
import android.text.TextUtils;

import com.miraro.chatbot.bot.AIBotManager;
import com.miraro.chatbot.controller.ElvaServiceController;
import com.miraro.chatbot.controller.NetController;
import com.miraro.chatbot.core.handler.SendFaqTaskForm;
import com.miraro.chatbot.core.http.SendDauStatNewTask;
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
import com.miraro.chatbot.utils.ABSharePreferenceUtil;
import com.miraro.chatbot.utils.CommonUtils;
import com.miraro.chatbot.utils.Constants;
import com.miraro.chatbot.utils.DeviceLocalInfoService;
import com.miraro.chatbot.utils.DeviceUtils;
import com.miraro.chatbot.utils.HttpURLData;
import com.miraro.chatbot.utils.SendLogUtil;
import com.miraro.chatbot.view.ChatServiceActivity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Meant to run once per instance; the fields carry the parsed response from setNetResponseData to
 * disponseAllData within a single run.
 */
public class SendRequestNewTask implements Runnable {

    private Context context;
    private String svrip;
    private String faqDataUrl;
    private String faqYYDataUrl;
    private String faqDataUrlForm;

    private String svrport;
    private String uploadImgUrl;
    private String showUrl;
    private String logUrl;

    private String forumUrl;
    private String forumBestUrl;
    private String apiDomain;
    private String vipChatDomain;

    private String faqyyFileName;
    private String faqFileName;
    private String storyAimlFileName;
    private String faqAimlFileName;
    private String topic;
    /**
     * POST body for the accelerate-domain call, created on first use; the same eight keys are
     * overwritten on each call, so a rerun sends fresh values without leftovers.
     */
    private Map<String, String> dataMap;

    private boolean isReward;
    private boolean isSetCrmToken;

    /**
     * Local save names from ABDownloadUtil.getSWFileName, called with true for the story name and
     * false for the FAQ name; both AIML handling calls receive both names.
     */
    private String storyAimlFileNameSave;
    private String faqAimlFileNameSave;

    private String cdnUrl;

    private String pushServer;
    private boolean isOpenPushServer;

    public SendRequestNewTask(Context context) {
        super();
        this.context = context;
    }

    @Override
    public void run() {
        try {
            // Static flags are reset before any request so later code sees a direct, non-proxy
            // start; the proxy task sets isProxyReq to true instead.
            ABMqttUtil.netIp = DeviceLocalInfoService.getInstance().getNetIp();
            ABMqttUtil.isProxyReq = false;
            AIBotManager.isLocalGetData = false;
            // The statistics task runs on its own thread, so it neither delays nor blocks the init
            // request that follows.
            sendDauStatNewTask();
            sendNetReq();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private void sendNetReq() {
        try {
            String responseStr = setInitReqData();
            // If the result is empty, fall back to the old init request
            if (TextUtils.isEmpty(responseStr)) {
                NetController.getInstance().sendHttpOldRequest(ChatServiceActivity.getActivity());
                return;
            }

            // A body that is not valid JSON throws here and takes the same fallback as an empty
            // one.
            JSONObject resultObj = new JSONObject(responseStr);
            System.out.println("Elva SendRequestNewTask result:" + responseStr);
            SendLogUtil.setGameInfo(DeviceUtils.getGameInfoPhoneInfoForWeb(context));
            // setNetResponseData must come first because disponseAllData reads only the fields it
            // fills.
            setNetResponseData(resultObj);
            disponseAllData();
        } catch (Exception e) {
            // If the init request fails, fall back to the old init request
            NetController.getInstance().sendHttpOldRequest(ChatServiceActivity.getActivity());
            e.printStackTrace();
        }
    }


    /**
     * Returns the raw init body, or an empty string when both attempts give nothing. Example: a
     * blank accelerate domain skips the POST, so the GET URL becomes
     * initReqUrl?appId=A&lan=en&sdkVersion=V&sdkVersionDetail=D.
     */
    private String setInitReqData() {
        String result = "";
        StringBuilder sb = new StringBuilder();

        // First request the interface Domain, through the Domain time out after calling the get interface.
        String accelerateDomain = ElvaServiceController.getInstance().getAccelerateDomain();
        System.out.println("Elva SendRequestNewTask fallbackUrl is:" + accelerateDomain);
        if (!CommonUtils.isEmpty(accelerateDomain)) {
            boolean isEffective = isEffectiveDomain(accelerateDomain);
            if (isEffective) {
                // The domain is inserted into a fixed https path, and the caller parses this
                // response the same way as the GET one.
                String fallbackUrl = String.format("https://%s/elva/api/init", accelerateDomain);
                System.out.println("Elva SendRequestNewTask fallbackUrl is:" + fallbackUrl);
                HttpURLData httpURLData = new HttpURLData(fallbackUrl);
                if (dataMap == null) {
                    dataMap = new HashMap<String, String>();
                }

                ManufacturerInfo manufacturerInfo = ElvaServiceController.getInstance().getManufacturerInfo();
                // The POST carries app credentials, device id, both SDK version fields, game and
                // phone info and language; the GET fallback sends only appId, language and the two
                // version fields.
                dataMap.put("appId", manufacturerInfo.getAppId());
                dataMap.put("appKey", manufacturerInfo.getAppKey());
                dataMap.put("domain", manufacturerInfo.getDomain());
                dataMap.put("deviceid", ElvaServiceController.getInstance().getDeviceInfo().getDeviceId());
                dataMap.put("sdkVersion", Constants.SDK_VERSION);
                dataMap.put("sdkVersionDetail", Constants.SDK_VERSION_DETAIL);
                dataMap.put("gameInfo", DeviceUtils.getGameInfoPhoneInfoForWeb(context));
                dataMap.put("lan", ElvaData.getInstance().getUserLanguage());

                httpURLData.sendPostHttpRequest(dataMap);
                result = httpURLData.getResponseData();
            }
        }

        if (CommonUtils.isEmpty(result)) {
            ManufacturerInfo manufacturerInfo = ElvaServiceController.getInstance().getManufacturerInfo();
            // A URL saved under set_init_req_url overrides the built-in default GET endpoint.
            String initReqUrl = ABSharePreferenceUtil.getSPString("set_init_req_url");
            if (CommonUtils.isEmpty(initReqUrl))
                initReqUrl = "https://garrimex.net/elva/api/initget";

            sb.append(initReqUrl);
            sb.append("?appId=");
            sb.append(manufacturerInfo.getAppId());
            sb.append("&lan=");
            sb.append(ElvaData.getInstance().getUserLanguage());
            sb.append("&sdkVersion=");
            sb.append(Constants.SDK_VERSION);
            sb.append("&sdkVersionDetail=");
            sb.append(Constants.SDK_VERSION_DETAIL);
            System.out.println("Elva SendRequestNewTask req:" + sb.toString());

            result = HttpURLData.sendGetHttpRequest(sb.toString());
        }
        return result;
    }


    /**
     * True only for a non-empty domain whose text ends with garrimex.net; empty input gives false.
     */
    public static boolean isEffectiveDomain(String domain) {
        // A plain suffix match on the whole string with no host parsing, so a value with a
        // trailing port or path returns false.
        if (!CommonUtils.isEmpty(domain)) {
            if (domain.endsWith("garrimex.net")) {
                return true;
            } else
                return false;
        } else return false;
    }


    private void setNetResponseData(JSONObject resultObj) {
        // A chat domain saved in preferences takes precedence over the svrip in the response.
        svrip = ABSharePreferenceUtil.getSPString("set_chat_domain");
        if (CommonUtils.isEmpty(svrip)) {
            svrip = resultObj.optString("svrip");
        }

        // optString gives an empty string for missing keys, not null; only cdnUrl, the two forum
        // URLs and the two domains get defaults later.
        faqDataUrl = resultObj.optString("faqdata");
        faqYYDataUrl = resultObj.optString("faqYYdata");
        faqDataUrlForm = resultObj.optString("faqdataForm");
        svrport = resultObj.optString("svrport");
        uploadImgUrl = resultObj.optString("upload");
        showUrl = resultObj.optString("show_url");
        logUrl = resultObj.optString("point");
        forumUrl = resultObj.optString("forumUrl");
        forumBestUrl = resultObj.optString("forumBestUrl");
        apiDomain = resultObj.optString("apiDomain");
        vipChatDomain = resultObj.optString("vipChatDomain");
        // Embedded double quotes are stripped, so "faq.json" with quotes becomes faq.json.
        faqFileName = resultObj.optString("faqFileName").replace("\"", "");
        faqyyFileName = resultObj.optString("OperFileName").replace("\"", "");
        storyAimlFileName = resultObj.optString("storyAimlFileName").replace("\"", "");
        faqAimlFileName = resultObj.optString("faqAimlFileName").replace("\"", "");
        topic = resultObj.optString("topic");

        // A missing boolean key reads as false.
        isReward = resultObj.optBoolean("isReward");
        isSetCrmToken = resultObj.optBoolean("isSetCrmToken");

        storyAimlFileNameSave = ABDownloadUtil.getSWFileName(storyAimlFileName, true);
        faqAimlFileNameSave = ABDownloadUtil.getSWFileName(faqAimlFileName, false);

        cdnUrl = resultObj.optString("cdnUrl");

        ABLogoutCommentTypeUtil.parseNetworkCheckSetting(resultObj.optString("networkCheckSetting"));
        ElvaServiceController.isUnreadFlag = resultObj.optBoolean("isUnreadMessage");
        // A missing interval key reads as 0.
        ElvaServiceController.unreadLoopTime = resultObj.optLong("unreadMessageTime");
        ElvaServiceController.isOpenUploadLogFile = resultObj.optBoolean("isOpenUploadLogFile");

        //CRM push server
        pushServer = resultObj.optString("pushServer");
        isOpenPushServer = resultObj.optBoolean("isOpenPushServer");

        boolean videoUploadSate = resultObj.optBoolean("isOpenVideoUpload", false);
        int videoUploadLimitSize = resultObj.optInt("videoUploadSizeLimit", 0);
        // The lower-camel key wins; the capitalised key is read only when the first is missing or
        // 0, so a response holding only VideoUploadSizeLimit 50 gives 50.
        if (videoUploadLimitSize == 0) {
            // Compatible with old format parameters
            videoUploadLimitSize = resultObj.optInt("VideoUploadSizeLimit", 0);
        }
        ABMediaUtil.setVideoUpload(videoUploadSate, videoUploadLimitSize);
    }


    /**
     * disposeAssembleData must come first because it fills the default cdnUrl that every file call
     * below uses.
     */
    private void disponseAllData() {
        disposeAssembleData();
        ABAimlJsonUtil.disposeFaqAimlFile(cdnUrl, faqAimlFileName, storyAimlFileNameSave, faqAimlFileNameSave);
        ABAimlJsonUtil.disposeFaqFile(cdnUrl, faqFileName);
        ABAimlJsonUtil.disposeFaqYYFile(cdnUrl, faqyyFileName);
        ABAimlJsonUtil.disposeStoryAimlFile(cdnUrl, storyAimlFileName, storyAimlFileNameSave, faqAimlFileNameSave);
    }

    private void disposeAssembleData() {
        // These defaults replace only empty values, and they must be in place before the MQTT
        // setup reads the forum URLs.
        if (CommonUtils.isEmpty(cdnUrl))
            cdnUrl = "https://cdn.garrimex.net/Elva";
        if (CommonUtils.isEmpty(forumUrl))
            forumUrl = "https://garrimex.net/forum";
        if (CommonUtils.isEmpty(forumBestUrl))
            forumBestUrl = "https://garrimex.net/forum/home/index/bestlist";

        setMqttDisposeAssembleData();
        // The FAQ form task runs on its own thread, so onInitalized is called without waiting for
        // it.
        new Thread(new SendFaqTaskForm()).start();
        ElvaServiceController.getInstance().onInitalized();

        ABPushUtil.sendCRMPushInfo();
    }

    private void setMqttDisposeAssembleData() {
        if (!CommonUtils.isEmpty(apiDomain)) {
            NetMQTT.setApiDomain(apiDomain);
        } else {
            NetMQTT.setApiDomain("garrimex.net");
        }

        if (!CommonUtils.isEmpty(vipChatDomain)) {
            NetMQTT.setVipChatDomain(vipChatDomain);
        } else {
            NetMQTT.setVipChatDomain("garrimex.net");
        }
        TopicInfo.setTopic(topic);
        NetMQTT.setShowUrl(showUrl);
        NetMQTT.setForumUrl(forumUrl);
        NetMQTT.setForumBestUrl(forumBestUrl);
        NetMQTT.setIP(svrip);
        // svrport must be a decimal integer; an empty or non-numeric value throws
        // NumberFormatException into sendNetReq's catch, after the setters above it have run.
        NetMQTT.setPort(Integer.parseInt(svrport));

        NetMQTT.setIsReward(isReward);
        NetMQTT.setIsSetCrmToken(isSetCrmToken);
        NetMQTT.setUploadUrl(uploadImgUrl);
        NetMQTT.setFaqDataUrl(faqDataUrl);
        NetMQTT.setFaqYYDataUrl(faqYYDataUrl);
        NetMQTT.setFaqDataUrlForm(faqDataUrlForm);
        NetMQTT.setLogUrl(logUrl);

        // The enable flag is set even when pushServer is empty; in that case the push IP and port
        // keep their previous values.
        ABFaqNetMQTT.setIsOpenPushServer(isOpenPushServer);
        if(!CommonUtils.isEmpty(pushServer)) {
            // push server given as host:port
            String tempKeys[] = pushServer.split("\\:");
            if (tempKeys.length >= 2) {
                ABFaqNetMQTT.setIP(tempKeys[0]);
                ABFaqNetMQTT.setPort(Integer.parseInt(tempKeys[1]));
            }
        }
    }

    private void sendDauStatNewTask() {
        // This statistics task takes the Context, while the proxy variant's takes none.
        SendDauStatNewTask dauStatNewTask = new SendDauStatNewTask(context);
        Thread t = new Thread(dauStatNewTask, "窗口一");
        t.start();
    }
}
