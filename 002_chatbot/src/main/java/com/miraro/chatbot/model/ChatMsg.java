/*
 * Carries the state of one chat message for display: sender, text, time, up to two links, feedback
 * and rating prompts, KM data, upload and status flags, and references to a loading timer task and
 * an ABGanTanHaoTimerTask. Apart from the constructor and toString, every member is a plain getter
 * or setter, so values are stored exactly as passed with no checks. A field that has not been set
 * keeps its Java default (null, 0 or false), except the two the constructor fills. The message
 * only holds references to the timer tasks and never starts or cancels them.
 */
package com.miraro.chatbot.model;

import com.miraro.chatbot.timer.ABGanTanHaoTimerTask;
import com.miraro.chatbot.timer.ABLoadingTimerTask;

import java.util.Locale;

//The class definition corresponding to the message box
public class ChatMsg {
    private String msgId; //message Id
    private String name;  //Name of the sender
    private String pic;     // avatar URL
    private String contents; //Message text
    private String dateStamp;  // Message send time
    private int direct; // Direction of the message
    private String urlTitle; //title of the link
    private String urlContent; //Link content
    private String actionStr;//feedback status question
    private String replyStr;//string response to feedback status
    private String feedbackStr;//feedback message  content

    private String storeRateStr;//StoreRate status string
    private String startStr;//feedback status question
    private String question;//ask user for questions
    private String url2Title; //second link title
    private String url2Content; //second link url
    private String url2Type; //second link type
    private String url2Id; //second link id
    private String gmName; //Relay gm Name
    private boolean isPushFormChat; //Push form chat window

    private String tagName;  // tagName
    private int tagId; // tagId

    private String alicekmType; //KM type of the message
    private String alicekmId;  //km id returned from the background

    private String originalData;  //KM content displayed on the message


    private int chooseId;//The serial number of the satisfaction option
    private String localFilePath; //File local address
    private boolean uploading;   //Whether the message is being sent
    private int msgStatus;//Message status
    private int urlFlag; //Whether have Url jumped
    private int url2Flag; //Whether have Url2 jumped
    private String imgFlag; //Whether the picture can be viewed
    private int actionFlag;//Represent to show feedback button or not
    private int commentStatus;//Comment status
    private int feedbackFlag;//Whether show feedback button
    private int starIndex;//satisfaction index
    private int startFlag;//Determine if need display message start button or not
    private boolean isDefaultAnswer;//Whether it's default answer
    /**
     * Reference to the loading timer task for this message; it stays null until
     * setLoadingTimerTask runs, and nothing in this class starts, cancels or clears it.
     */
    private ABLoadingTimerTask loadingTimerTask;
    private ABGanTanHaoTimerTask gantanhaoTimerTask;//whether display gantanhao button and fail message content

    public ChatMsg() {
        super();
        // imgFlag starts as the string "9" and localFilePath as an empty string, so both read as
        // non-null before any setter runs; toString then prints "localFilePath=" with nothing
        // after it rather than null.
        imgFlag = "9";
        localFilePath = "";
    }

    /**
     * starIndex and chooseId are plain ints with no range check; both read 0 until set, so an
     * unset value cannot be told apart from a stored 0.
     */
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
    /**
     * uploading defaults to false and is the only boolean that toString reports, printed as 1 or
     * 0.
     */
    public boolean isUploading() {
        return uploading;
    }
    public void setUploading(boolean uploading) {
        this.uploading = uploading;
    }
    /**
     * JavaBeans introspection reads this getter and its setter as a property named
     * isDefaultAnswer, because the getter uses the get prefix rather than is.
     */
    public boolean getIsDefaultAnswer() {
        return isDefaultAnswer;
    }
    public void setIsDefaultAnswer(boolean defaultAnswer) {
        isDefaultAnswer = defaultAnswer;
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
    /**
     * direct accepts any int; nothing here limits it to particular values, and an unset message
     * reads 0.
     */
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
    /**
     * imgFlag is a String, unlike the int flags, so comparisons need equals rather than ==; the
     * constructor's "9" stays until this setter replaces it, and null is accepted.
     */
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
    /**
     * alicekmType, alicekmId and originalData are independent strings: setting one leaves the
     * others unchanged, and each reads null until set.
     */
    public String getAlicekmType() {
        return alicekmType;
    }
    public void setAlicekmType(String alicekmType) {
        this.alicekmType = alicekmType;
    }
    public String getAlicekmId() { return alicekmId; }
    public void setAlicekmId(String alicekmId) {
        this.alicekmId = alicekmId;
    }
    public String getOriginalData() { return originalData; }
    public void setOriginalData(String originalData) { this.originalData = originalData; }
    public String getLocalFilePath() {
        return localFilePath;
    }
    /**
     * Accepts null, which replaces the empty-string default set by the constructor; toString would
     * then print localFilePath=null.
     */
    public void setLocalFilePath(String localFilePath) {
        this.localFilePath = localFilePath;
    }
    /**
     * msgStatus is an unchecked int that defaults to 0; this class gives no named values for it.
     */
    public int getMsgStatus() {
        return msgStatus;
    }
    public void setMsgStatus(int msgStatus) {
        this.msgStatus = msgStatus;
    }
    public ABLoadingTimerTask getLoadingTimerTask() {
        return loadingTimerTask;
    }
    /**
     * Overwrites the previous reference without cancelling or otherwise touching the old task.
     */
    public void setLoadingTimerTask(ABLoadingTimerTask loadingTimerTask) {
        this.loadingTimerTask = loadingTimerTask;
    }
    /**
     * Returns whichever ABGanTanHaoTimerTask was last set, or null if none was; the setter below
     * replaces it without cancelling the old one.
     */
    public ABGanTanHaoTimerTask getGantanhaoTimerTask() {
        return gantanhaoTimerTask;
    }
    public void setGantanhaoTimerTask(ABGanTanHaoTimerTask gantanhaoTimerTask) {
        this.gantanhaoTimerTask = gantanhaoTimerTask;
    }

    @Override
    public String toString() {
        // Locale.ENGLISH keeps the output independent of the device locale. For example, msgId
        // "7", uploading true, imgFlag "9", contents "hi" and localFilePath "" give "msgId=7,
        // uploading=1, imgFlag=9, contents=hi, localFilePath=", and null strings print as null.
        return String.format(Locale.ENGLISH, "msgId=%s, uploading=%d, imgFlag=%s, contents=%s, localFilePath=%s", msgId, uploading?1:0, imgFlag, contents, localFilePath);
    }
}
