/*
 * Holds the current user's identity, language, custom data JSON and push settings. setUserId and
 * setPushToken call ABPushUtil.sendCRMPushInfo, and the push token and platform are also saved
 * through ABPushUtil, so setting these fields reaches push handling at once.
 * getIsAnotherWelcomeText parses customData again on each call.
 */
package com.miraro.chatbot.model;

import com.miraro.chatbot.controller.ElvaServiceController;
import com.miraro.chatbot.utils.ABPushUtil;
import com.miraro.chatbot.utils.CommonUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfo {
    private String userName;
    private String userPic;
    private String userId;
    private String serverId;
    private String customData;
    private String parseId;
    private String showConversationFlag;
    private String deviceToken;
    private String language;
    private String notifmsg;
    private String pushToken;
    private int pushPlatform;

    // True when customData's "hs-custom-metadata" object contains "anotherWelcomeText"
    public boolean getIsAnotherWelcomeText() {
        if (CommonUtils.isEmpty(customData)) {
            return false;
        }
        try {
            JSONObject json = new JSONObject(customData);
            // optJSONObject yields null when the key is absent or its value is not an object, such
            // as a string, which also returns false.
            JSONObject customdata = json.optJSONObject("hs-custom-metadata");
            if (customdata == null) {
                return false;
            }
            // Only presence is checked: {"hs-custom-metadata":{"anotherWelcomeText":""}} gives
            // true even though the value is empty.
            boolean has = customdata.has("anotherWelcomeText");
            if (!has) {
                return false;
            }
            return true;
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
    }

    public void setPushToken(String pushToken) {
        // An empty token is ignored and the previous token kept, with no push calls made.
        if (!CommonUtils.isEmpty(pushToken)) {
            // The field is assigned before the push calls, so anything they reach through
            // getPushToken sees the new token.
            this.pushToken = pushToken;
            ABPushUtil.sendCRMPushInfo();
            ABPushUtil.saveMqttPushToken(pushToken);
        }

    }

    public String getPushToken() {
        return pushToken;
    }

    public void setPushPlatform(int pushPlatform) {
        this.pushPlatform = pushPlatform;

        // Saved on every call, including 0, unlike the push token, which skips empty values.
        ABPushUtil.saveMqttPushPlatform(pushPlatform);
    }

    public int getPushPlatform() {
        return pushPlatform;
    }

    public void setUserId(String userId) {
        if (!CommonUtils.isEmpty(userId)) {
            this.userId = userId;
        } else {
            // An empty id falls back to the device id, so ElvaServiceController must already hold
            // its DeviceInfo when this runs.
            this.userId = ElvaServiceController.getInstance().getDeviceInfo().getDeviceId();
        }

        // Runs after either branch, so each call resends push info with the id just stored.
        ABPushUtil.sendCRMPushInfo();
    }

    public String getUserId() {
        return userId;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getDeviceToken() {
        return deviceToken;
    }

    public void setDeviceToken(String deviceToken) {
        this.deviceToken = deviceToken;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getUserPic() {
        return userPic;
    }

    public void setUserPic(String userPic) {
        this.userPic = userPic;
    }

    public String getServerId() {
        return serverId;
    }

    public void setServerId(String serverId) {
        this.serverId = serverId;
    }

    public String getCustomData() {
        return customData;
    }

    public void setCustomData(String customData) {
        this.customData = customData;
    }

    public String getParseId() {
        return parseId;
    }

    public void setParseId(String parseId) {
        this.parseId = parseId;
    }

    public String getShowConversationFlag() {
        return showConversationFlag;
    }

    public void setShowConversationFlag(String showConversationFlag) {
        this.showConversationFlag = showConversationFlag;
    }

    public void setNotificationMessage(String message) {
        notifmsg = message;
    }

    public String getnotificationMessage() {
        return notifmsg;
    }


}
