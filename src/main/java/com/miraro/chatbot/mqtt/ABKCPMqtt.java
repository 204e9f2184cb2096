/*
 * Keeps the chat client's MQTT session over a native transport. Connection requests go to NetMQTT,
 * startConnect registers publish topics and calls the native connect, and outgoing commands are
 * published under the client's normal topic plus the command name. Commands awaiting a reply are
 * kept in a static map keyed by command name. onResponse routes each incoming message by its "cmd"
 * value, hands the reply to the stored command and removes it. The static connected flag, shared
 * with ABKCPMqttHelper, gates sending. It also stores server addresses and builds FAQ page URLs
 * from the show URL, user language and app id.
 */
package com.miraro.chatbot.mqtt;

import com.miraro.chatbot.ChatMainActivity;
import com.miraro.chatbot.op.ChatMainFragment;
import com.miraro.chatbot.controller.ElvaServiceController;
import com.miraro.chatbot.core.mqtt.NetMQTT;
import com.miraro.chatbot.core.mqtt.ResponseData;
import com.miraro.chatbot.core.mqtt.TopicInfo;
import com.miraro.chatbot.data.ElvaData;
import com.miraro.chatbot.net.AbstractMsgCommand;
import com.miraro.chatbot.net.command.CBLoginCommand;
import com.miraro.chatbot.net.command.CBLogoutCommand;
import com.miraro.chatbot.utils.ABJsonUtil;
import com.miraro.chatbot.utils.ABMqttUtil;
import com.miraro.chatbot.utils.CommonUtils;
import com.miraro.chatbot.utils.Log;
import com.miraro.chatbot.view.ChatServiceActivity;
import com.miraro.chatbot.utils.ConstantsUrlUtil;

import java.util.HashMap;
import java.util.Map;

public class ABKCPMqtt {

    /**
     * Pending commands keyed by command name. A second command with the same name replaces the
     * first, so only the latest one receives the reply; entries are removed once a matching
     * response is handled.
     */
    private static Map<String, AbstractMsgCommand> sendList = new HashMap<>();

    /**
     * Each suffix is appended to the client's normal topic and registered as a publish topic
     * before connecting, giving one publish topic per entry.
     */
    private String strs[] = { "/login", "/logout","/alice.message.chat","/alice.faq.like","/chat.private","/alice.chat.evaluate","/points.read.balance","/points.send.reward","/alice.chat.read" };

    private static int mPort = ConstantsUrlUtil.MQTT_SERVER_PORT;

    /**
     * Read by startConnect; an empty value there falls back to the literal address, and a port of
     * 0 falls back to the server port constant.
     */
    private static String mKcpIp = "203.0.113.10";

    private static String showUrl = "https://help.example/elva/mFAQ/show.aspx";

    private static String uploadUrl = "";

    private static String forumUrl = "";

    private static String forumBestUrl = "";

    private static String apiDomain = "";

    private static String vipChatDomain = "";

    private static String faqDataUrl = "";

    private static String faqYYDataUrl = "";

    private static String faqDataUrlForm = "";

    private static String logUrl = "";

    private TopicInfo topicInfo;

    /**
     * Set to true only by startConnect on a reconnect, or through setReConnectStarted; while it is
     * true, reConnect requests nothing.
     */
    private  static boolean  reConnectStarted = false;

    private static boolean  isReward = false;

    public static boolean isReceiveEvaluationInfo = false;

    /**
     * Shared with ABKCPMqttHelper, which sets it true when a successful publish status arrives;
     * connect, reConnect and disconnect clear it.
     */
    public static boolean connected = false;

    /**
     * 是否初始化 MQTT Engine 成功
     */
    private boolean isInited;

    /**
     * 是否连接vip聊天
     */
    private boolean vipChat = false;

    private ABKCPMqtt() {
    }

    /**
     * Holder idiom: the instance is created when getInstance first touches this class.
     */
    private static class LazyHolder {
        private static final ABKCPMqtt instance = new ABKCPMqtt();
    }

    public static synchronized ABKCPMqtt getInstance() {
        return LazyHolder.instance;
    }

    /**
     * Must run before sendLoginCommand, which otherwise returns without sending.
     */
    public void init() {
        isInited = true;
    }


    /**
     * Sets the helper state to 1, which the status callback and the timer treat as not yet
     * connected; only startConnect moves it to -1, the one state in which a successful status
     * counts as connected.
     */
    public void connect(boolean isVip) {
        this.vipChat = isVip;
        ABKCPMqttHelper.mqttType = 1;
        connected = false;
        getInstance().sendNetMqttConnReq();
    }

    /**
     * Unlike connect, this only records vipChat while a reconnect is marked as started.
     */
    public void reConnect(boolean isVip){
        this.vipChat = isVip;
        if (!isReConnectStarted()) {
            ABKCPMqttHelper.mqttType = 1;
            connected = false;
            getInstance().sendNetMqttConnReq();
        }
    }

    /**
     * The conversation is cleared even when this returns early because a connection already
     * exists; progress is shown only when a connection starts.
     */
    private void startConnect(boolean isReConnect) {
        // 连接之前先清一下会话数据
        clearConversationDataList();
        // State -1 is the only state in which kcpMqttReceviePublishStatus accepts status 1 as
        // success and sends the login.
        ABKCPMqttHelper.mqttType = -1;
        ABMqttUtil.setUseLocalWelcomeText(false);
        if (connected) {
            return;
        }
        showProgressLoading();

        String kcpAppId = ElvaServiceController.getInstance().getManufacturerInfo().getAppId();
        String gameUid = ElvaServiceController.getInstance().getUserInfo().getUserId();
        // A null or empty user id falls back to the device id; with useDeviceId set, the device id
        // is used regardless.
        if (gameUid == null || gameUid.equals("")) {
            gameUid = ElvaServiceController.getInstance().getDeviceInfo().getDeviceId();
        }
        if (ElvaServiceController.getInstance().useDeviceId){
            topicInfo = new TopicInfo(ElvaServiceController.getInstance().getDeviceInfo().getDeviceId(),kcpAppId);
        }else {
            topicInfo = new TopicInfo(gameUid,kcpAppId);
        }
        String kcpIp = getKcpIp();
        if ( CommonUtils.isEmpty(kcpIp)) {
            kcpIp = "203.0.113.10";
        }
        int kcpPort = getPort();
        if( kcpPort == 0 ) {
            kcpPort = ConstantsUrlUtil.MQTT_SERVER_PORT;
        }
        try {
            // Started before connecting so that, if no success callback moves the state to 0
            // within 5 seconds, the timer requests a new connection.
            ABKCPMqttHelper.getInstance().startRunConnStatusTask();
            for (String temp : strs) {
                // add Publish topics
                ABKCPMqttHelper.getInstance().kcpMqttAddPubTopics(topicInfo.getClientNormalTopic()+temp);
            }
            // 连接 kcp Mqtt server
            ABKCPMqttHelper.getInstance().kcpMqttConnection(kcpAppId,topicInfo.getClientSubTopic(),kcpIp,kcpPort);
            //判断需要显示本地欢迎语还是 loading。
            ABMqttUtil.setLocalWelcomeText(vipChat,isReConnect);
            // Once set, later reConnect calls request nothing until setReConnectStarted(false) is
            // called.
            if( isReConnect )
                setReConnectStarted(true);
        }catch (Exception e){
            // A failure in topic setup or connecting is only printed; a timer already scheduled
            // above still requests a retry.
            e.printStackTrace();
        }
    }

    private void clearConversationDataList() {
        ChatMainActivity mMainActivity = ChatServiceActivity.getChatActivity();
        ChatMainFragment mMainFragment = ChatServiceActivity.getChatFragment();
        if( null != mMainActivity )
            mMainActivity.clearConversationDataList();
        if( null != mMainFragment )
            mMainFragment.clearConversationDataList();
    }

    public void sendLoginCommand() {
        if (!isInited) return;
        // The login map depends on VIP or normal chat; a null map sends nothing.
        Map<String, Object> map = ABMqttUtil.getLoginCommand(vipChat);
        if (map != null){
            CBLoginCommand cbPostLogin = new CBLoginCommand(map);
            sendToServer(cbPostLogin);
            // Stored under its command name after sending so responseLogin can find it when the
            // "login" reply arrives.
            sendList.put(cbPostLogin.getCommandName(), cbPostLogin);
        }
    }

    public void logout() {
        disconnect();
    }
    /**
     * Disconnect MQTT
     */
    public void disconnect() {
        connected = false;
        // Cancelling the status timer stops it from requesting a new connection after this
        // disconnect.
        ABKCPMqttHelper.getInstance().cancelRunConnStatusTask();
        ABKCPMqttHelper.getInstance().kcpMqttLogout(topicInfo.getClientNormalTopic(),topicInfo.getClientNormalTopic());
    }

    public void sendToServer(AbstractMsgCommand command) {
        // While disconnected, only login commands go out; every other command is dropped, not
        // queued.
        if (!ABKCPMqtt.connected && !(command instanceof CBLoginCommand)) {
            return;
        }
        // The topic is the normal topic, a slash and the command name; for example, normal topic T
        // and command login give T/login.
        String message = ABJsonUtil.getGameInfoJson(command.getParam());
        Log.o().out1("Elva kcp sendToServer topic:" + topicInfo.getClientNormalTopic()+"/"+command.getCommandName());
        Log.o().out1("Elva kcp sendToServer json:" + message);
        ABKCPMqttHelper.getInstance().kcpMqttSendMsg(topicInfo.getClientNormalTopic()+"/"+command.getCommandName(),message);
    }

    public void addToSendList(AbstractMsgCommand command) {
        // Logout commands are never stored; an incoming "logout" message calls logout directly
        // instead.
        if (command instanceof CBLogoutCommand)
            return;
        sendList.put(command.getCommandName(), command);
    }

    /**
     * With no open chat activity or fragment, only "alice.message.complete" and "logout" are acted
     * on, both by disconnecting; every other message is dropped.
     */
    public void onResponse(Map<String, Object> map){

        ChatMainActivity mMainActivity = ChatServiceActivity.getChatActivity();
        ChatMainFragment mMainFragment = ChatServiceActivity.getChatFragment();

        if (map != null && (null != mMainActivity || null != mMainFragment)) {

            ResponseData params = (ResponseData) map.get("params");
            String command = (String) map.get("cmd");

            // Push messages go to the UI through ABMqttUtil. Login, balance and reward replies go
            // to their pending command, and any other name is looked up in the pending map.
            switch (command) {
                case "login":
                    responseLogin( command, params );
                    break;
                case "pushOverflagChat":
                    ABMqttUtil.responsePushOverflagChat( mMainActivity, mMainFragment, params );
                    break;
                case "pushFormChat":
                    ABMqttUtil.responsePushFormChat( mMainActivity, mMainFragment, params );
                    break;
                case "pushChat":
                    ABMqttUtil.responsePushChat( mMainActivity, mMainFragment, params );
                    break;
                case "points.read.balance":
                    responseReadBalance( command, params );
                    break;
                case "points.send.reward":
                    responsePointsSendReward( command, params );
                    break;
                case "logout":
                    logout();
                    break;
                default:
                    responseOtherMsg( command, params );

            }
        }else if( map != null ) {
            String command = (String) map.get("cmd");
            if( command.equals("alice.message.complete") || command.equals("logout") ) {
                logout();
            }
        }
    }

    private void responseLogin(String command, ResponseData params) {
        // The loading indicator is hidden on every login reply, even when no login command is
        // pending.
        hideProgressLoading();
        AbstractMsgCommand amc = sendList.get( command );
        if ( amc != null ) {
            amc.handleResponse(params);
            sendList.remove(command);
        }
    }

    private void showProgressLoading(){
        ChatMainActivity mMainActivity = ChatServiceActivity.getChatActivity();
        ChatMainFragment mMainFragment= ChatServiceActivity.getChatFragment();
        if( null != mMainActivity ) {
            mMainActivity.setShowProgressBarLoading();
        }
        if( null != mMainFragment ) {
            mMainFragment.setShowProgressBarLoading();
        }
    }

    private void hideProgressLoading(){
        ChatMainActivity mMainActivity = ChatServiceActivity.getChatActivity();
        ChatMainFragment mMainFragment= ChatServiceActivity.getChatFragment();
        if( null != mMainActivity ) {
            mMainActivity.setHideProgressBarLoading();
        }
        if( null != mMainFragment ) {
            mMainFragment.setHideProgressBarLoading();
        }
    }

    private void responseReadBalance(String command, ResponseData params) {
        AbstractMsgCommand amc = sendList.get(command);
        if (amc != null) {
            amc.handleResponse(params);
            sendList.remove(command);
        }
    }

    private void responsePointsSendReward(String command, ResponseData params) {
        AbstractMsgCommand amc = sendList.get(command);
        if ( amc != null ) {
            amc.handleResponse(params);
            sendList.remove(command);
        }
    }

    private void responseOtherMsg( String command , ResponseData params ){
        // Map keys are unique, so the loop hands the reply to at most one command; the entry is
        // then removed.
        if (sendList.containsKey(command)) {
            for (Map.Entry<String, AbstractMsgCommand> entry : sendList.entrySet()) {
                if (entry.getKey().equals(command) && null != entry.getValue()) {
                    AbstractMsgCommand pendingCommand = entry.getValue();
                    pendingCommand.handleResponse(params);
                }
            }
            sendList.remove(command);
        }

    }

    /**
     * Returns "disconnect" while not connected and an empty string once connected.
     */
    public String getE_type() {

        if ( !connected )
            return "disconnect";
        else
            return "";
    }

    public void sendNetMqttConnReq(){
        NetMQTT netMqtt = NetMQTT.getInstance();
        netMqtt.connect(vipChat);
    }

    public static void setForumUrl( String forumUrlString ) {
        forumUrl = forumUrlString;
    }

    public static String getForumUrl(){
        return forumUrl;
    }

    public static void setForumBestUrl( String forumBestUrlString ) {
        forumBestUrl = forumBestUrlString;
    }

    public static String getForumBestUrl(){
        return forumBestUrl;
    }

    public static String getApiDomain() {
        return apiDomain;
    }

    public static void setApiDomain(String mApiDomain) {
        apiDomain = mApiDomain;
    }

    public static String getVipChatDomain() {
        return vipChatDomain;
    }

    public static void setVipChatDomain(String mVipChatDomain) {
        vipChatDomain = mVipChatDomain;
    }

    public static boolean getIsReward() {
        return isReward;
    }

    public static void setIsReward(boolean bool ) {
        isReward = bool;
    }

    private static boolean isReConnectStarted() {
        return reConnectStarted;
    }

    public static void setReConnectStarted(boolean start ) {
        reConnectStarted = start;
    }

    public static void setUploadUrl( String uploadUrlString ) {
        uploadUrl = uploadUrlString;
    }

    public static String getUploadUrl(){
        return uploadUrl;
    }

    public static String getFaqDataUrlForm() {
        return faqDataUrlForm;
    }

    public static void setFaqDataUrlForm(String faqDataUrlForm) {
        ABKCPMqtt.faqDataUrlForm = faqDataUrlForm;
    }

    public static String getFaqDataUrl() {
        return faqDataUrl;
    }

    public static void setFaqDataUrl(String faqDataUrl) {
         ABKCPMqtt.faqDataUrl = faqDataUrl;
    }

    public static String getFaqYYDataUrl() {
        return faqYYDataUrl;
    }

    public static void setFaqYYDataUrl(String faqDataUrl) {
        faqYYDataUrl = faqDataUrl;
    }

    public static String getLogUrl() {
        return logUrl;
    }

    public static void setLogUrl(String logUrl) {
        ABKCPMqtt.logUrl = logUrl;
    }

    public static String getFAQsUrl() {
        return getFAQUrl(1);
    }

    /**
     * Callers use type 1 for all FAQs, 2 for a section and 3 for a single FAQ; the id is appended
     * after the shared query.
     */
    public static String getFAQSectionUrl(String sectionid) {
        return getFAQUrl(2) + "&sectionid="+ sectionid ;
    }

    public static String getSingleFAQUrl(String faqid) {
        return getFAQUrl(3) + "&faqid="+faqid ;
    }

    /**
     * Example: type 2, language en and app id 42 give <showUrl>?type=2&l=en&appid=42, to which
     * getFAQSectionUrl then appends &sectionid=7.
     */
    private static String getFAQUrl(int type) {
        String userLanguage = ElvaData.getInstance().getUserLanguage();
        String appId = ElvaServiceController.getInstance().getManufacturerInfo().getAppId();
        return showUrl + "?type="+type+"&l="+userLanguage +"&appid="+appId ;
    }

    public static void setShowUrl(String urlString) {
        showUrl = urlString;
    }

    public boolean isInited() {
        return this.isInited;
    }

    private static String getKcpIp() {
        return mKcpIp;
    }

    public static void setKcpIp(String kcpIp) {
        mKcpIp = kcpIp;
    }

    private static int getPort() {
        return mPort;
    }

    public static void setPort(int port) {
        mPort = port;
    }
}
