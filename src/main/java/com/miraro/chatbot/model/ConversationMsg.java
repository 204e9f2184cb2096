/*
 * Mutable holder for one conversation entry: a long timestamp, content, operator name, nickname,
 * image flag, local file path and a status code, all stored and returned as given.
 */
package com.miraro.chatbot.model;

public class ConversationMsg {
    /**
     * timeStamp and msgStatus default to 0, and no setter validates its value.
     */
    private long timeStamp;
    /**
     * String fields start as empty strings and imgFlag as "9", so getters return non-null values
     * unless a caller sets null.
     */
    private String content = "";
    private String GMName = "";
    private String nickname = "";
    private String imgFlag = "9";
    private String localFilePath = "";
    private int msgStatus;

    public long getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(long timeStamp) {
        this.timeStamp = timeStamp;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getGMName() {
        return GMName;
    }

    public void setGMName(String GMName) {
        this.GMName = GMName;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getImgFlag() {
        return imgFlag;
    }

    public void setImgFlag(String imgFlag) {
        this.imgFlag = imgFlag;
    }

    public int getMsgStatus() {
        return msgStatus;
    }

    public void setMsgStatus(int msgStatus) {
        this.msgStatus = msgStatus;
    }

    public String getLocalFilePath() {
        return localFilePath;
    }

    public void setLocalFilePath(String localFilePath) {
        this.localFilePath = localFilePath;
    }
}
