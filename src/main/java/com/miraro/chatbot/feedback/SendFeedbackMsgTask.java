/*
 * Posts a player's feedback on one FAQ to the help desk API and reports the result through
 * ABPopManager. run builds and sends the request through getInitReqData, which returns an empty
 * string on any exception. An empty reply or any thrown exception is reported as failure.
 * Otherwise parseResponseData reads the server flag, reports it and, when the flag is true,
 * dismisses the feedback dialog.
 */
package com.miraro.chatbot.feedback;

import android.text.TextUtils;

import com.miraro.chatbot.controller.ABPopManager;
import com.miraro.chatbot.controller.ElvaServiceController;
import com.miraro.chatbot.core.mqtt.NetMQTT;
import com.miraro.chatbot.data.ElvaData;
import com.miraro.chatbot.model.ManufacturerInfo;
import com.miraro.chatbot.utils.CommonUtils;
import com.miraro.chatbot.utils.Constants;
import com.miraro.chatbot.utils.HttpURLData;

import org.json.JSONObject;

public class SendFeedbackMsgTask implements Runnable {
    private String faqId;
    private String message;
    private String playerQuestion;//Question entered by the player

    public SendFeedbackMsgTask(String faqId, String message, String playerQuestion) {
        this.faqId = faqId;
        this.message = message;
        this.playerQuestion = playerQuestion;
    }

    @Override
    public void run() {
        try {

            String responseStr = getInitReqData();

            // A failed or empty response shows the failure toast and leaves the dialog open.
            if (TextUtils.isEmpty(responseStr)) {
                ABPopManager.getInstance().refreshShowFeedbackDialog(false);
                return;
            }
            parseResponseData(responseStr);

        } catch (Exception e) {
            e.printStackTrace();
            ABPopManager.getInstance().refreshShowFeedbackDialog(false);
        }
    }

    private String getInitReqData() {
        String apiDomain = NetMQTT.getApiDomain();
        if (CommonUtils.isEmpty(apiDomain)) {
            // When NetMQTT has no domain, a fixed host is used; the feedback path is then appended
            // after the scheme and host.
            apiDomain = "helpdesk.example";
        }

        StringBuilder sb = new StringBuilder();
        sb.append("https://").append(apiDomain).append("/elva/api/faqfeedback/like");

        ManufacturerInfo manufacturerInfo = ElvaServiceController.getInstance()
                .getManufacturerInfo();

        String uid = ElvaServiceController.getInstance().getUserInfo().getUserId();
        // The player id falls back to the device id when the user id is empty, and the name below
        // falls back to "anonymous".
        if (CommonUtils.isEmpty(uid)) {
            uid = ElvaServiceController.getInstance().getDeviceInfo().getDeviceId();
        }

        String uname = ElvaServiceController.getInstance().getUserInfo().getUserName();
        if (CommonUtils.isEmpty(uname)) {
            uname = "anonymous";
        }

        try {
            JSONObject json = new JSONObject();
            // Integer.valueOf throws on a null or non-numeric faqId; the catch below turns that
            // into an empty return, which run reports as failure.
            json.put("FaqId", Integer.valueOf(faqId));
            json.put("Language", ElvaData.getInstance().getUserLanguage());
            json.put("AppId", manufacturerInfo.getAppId());
            json.put("Platform", 2);
            json.put("Message", message);
            json.put("SdkVersion", Constants.SDK_VERSION);
            json.put("sdkVersionDetail", Constants.SDK_VERSION_DETAIL);
            json.put("PlayerId", uid);
            json.put("PlayerName", uname);
            json.put("PlayerQuestion", playerQuestion);

            HttpURLData httpURLData = new HttpURLData(sb.toString());
            httpURLData.sendPostHttpRequestJson(json);
            return httpURLData.getResponseData();

        } catch (Exception e) {
            e.printStackTrace();
            // An empty string signals failure to run, which checks for it with TextUtils.isEmpty.
            return "";
        }
    }

    private void parseResponseData(String responseStr) throws Exception {
        JSONObject resultObj = new JSONObject(responseStr);

        // optBoolean yields false when "flag" is missing, so a reply without it counts as failure;
        // text that is not valid JSON makes the constructor above throw, and run catches that as
        // failure.
        boolean isflagStr = resultObj.optBoolean("flag");
        ABPopManager.getInstance().refreshShowFeedbackDialog(isflagStr);
        if (isflagStr) {
            // The dialog is dismissed only on success, after the success toast has been requested;
            // on failure it stays open.
            ABPopManager.getInstance().dismissFeedbackDialog();
        }
    }
}
