/*
 * Builds the MQTT topic strings for one app and user by joining a process-wide prefix, which
 * setTopic can change, with the instance's app id and user id.
 */
package com.miraro.chatbot.core.mqtt;

public class TopicInfo {

    private static String topic = "topic";//global topic

    public static void setTopic(String topic) {
        TopicInfo.topic = topic;
    }

    private String appid;
    private String gameUid;

    public TopicInfo(String gameUid, String appid) {
        this.appid = appid;
        this.gameUid = gameUid;
    }

    public String getAppid() {
        return appid;
    }

    public void setAppid(String appid) {
        this.appid = appid;
    }


    public String getClientNormalTopic() {
        return topic + "/" + appid + "/" + gameUid;
    }

    /**
     * Example: with prefix "topic", app id "a1" and user id "u9", the normal topic is
     * "topic/a1/u9" and this gives "elva/topic/a1/u9/#", which matches every level below it.
     */
    public String getClientSubTopic() {
        return "elva/" + getClientNormalTopic() + "/#";
    }

}
