/*
 * Decides when the user's CRM push registration must be resent, and reads and writes the saved
 * copies of push values through ABSharePreferenceUtil. sendCRMPushInfo goes ahead only while
 * NetMQTT reports the CRM token flag. It then compares the current uid, push token and platform
 * against their saved copies. Any difference starts SendSetCRMPushTokenTask on a new thread. The
 * CRM checks here only read the saved values; they change only when some caller uses the saveCRM
 * helpers.
 */
package com.miraro.chatbot.utils;

import com.miraro.chatbot.controller.ElvaServiceController;
import com.miraro.chatbot.core.mqtt.NetMQTT;
import com.miraro.chatbot.core.sfsapi.SendSetCRMPushTokenTask;
import com.miraro.chatbot.model.UserInfo;

public class ABPushUtil {
    /**
     * Written by isCRMPushUidHaveChange and later read by sendCRMPushInfo. It is a static field
     * shared between calls, with no synchronization.
     */
    private static String uid = "";

    public static void sendCRMPushInfo(){
        // mqtt push inited and token have change
        if(isNeedSendCRMPush()) {
            // The uid check comes first in this || chain, so it always runs and refreshes uid
            // before the send below uses it. When it returns true, the token and platform checks
            // are skipped.
            if (isCRMPushUidHaveChange() || isCRMPushTokenHaveChange() || isCRMPushPlatformHaveChange()) {
                UserInfo user = ElvaServiceController.getInstance().getUserInfo();
                if (user == null) {
                    return;
                }
                int crmPushPlat = user.getPushPlatform();
                // uid and push token are not empty, so startup thread, send push info
                if (!CommonUtils.isEmpty(user.getPushToken()) && !CommonUtils.isEmpty(uid)) {
                    SendSetCRMPushTokenTask sendTask = new SendSetCRMPushTokenTask(uid, user.getPushToken(), crmPushPlat);
                    // Runs on a new thread without waiting, so this method returns before the send
                    // finishes.
                    new Thread(sendTask).start();
                }
            }
        }
    }

    private static boolean isNeedSendCRMPush(){
        if(isSetCrmToken()){
            return true;
        }
        return false;
    }

    private static boolean isSetCrmToken(){
        boolean iSetToken = NetMQTT.getIsSetCrmToken();
        if(iSetToken){
            return true;
        }
        return false;
    }

    private static boolean isCRMPushUidHaveChange(){
        UserInfo user = ElvaServiceController.getInstance().getUserInfo();
        if (user == null) {
            return false;
        }

        // Uses the user id when there is one. Otherwise it falls back to the device id, so a user
        // id of "" with device id "d1" gives uid "d1".
        if(!CommonUtils.isEmpty(user.getUserId())){
            uid = user.getUserId();
        }else{
            uid = ElvaServiceController.getInstance().getDeviceInfo().getDeviceId();
        }

        if(CommonUtils.isEmpty(uid)){
            return false;
        }

        String oldSAveId = ABPushUtil.getCRMUid();

        if(!CommonUtils.isSame(uid,oldSAveId)){
            return true;
        }
        return false;
    }

    private static boolean isCRMPushTokenHaveChange(){
        UserInfo user = ElvaServiceController.getInstance().getUserInfo();
        if (user == null) {
            return false;
        }
        String newCRMPushToken = null;
        String oldCRMPushToken;
        // An empty current token counts as no change, so clearing a token never triggers a send by
        // itself.
        if(!CommonUtils.isEmpty(user.getPushToken())) {
            newCRMPushToken = user.getPushToken();
        }else{
            return false;
        }

        oldCRMPushToken = ABPushUtil.getCRMPushToken();

        if(!CommonUtils.isSame(newCRMPushToken,oldCRMPushToken)){
            return true;
        }
        return false;
    }

    private static boolean isCRMPushPlatformHaveChange(){
        UserInfo user = ElvaServiceController.getInstance().getUserInfo();
        if (user == null) {
            return false;
        }
        int newCRMPushPlatform = user.getPushPlatform();
        // The saved platform reads 0 when it was never stored or the store is uninitialized, so a
        // current platform of 0 counts as unchanged.
        int getSaveCRMPushPlatform = ABPushUtil.getCRMPushPlatform();
        if(newCRMPushPlatform != getSaveCRMPushPlatform){
           return true;
        }
        return false;
    }

    /**
     * MQTT values use keys separate from the CRM ones, and the change checks in this class never
     * compare them.
     */
    public static void saveMqttPushToken(String token){
        ABSharePreferenceUtil.saveSPString(ABSharePreferenceUtil.AB_MQTT_PUSH_TOKEN, token);
    }

    public static void saveMqttPushPlatform(int platform){
        ABSharePreferenceUtil.saveInt(ABSharePreferenceUtil.AB_MQTT_PUSH_PLATFORM, platform);
    }

    public static void saveCRMPushToken(String token){
        ABSharePreferenceUtil.saveSPString(ABSharePreferenceUtil.AB_CRM_PUSH_TOKEN, token);
    }

    public static void saveCRMPushPlatform(int platform){
        ABSharePreferenceUtil.saveInt(ABSharePreferenceUtil.AB_CRM_PUSH_PLATFORM, platform);
    }

    public static void saveCRMUid(String Uid){
        ABSharePreferenceUtil.saveSPString(ABSharePreferenceUtil.AB_CRM_PUSH_UID, Uid);
    }

    public static String getMqttPushToken(){
        return ABSharePreferenceUtil.getSPString(ABSharePreferenceUtil.AB_MQTT_PUSH_TOKEN);
    }

    public static int getMqttPushPlatform(){
        return ABSharePreferenceUtil.getSPInt(ABSharePreferenceUtil.AB_MQTT_PUSH_PLATFORM);
    }

    public static String getCRMPushToken(){
        return ABSharePreferenceUtil.getSPString(ABSharePreferenceUtil.AB_CRM_PUSH_TOKEN);
    }

    public static int getCRMPushPlatform(){
        return ABSharePreferenceUtil.getSPInt(ABSharePreferenceUtil.AB_CRM_PUSH_PLATFORM);
    }

    public static String getCRMUid(){
        return ABSharePreferenceUtil.getSPString(ABSharePreferenceUtil.AB_CRM_PUSH_UID);
    }
}
