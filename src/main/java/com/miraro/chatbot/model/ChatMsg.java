/*
 * Mutable data holder for one chat message: its text, sender and operator names, timestamp, two
 * groups of link fields, action, reply, feedback and rating strings, tag, knowledge ids, template
 * and ticket id, plus per-message state such as upload and send status and a timer task. Every
 * accessor stores or returns its field as given, with no checks, conversion or side effects, so
 * the meaning of each flag value is left to other code. Only toString combines fields, building a
 * one-line summary of five of them.
 */
package com.miraro.chatbot.model;

import com.miraro.chatbot.timer.ABGanTanHaoTimerTask;

import java.util.Locale;

public class ChatMsg {
    /**
     * String fields start as null, apart from localFilePath and imgFlag, so readers must handle
     * null for the rest until a setter runs.
     */
    private String msgId;
    private String name;
    private String gmName;//GM的名字
    private String pic;
    private String contents;
    private String dateStamp;
    private String urlTitle;
    private String urlContent;
    private String url2Title;
    private String url2Content;
    private String url2Type;
    private String url2Id;
    private String actionStr;
    private String replyStr;
    private String feedbackStr;
    private String storeRateStr;
    private String startStr;
    private String question;
    private String tagName;//标签名字
    private String alicekmType;
    private String alicekmId;
    private String originalData;
    private String isSimilarMatch;
    /**
     * Starts as an empty string instead of null, as in ConversationMsg, so toString prints nothing
     * rather than "null" for a message with no local file.
     */
    private String localFilePath = "";
    private String template;
    private String ticketId;

    /**
     * All int fields below default to 0, and no setter here checks a range or validates a flag
     * value.
     */
    private int direct;
    private int urlFlag;
    private int url2Flag;
    private int actionFlag;
    private int commentStatus;
    private int feedbackFlag;
    private int startFlag;
    private int starIndex;
    private int chooseId;

    private int msgStatus;
    /**
     * Booleans default to false; uploading is the only one toString includes.
     */
    private boolean uploading;
    private boolean isPushFormChat;
    private boolean isAlreadyFeedback;
    private int tagId;


    /**
     * Starts as "9", the same initial value ConversationMsg gives its imgFlag, so it is non-null
     * before setImgFlag is called.
     */
    private String imgFlag = "9";
    /**
     * Only the reference is kept; nothing in this class schedules or cancels the task, so whoever
     * sets it manages its lifetime.
     */
    private ABGanTanHaoTimerTask gantanhaoTimerTask;  //用定时任务显示叹号

    public String getTicketId() {
        return ticketId;
    }

    public void setTicketId(String ticketId) {
        this.ticketId = ticketId;
    }

    public int getStarIndex() {
        return starIndex;
    }

    public void setStarIndex(int starIndex) {
        this.starIndex = starIndex;
    }

    public int getChooseId() {
        return chooseId;
    }

    public void setChooseId(int chooseId) {
        this.chooseId = chooseId;
    }

    public boolean isUploading() {
        return uploading;
    }

    public void setUploading(boolean uploading) {
        this.uploading = uploading;
    }

    public String getMsgId() {
        return msgId;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPic() {
        return pic;
    }

    public void setPic(String pic) {
        this.pic = pic;
    }

    public String getContents() {
        return contents;
    }

    public void setContents(String contents) {
        this.contents = contents;
    }

    public String getDateStamp() {
        return dateStamp;
    }

    public void setDateStamp(String dateStamp) {
        this.dateStamp = dateStamp;
    }

    public int getDirect() {
        return direct;
    }

    public void setDirect(int direct) {
        this.direct = direct;
    }

    public String getUrlTitle() {
        return urlTitle;
    }

    public void setUrlTitle(String urlTitle) {
        this.urlTitle = urlTitle;
    }

    public String getUrlContent() {
        return urlContent;
    }

    public void setUrlContent(String urlContent) {
        this.urlContent = urlContent;
    }

    public int getUrlFlag() {
        return urlFlag;
    }

    public void setUrlFlag(int urlFlag) {
        this.urlFlag = urlFlag;
    }

    public String getActionStr() {
        return actionStr;
    }

    public void setActionStr(String actionStr) {
        this.actionStr = actionStr;
    }

    public String getReplyStr() {
        return replyStr;
    }

    public void setReplyStr(String replyStr) {
        this.replyStr = replyStr;
    }

    public int getActionFlag() {
        return actionFlag;
    }

    public void setActionFlag(int actionFlag) {
        this.actionFlag = actionFlag;
    }

    public int getCommentStatus() {
        return commentStatus;
    }

    public void setCommentStatus(int commentStatus) {
        this.commentStatus = commentStatus;
    }

    public String getFeedbackStr() {
        return feedbackStr;
    }

    public void setFeedbackStr(String feedbackStr) {
        this.feedbackStr = feedbackStr;
    }

    public String getStoreRateStr() {
        return storeRateStr;
    }

    public void setStoreRateStr(String storeRateStr) {
        this.storeRateStr = storeRateStr;
    }

    public int getFeedbackFlag() {
        return feedbackFlag;
    }

    public void setFeedbackFlag(int feedbackFlag) {
        this.feedbackFlag = feedbackFlag;
    }

    public int getStartFlag() {
        return startFlag;
    }

    public void setStartFlag(int startFlag) {
        this.startFlag = startFlag;
    }

    public String getStartStr() {
        return startStr;
    }

    public void setStartStr(String startStr) {
        this.startStr = startStr;
    }

    public int getUrl2Flag() {
        return url2Flag;
    }

    public void setUrl2Flag(int url2Flag) {
        this.url2Flag = url2Flag;
    }

    public String getUrl2Title() {
        return url2Title;
    }

    public void setUrl2Title(String url2Title) {
        this.url2Title = url2Title;
    }

    public String getUrl2Content() {
        return url2Content;
    }

    public void setUrl2Content(String url2Content) {
        this.url2Content = url2Content;
    }

    public String getUrl2Type() {
        return url2Type;
    }

    public void setUrl2Type(String url2Type) {
        this.url2Type = url2Type;
    }

    public String getUrl2Id() {
        return url2Id;
    }

    public void setUrl2Id(String url2Id) {
        this.url2Id = url2Id;
    }

    public String getImgFlag() {
        return imgFlag;
    }

    public void setImgFlag(String imgFlag) {
        this.imgFlag = imgFlag;
    }

    public String getQuestion() {
        return question;
    }

    public void setQuestion(String question) {
        this.question = question;
    }

    public String getGmName() {
        return gmName;
    }

    public void setGmName(String gmName) {
        this.gmName = gmName;
    }

    /**
     * Uses a get prefix for a boolean, so JavaBeans introspection names the property
     * isPushFormChat, matching setIsPushFormChat.
     */
    public boolean getIsPushFormChat() {
        return isPushFormChat;
    }

    public void setIsPushFormChat(boolean isPushFormChat) {
        this.isPushFormChat = isPushFormChat;
    }

    public String getTagName() {
        return tagName;
    }

    public void setTagName(String tagName) {
        this.tagName = tagName;
    }

    public int getTagId() {
        return tagId;
    }

    public void setTagId(int tagId) {
        this.tagId = tagId;
    }

    public String getAlicekmType() {
        return alicekmType;
    }

    public void setAlicekmType(String alicekmType) {
        this.alicekmType = alicekmType;
    }

    public String getAlicekmId() {
        return alicekmId;
    }

    public void setAlicekmId(String alicekmId) {
        this.alicekmId = alicekmId;
    }

    public String getOriginalData() {
        return originalData;
    }

    public void setOriginalData(String originalData) {
        this.originalData = originalData;
    }

    public String getLocalFilePath() {
        return localFilePath;
    }

    /**
     * Accepts null, which replaces the empty-string default; toString would then print "null" for
     * this field.
     */
    public void setLocalFilePath(String localFilePath) {
        this.localFilePath = localFilePath;
    }

    public int getMsgStatus() {
        return msgStatus;
    }

    public void setMsgStatus(int msgStatus) {
        this.msgStatus = msgStatus;
    }

    /**
     * Returns null until a task is attached, so callers must check before using it.
     */
    public ABGanTanHaoTimerTask getGantanhaoTimerTask() {
        return gantanhaoTimerTask;
    }

    public void setGantanhaoTimerTask(ABGanTanHaoTimerTask gantanhaoTimerTask) {
        this.gantanhaoTimerTask = gantanhaoTimerTask;
    }

    public String getIsSimilarMatch() {
        return isSimilarMatch;
    }

    public void setIsSimilarMatch(String isSimilarMatch) {
        this.isSimilarMatch = isSimilarMatch;
    }

    public String getTemplate() {
        return template;
    }

    public void setTemplate(String template) {
        this.template = template;
    }

    /**
     * Paired with setAlreadyFeedback, so bean introspection names this property alreadyFeedback,
     * unlike the getIsPushFormChat pair.
     */
    public boolean isAlreadyFeedback() {
        return isAlreadyFeedback;
    }

    public void setAlreadyFeedback(boolean alreadyFeedback) {
        isAlreadyFeedback = alreadyFeedback;
    }

    /**
     * Example: msgId "m1", uploading true and other fields at their defaults gives "msgId=m1,
     * uploading=1, imgFlag=9, contents=null, localFilePath=", since %s renders a null contents as
     * the text null.
     */
    @Override
    public String toString() {
        // Locale.ENGLISH fixes how %d formats digits whatever the default locale is, and uploading
        // is mapped to 1 or 0 because %d cannot take a boolean.
        return String.format(Locale.ENGLISH, "msgId=%s, uploading=%d, imgFlag=%s, contents=%s, localFilePath=%s", msgId, uploading ? 1 : 0, imgFlag, contents, localFilePath);
    }
}
