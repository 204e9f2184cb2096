/*
 * Posts feedback text for an FAQ answer as JSON to the faqfeedback endpoint and reports the
 * outcome to the feedback dialog through ABPopManager. run builds and sends the request, then
 * reads the boolean "flag" from the response. An empty response, or any exception while parsing,
 * reports failure. A true flag reports success and then dismisses the dialog.
 */
package com.miraro.chatbot.feedback;

import android.text.TextUtils;

import com.miraro.chatbot.controller.ABPopManager;
import com.miraro.chatbot.controller.ElvaServiceController;
import com.miraro.chatbot.core.mqtt.NetMQTT;
import com.miraro.chatbot.data.ElvaData;
import com.miraro.chatbot.model.ChatMsg;
import com.miraro.chatbot.model.ManufacturerInfo;
import com.miraro.chatbot.utils.CommonUtils;
import com.miraro.chatbot.utils.Constants;
import com.miraro.chatbot.utils.HttpURLData;
import com.miraro.chatbot.utils.Log;

import org.json.JSONObject;

public class SendFeedbackMsgTask implements Runnable {
    private String faqId;
    private String message;
    private String playerQuestion;
    private ChatMsg chatMsg;

    public SendFeedbackMsgTask(String mFaqId, String mMessage, ChatMsg mChatMsg) {
        this.faqId = mFaqId;
        this.message = mMessage;
        this.chatMsg = mChatMsg;
    }

    @Override
    public void run() {
        try {
            String str_result = getInitReqData();
            // A failed request returns "", so parsing is skipped and the dialog is told of the failure.
            if (TextUtils.isEmpty(str_result)) {
                ABPopManager.getInstance().refreshShowFeedbackDialog(false);
                return;
            }
            parseResponseData(str_result);
        } catch (Exception e) {
            // A response that is not valid JSON lands here and is reported as a failure, the same
            // as an empty one.
            e.printStackTrace();
            ABPopManager.getInstance().refreshShowFeedbackDialog(false);
        }
    }

    private String getInitReqData() {
        String apiDomain = NetMQTT.getApiDomain();
        // When NetMQTT supplies no domain, the request falls back to the fixed default host.
        if (CommonUtils.isEmpty(apiDomain)) {
            apiDomain = "garrimex.net";
        }
        StringBuilder sb = new StringBuilder();
        sb.append("https://").append(apiDomain).append("/elva/api/faqfeedback/like");

        ManufacturerInfo manufacturerInfo = ElvaServiceController.getInstance().getManufacturerInfo();
        String uid = ElvaServiceController.getInstance().getUserInfo().getUserId();
        // Without a user id, the device id identifies the player.
        if (CommonUtils.isEmpty(uid)) {
            uid = ElvaServiceController.getInstance().getDeviceInfo().getDeviceId();
        }
        String uname = ElvaServiceController.getInstance().getUserInfo().getUserName();
        if (CommonUtils.isEmpty(uname)) {
            uname = "anonymous";
        }
        try {
            JSONObject json = new JSONObject();
            // A non-numeric faqId makes Integer.valueOf throw. The catch below then returns "",
            // which run reports as a failure.
            json.put("FaqId", Integer.valueOf(faqId));
            json.put("Language", ElvaData.getInstance().getUserLanguage());
            json.put("AppId", manufacturerInfo.getAppId());
            json.put("Platform", 2); // 平台，2:安卓
            json.put("Message", message);
            json.put("SdkVersion", Constants.SDK_VERSION);
            json.put("sdkVersionDetail", Constants.SDK_VERSION_DETAIL);
            // Joins the app id and the uid with a pipe: app id "A1" and uid "42" give "A1|42".
            json.put("PlayerId", String.format("%s|%s", manufacturerInfo.getAppId(), uid));
            json.put("PlayerName", uname);
            json.put("PlayerQuestion", playerQuestion);
            json.put("TicketId", chatMsg.getTicketId());
            json.put("PitchonQuestion",chatMsg.getQuestion());
            json.put("Type", "1");
            // CreateTime carries the same date stamp the dialog later uses to find the message to
            // refresh.
            json.put("CreateTime",chatMsg.getDateStamp());

            HttpURLData httpURLData = new HttpURLData(sb.toString());
            httpURLData.sendPostHttpRequestJson(json);
            return httpURLData.getResponseData();

        } catch (Exception e) {
            e.printStackTrace();
        }
        // Any failure while building or sending the request ends here with "", the value run
        // treats as failure.
        return "";
    }

    private void parseResponseData(String str_result) throws Exception {
        JSONObject resultObj = new JSONObject(str_result);
        Log.e("ELVA", str_result);
        // optBoolean yields false when "flag" is missing or unreadable, so such a response counts
        // as a failure.
        boolean isflagStr = resultObj.optBoolean("flag");
        ABPopManager.getInstance().refreshShowFeedbackDialog(isflagStr);
        if (isflagStr) {
            // The dialog is refreshed first, with its toast and view update, and dismissed only on
            // success. After a failure it stays open so the user can retry.
            ABPopManager.getInstance().dismissFeedbackDialog();
        }
    }
}
