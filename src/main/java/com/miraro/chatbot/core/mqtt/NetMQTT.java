/*
 * Holds the single MQTT chat connection and the server URLs that the chat and FAQ code read.
 * connect and autoReConnectMsg reach startConnect. It builds the topic from the app id and the
 * user or device id, opens a callback connection and subscribes to the topic's wildcard; once the
 * subscription succeeds, it publishes a login command. init() must run before that point, or the
 * login is skipped. Commands waiting for a reply sit in sendList under their command name, and
 * onResponse routes each incoming message by its "cmd" to that command or to ABMqttUtil. Events
 * from a connection that has since been replaced or closed are ignored by comparing it with the
 * current one.
 */
package com.miraro.chatbot.core.mqtt;

import android.app.Activity;
import android.content.Context;

import com.miraro.chatbot.ChatMainActivity;
import com.miraro.chatbot.controller.ElvaServiceController;
import com.miraro.chatbot.data.ElvaData;
import com.miraro.chatbot.net.AbstractMsgCommand;
import com.miraro.chatbot.net.command.CBLoginCommand;
import com.miraro.chatbot.net.command.CBLogoutCommand;
import com.miraro.chatbot.op.ChatMainFragment;
import com.miraro.chatbot.utils.ABJsonUtil;
import com.miraro.chatbot.utils.ABMqttUtil;
import com.miraro.chatbot.utils.CommonUtils;
import com.miraro.chatbot.utils.DeviceUtils;
import com.miraro.chatbot.utils.Log;
import com.miraro.chatbot.view.ChatServiceActivity;
import com.miraro.chatbot.utils.ConstantsUrlUtil;
import com.miraro.chatbot.utils.ABLogoutCommentTypeUtil;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.fusesource.hawtbuf.Buffer;
import org.fusesource.hawtbuf.UTF8Buffer;
import org.fusesource.mqtt.client.Callback;
import org.fusesource.mqtt.client.CallbackConnection;
import org.fusesource.mqtt.client.Listener;
import org.fusesource.mqtt.client.MQTT;
import org.fusesource.mqtt.client.QoS;
import org.fusesource.mqtt.client.Topic;

public class NetMQTT {

    private TopicInfo topicInfo;
    private CallbackConnection connection;
    /**
     * Pending commands keyed by name, so a new command replaces a waiting one with the same name.
     * Login, balance, reward and other replies remove their entry; "chat.private" replies leave it
     * in place.
     */
    private static Map<String, AbstractMsgCommand> sendList = new ConcurrentHashMap<>();

    private static ArrayList<String> networkPingTagsList = new ArrayList<>();
    private static ArrayList<String> networkTracerouteTagsList = new ArrayList<>();
    private static ArrayList<String> initNetworkTagsList = new ArrayList<>();

    /**
     * Broker port and host, only stored here and read or replaced through getPort/getIP and their
     * setters.
     */
    private static int mPort = ConstantsUrlUtil.MQTT_SERVER_PORT;
    private static String mIp = "wss142.support.example";

    /**
     * Base of the FAQ page links that getFAQUrl builds; setShowUrl replaces it.
     */
    private static String showUrl = "https://support.example/elva/mFAQ/show.aspx";
    private static String uploadUrl = "";
    private static String forumUrl = "";
    private static String forumBestUrl = "";
    private static String apiDomain = "";
    private static String vipChatDomain = "";

    /**
     * Read by SendFaqTask; while it is empty, that task posts to its built-in default URL.
     */
    private static String faqDataUrl = "";

    private static String faqYYDataUrl = "";

    private static String faqDataUrlForm = "";

    private static String logUrl = "";

    //Reconnect flag
    private static boolean reConnectStarted;

    //user is reward gift
    private static boolean isReward;

    public static boolean isReceiveEvaluationInfo;

    public static boolean isAlreadySendChatPing = false;
    public static boolean isAlreadySendChatTraceroute = false;

    public static String networkPingChatTag = "";
    public static String networkCheckTypeMsg = "";
    public static int networkCheckType = ABLogoutCommentTypeUtil.NETWORK_DEFAULT_TYPE;

    /**
     * Set by init(); while it is false, sendLoginCommand returns without sending a login.
     */
    private boolean isInited;
    private int reConnectCount;
    /**
     * Set true only by the current connection's onConnected, and false again on its drop or on
     * disconnect. While it is false, sendToServer publishes only login commands.
     */
    private boolean connected;

    /**
     * Mode picked by the last connect or autoReConnectMsg call; it is passed to the welcome text
     * and to the login command.
     */
    private boolean vipChat;

    private static boolean isSetCrmToken;

    /**
     * Instances come only from LazyHolder.
     */
    private NetMQTT() {
    }

    /**
     * Returns the one instance, which is created the first time LazyHolder is loaded.
     */
    public static synchronized NetMQTT getInstance() {
        return LazyHolder.instance;
    }


    public void init() {
        this.isInited = true;
    }

    /**
     * Does nothing when no chat activity is registered or the network is down. Otherwise it
     * records the mode and connects without the reconnect flag.
     */
    public void connect(boolean isHuman) {
        Activity activity = ChatServiceActivity.getActivity();
        if (activity != null && ABMqttUtil.isNetworkAvailable(activity)) {
            vipChat = isHuman;
            startConnect(false);
        }
    }

    /**
     * Connects for the human (VIP) chat, as connect(true).
     */
    public void connect2() {
        connect(true);
    }

    /**
     * Disconnects and drops the old connection. mqttConnect sets reConnectStarted on the
     * first reconnect and nothing here clears it. Later calls do nothing until
     * setReConnectStarted(false).
     */
    public void autoReConnectMsg(boolean isHuman) {
        vipChat = isHuman;
        connected = false;
        disconnect();
        if (!isReConnectStarted()) {
            startConnect(true);
        }
    }

    /**
     * The spinner is shown after the already-connected check. Only a "login" reply hides it.
     */
    private void startConnect(boolean isReconnected) {
        // Runs before the early return, so the local welcome text flag is reset even when a
        // connection is already up.
        ABMqttUtil.setUseLocalWelcomeText(false);

        if (connected && connection != null) {
            return;
        }
        showProgressLoading();
        String appId = ElvaServiceController.getInstance().getManufacturerInfo().getAppId();
        String gameUid = ElvaServiceController.getInstance().getUserInfo().getUserId();
        // A null or empty user id falls back to the device id. With useDeviceId set, the topic
        // always uses the device id, while the MQTT client is still created with gameUid.
        if (gameUid == null || gameUid.equals("")) {
            gameUid = ElvaServiceController.getInstance().getDeviceInfo().getDeviceId();
        }
        if (ElvaServiceController.getInstance().useDeviceId) {
            topicInfo = new TopicInfo(ElvaServiceController.getInstance().getDeviceInfo().getDeviceId(), appId);
        } else {
            topicInfo = new TopicInfo(gameUid, appId);
        }

        try {
            MQTT mqtt = ABMqttUtil.getCreateMqtt(topicInfo, appId, gameUid);
            ABMqttUtil.setLocalWelcomeText(vipChat, isReconnected);
            // The connect call returns before its callback, and the subscription is then requested
            // on the same connection. Its success is what sends the login. Any exception here only
            // hides the spinner.
            mqttConnect(mqtt, isReconnected);
            mqttSubscribe();
        } catch (Exception e) {
            e.printStackTrace();
            hideProgressLoading();
        }
    }

    private void mqttConnect(MQTT mqtt, boolean isReconnected) {
        // Any previous connection is closed first, and the count of onConnected calls restarts for
        // the new one.
        disconnect();
        reConnectCount = 0;
        // own captures this connection so its callbacks and listener can tell when connection has
        // moved on.
        final CallbackConnection own = mqtt.callbackConnection();
        connection = own;
        connection.listener(new MsgListener(connection));
        connection.connect(new Callback<Void>() {

            @Override
            public void onSuccess(Void value) {
                // Sets only the status code; the connected flag is set by the listener's
                // onConnected.
                mqttTypeStatus = 1;
                Log.o().out1("Elva connect onSuccess! mqttTypeStatus:" + mqttTypeStatus);
            }

            @Override
            public void onFailure(Throwable value) {
                // A replaced connection's failure must not close the connection that followed it.
                if (own != connection) return;
                mqttTypeStatus = 0;
                Log.e("Elva", "connect onFailure! mqttTypeStatus:" + mqttTypeStatus);
                value.printStackTrace();
                logout();
            }
        });
        // The reconnect flag is set as soon as a reconnect attempt starts, before its outcome is
        // known.
        if (isReconnected) {
            NetMQTT.setReConnectStarted(true);
        }
    }

    private void mqttSubscribe() {
        // With the TopicInfo example values, this subscribes to "elva/topic/a1/u9/#" at most once
        // delivery.
        Topic[] topics = {new Topic(topicInfo.getClientSubTopic(), QoS.AT_MOST_ONCE)};
        connection.subscribe(topics, new Callback<byte[]>() {

            @Override
            public void onSuccess(byte[] qoses) {
                mqttTypeStatus = 3;
                Log.o().out1("Elva subscribe.onSuccess 订阅主题成功..." + topicInfo.getClientSubTopic() + " mqttTypeStatus:" + mqttTypeStatus);
                sendLoginCommand();
            }

            @Override
            public void onFailure(Throwable value) {
                // A failed subscription records status 2 and sends no login, so no login reply
                // will arrive to hide the spinner.
                mqttTypeStatus = 2;
                Log.o().out1("Elva subscribe.onSuccess 订阅主题失败!" + value.getMessage() + "mqttTypeStatus:" + mqttTypeStatus);
                value.printStackTrace();

            }
        });
    }


    /**
     * Last connection step reached: 0 connect failed or dropped, 1 connected, 2 subscribe failed,
     * 3 subscribed, 4 login being sent, 5 login reply handled, 8 disconnect succeeded, 7
     * disconnect failed.
     */
    public static int mqttTypeStatus;

    private void sendLoginCommand() {
        mqttTypeStatus = 4;
        Log.o().out1("Elva sendLoginCommand! mqttTypeStatus:" + mqttTypeStatus);
        // NetMQTT.getInstance() is this same object, so this checks this instance's init() flag.
        if (!NetMQTT.getInstance().isInited())
            return;
        Map<String, Object> loginCommand = ABMqttUtil.getLoginCommand(vipChat);
        if (loginCommand != null) {
            AbstractMsgCommand command = new CBLoginCommand(loginCommand);
            NetMQTT.getInstance().sendToServer(command);
            // The command is stored after its publish has been requested and stays in sendList
            // until a "login" reply removes it.
            sendList.put(command.getCommandName(), command);
        }
    }

    /**
     * Only closes the connection; it publishes no logout command itself.
     */
    public void logout() {
        disconnect();
    }

    /**
     * Clears connection at once, so later sends return early and the closed connection's listener
     * events are ignored. The DISCONNECT itself runs later on the dispatch queue. With no
     * connection, this does nothing.
     */
    public void disconnect() {
        if (connection == null) return;
        connected = false;
        // The connection is not thread-safe: its DISCONNECT is written on its own dispatch queue,
        // after what other threads (the logout publish) have just written.
        final CallbackConnection closing = connection;
        closing.getDispatchQueue().execute(() -> closing.disconnect(new Callback<Void>() {

            @Override
            public void onSuccess(Void value) {
                NetMQTT.mqttTypeStatus = 8;
                Log.o().out1("Elva mqtt disconnect onSuccess mqttTypeStatus:" + NetMQTT.mqttTypeStatus);
            }

            @Override
            public void onFailure(Throwable value) {
                NetMQTT.mqttTypeStatus = 7;
                Log.o().out1("Elva mqtt disconnect onFailure mqttTypeStatus:" + NetMQTT.mqttTypeStatus);

            }
        }));
        connection = null;
    }

    public void sendToServer(final AbstractMsgCommand command) {
        if (connection == null) return;
        // Before onConnected, only login commands are published; any other command is dropped
        // without notice.
        if (connected || command instanceof CBLoginCommand) {
            String message = ABJsonUtil.getGameInfoJson(command.getParam());
            Log.o().out1("Elva sendToServer topic:" + topicInfo.getClientNormalTopic() + "/" + command.getCommandName());
            Log.o().out1("Elva sendToServer json:" + message);
            try {
                // Publishes to the normal topic plus "/" and the command name. With the TopicInfo
                // example values, a command named "login" goes to "topic/a1/u9/login", at most
                // once and not retained.
                connection.publish(topicInfo.getClientNormalTopic() + "/" + command.getCommandName(), message.getBytes(), QoS.AT_MOST_ONCE, false, new Callback<Void>() {
                    @Override
                    public void onSuccess(Void value) {
                        Log.o().out1("Elva sendToServer onSuccess " + command.getCommandName());
                        // A logout command closes the connection only after its own publish has
                        // succeeded.
                        if (command instanceof CBLogoutCommand) {
                            logout();
                        }
                    }

                    @Override
                    public void onFailure(Throwable error) {
                        Log.o().out1("Elva sendToServer onFailure " + command.getCommandName());
                        error.printStackTrace();
                    }
                });
            } catch (IllegalStateException e) {
                e.printStackTrace();
                logout();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void addToSendList(AbstractMsgCommand command) {
        // Logout commands are never kept, since no reply to them is looked up.
        if (command instanceof CBLogoutCommand) return;
        sendList.put(command.getCommandName(), command);
    }

    /**
     * Receives the connection events and incoming messages of one connection, identified by own.
     */
    class MsgListener implements Listener {
        /** The connection listened to; once it is replaced or closed, its events change nothing. */
        private final CallbackConnection own;

        MsgListener(CallbackConnection own) {
            this.own = own;
        }

        @Override
        public void onDisconnected() {
            if (own != connection) return;
            NetMQTT.mqttTypeStatus = 0;
            NetMQTT.this.connected = false;
            Log.e("Elva", "MsgListener onDisconnected mqttTypeStatus:" + NetMQTT.mqttTypeStatus);
            // reConnectCount counts the current connection's onConnected calls and is reset in
            // mqttConnect. After more than 5 of them, a drop ends in logout.
            if (reConnectCount > 5) logout();
        }

        @Override
        public void onConnected() {
            if (own != connection) return;
            NetMQTT.mqttTypeStatus = 1;
            Log.e("Elva", "MsgListener onConnected mqttTypeStatus:" + NetMQTT.mqttTypeStatus);
            NetMQTT.this.connected = true;
            // Example: the first connect gives 1, and five automatic reconnects bring it to 6, so
            // the next drop calls logout.
            reConnectCount++;
        }

        @Override
        public void onPublish(UTF8Buffer topic, Buffer buffer, Runnable onComplete) {
            Log.o().out1("Elva Mqtt onPublish Listener 接收成功! topic : " + topic.toString() + " ------ message : " + new String(buffer.toByteArray()));
            try {
                // Acknowledged before parsing, so a message whose parsing throws is still
                // acknowledged and only logged. A null parse result is dropped.
                onComplete.run();
                Map<String, Object> result = ABMqttUtil.getMqttPublishResult(topic, buffer);
                if (result != null)
                    onResponse(result);
            } catch (Exception e) {
                Log.o().out1("Elva Mqtt onPublish response error:" + e.getMessage());
                e.printStackTrace();
            }

        }

        @Override
        public void onFailure(Throwable value) {
            Log.o().out1("Elva Mqtt onPublish Listener onFailure" + value.getMessage());
        }

    }

    /**
     * 响应消息
     * @param response Map
     */
    @SuppressWarnings("ConstantConditions")
    private void onResponse(Map<String, Object> response) {
        ChatMainActivity chatActivity = ChatServiceActivity.getChatActivity();
        ChatMainFragment chatFragment = ChatServiceActivity.getChatFragment();
        // Messages are routed only while a chat activity or chat fragment is registered.
        if (response != null && (null != chatActivity || null != chatFragment)) {
            ResponseData params = (ResponseData) response.get("params");
            String commandName = (String) response.get("cmd");
            // A null or empty cmd is ignored.
            if (!CommonUtils.isEmpty(commandName))
                switch (commandName) {
                    case "login":
                        responseLogin(commandName, params);
                        break;
                    case "points.read.balance":
                        responseReadBalance(commandName, params);
                        break;
                    case "points.send.reward":
                        responsePointsSendReward(commandName, params);
                        break;
                    case "pushOverflagChat":
                        ABMqttUtil.responsePushOverflagChat(chatActivity, chatFragment, params);
                        break;
                    case "pushFormChat":
                        ABMqttUtil.responsePushFormChat(chatActivity, chatFragment, params);
                        break;
                    case "pushChat":
                        ABMqttUtil.responsePushChat(chatActivity, chatFragment, params);
                        break;
                    case "pushWithdraw":
                        ABMqttUtil.responsePushWithdrawRefreshConversationData(chatActivity, chatFragment, params);
                        break;
                    case "chat.private":
                        responseConversationSendMsgStatusData(commandName, params);
                        break;
                    default:
                        responseOtherMsg(commandName, params);
                        break;
                }
        } else if (response != null) {
            String commandName = (String) response.get("cmd");
            // With no chat screen, only "alice.message.complete" or "logout" has an effect: each
            // closes the connection, and every other message is dropped.
            if (commandName != null && (commandName.equals("alice.message.complete") || commandName.equals("logout"))) {
                logout();
            }
        }
    }

    /**
     * Hides the spinner on every login reply. Status 5 and the command's handler run only when a
     * login command is pending, and its entry is then removed so a repeated reply is not handled
     * twice.
     */
    private void responseLogin(String commandName, ResponseData params) {
        hideProgressLoading();
        AbstractMsgCommand command = sendList.get(commandName);
        if (command != null) {
            mqttTypeStatus = 5;
            Log.o().out1("Elva Mqtt responseLogin mqttTypeStatus:" + mqttTypeStatus);
            command.handleResponse(params);
            sendList.remove(commandName);
        }
    }

    /**
     * The entry is kept, so every later "chat.private" reply goes to the same command until a new
     * command with that name replaces it.
     */
    private void responseConversationSendMsgStatusData(String commandName, ResponseData params) {
        AbstractMsgCommand command = sendList.get(commandName);
        if (command != null)
            command.handleResponse(params);
    }

    /**
     * Both the activity and the fragment are updated when both are registered.
     */
    private void showProgressLoading() {
        ChatMainActivity chatActivity = ChatServiceActivity.getChatActivity();
        ChatMainFragment chatFragment = ChatServiceActivity.getChatFragment();
        if (chatActivity != null)
            chatActivity.setShowProgressBarLoading();
        if (chatFragment != null)
            chatFragment.setShowProgressBarLoading();
    }

    private void hideProgressLoading() {
        ChatMainActivity chatActivity = ChatServiceActivity.getChatActivity();
        ChatMainFragment chatFragment = ChatServiceActivity.getChatFragment();
        if (chatActivity != null)
            chatActivity.setHideProgressBarLoading();
        if (chatFragment != null)
            chatFragment.setHideProgressBarLoading();
    }

    /**
     * The pending command handles the reply once and is then removed; a reply with no pending
     * command is ignored.
     */
    private void responseReadBalance(String commandName, ResponseData params) {
        AbstractMsgCommand command = sendList.get(commandName);
        if (command != null) {
            command.handleResponse(params);
            sendList.remove(commandName);
        }
    }

    private void responsePointsSendReward(String commandName, ResponseData params) {
        AbstractMsgCommand command = sendList.get(commandName);
        if (command != null) {
            command.handleResponse(params);
            sendList.remove(commandName);
        }
    }

    /**
     * Map keys are unique, so the loop handles at most one entry. A reply with no pending command
     * is ignored, and the entry is removed after it has been handled.
     */
    private void responseOtherMsg(String commandName, ResponseData params) {
        if (sendList.containsKey(commandName)) {
            for (Map.Entry<String, AbstractMsgCommand> entry : sendList.entrySet()) {
                if (entry.getKey().equals(commandName)) {
                    if (null != entry.getValue())
                        entry.getValue().handleResponse(params);
                }
            }
            sendList.remove(commandName);
        }
    }

    public static void setForumUrl(String forumUrl) {
        NetMQTT.forumUrl = forumUrl;
    }

    public static String getForumUrl() {
        return NetMQTT.forumUrl;
    }

    public static void setForumBestUrl(String forumBestUrl) {
        NetMQTT.forumBestUrl = forumBestUrl;
    }

    public static String getForumBestUrl() {
        return NetMQTT.forumBestUrl;
    }

    public static String getApiDomain() {
        return NetMQTT.apiDomain;
    }

    public static void setApiDomain(String apiDomain) {
        NetMQTT.apiDomain = apiDomain;
    }

    public static String getVipChatDomain() {
        return NetMQTT.vipChatDomain;
    }

    public static void setVipChatDomain(String vipChatDomain) {
        NetMQTT.vipChatDomain = vipChatDomain;
    }

    public static boolean getIsReward() {
        return isReward;
    }

    public static void setIsReward(boolean isReward) {
        NetMQTT.isReward = isReward;
    }

    public static boolean getIsSetCrmToken() {
        return isSetCrmToken;
    }

    public static void setIsSetCrmToken(boolean isSetCrmToken) {
        NetMQTT.isSetCrmToken = isSetCrmToken;
    }

    private static boolean isReConnectStarted() {
        return reConnectStarted;
    }

    /**
     * The only way shown to clear the reconnect flag, which re-enables autoReConnectMsg.
     */
    public static void setReConnectStarted(boolean reConnectStart) {
        NetMQTT.reConnectStarted = reConnectStart;
    }

    public static void setUploadUrl(String uploadUrl) {
        NetMQTT.uploadUrl = uploadUrl;
    }

    public static String getUploadUrl() {
        return NetMQTT.uploadUrl;
    }

    public static String getFaqDataUrlForm() {
        return faqDataUrlForm;
    }

    public static void setFaqDataUrlForm(String faqDataUrlForm) {
        NetMQTT.faqDataUrlForm = faqDataUrlForm;
    }

    public static String getFaqDataUrl() {
        return faqDataUrl;
    }

    public static void setFaqDataUrl(String faqDataUrl) {
        NetMQTT.faqDataUrl = faqDataUrl;
    }

    public static String getFaqYYDataUrl() {
        return faqYYDataUrl;
    }

    public static void setFaqYYDataUrl(String faqDataUrl) {
        NetMQTT.faqYYDataUrl = faqDataUrl;
    }

    public static String getLogUrl() {
        return logUrl;
    }

    public static void setLogUrl(String logUrl) {
        NetMQTT.logUrl = logUrl;
    }

    public boolean isInited() {
        return isInited;
    }

    public static String getIP() {
        return mIp;
    }

    public static void setIP(String ip) {
        mIp = ip;
    }

    public static int getPort() {
        return mPort;
    }

    public static void setPort(int port) {
        NetMQTT.mPort = port;
    }

    /**
     * Returns "disconnect" while not connected, and an empty string otherwise.
     */
    public String getE_type() {
        if (!connected)
            return "disconnect";
        return "";
    }

    /**
     * The getters return the stored list itself, and the setters store the given list itself, so
     * callers share one list.
     */
    public static ArrayList<String> getNetworkPingTagsList() {
        return networkPingTagsList;
    }

    public static void setNetworkPingTagsList(ArrayList<String> networkPingTagsList) {
        NetMQTT.networkPingTagsList = networkPingTagsList;
    }

    public static ArrayList<String> getNetworkTracerouteTagsList() {
        return networkTracerouteTagsList;
    }

    public static void setNetworkTracerouteTagsList(ArrayList<String> networkTracerouteTagsList) {
        NetMQTT.networkTracerouteTagsList = networkTracerouteTagsList;
    }

    public static ArrayList<String> getInitNetworkTagsList() {
        return initNetworkTagsList;
    }

    public static void setInitNetworkTagsList(ArrayList<String> initNetworkTagsList) {
        NetMQTT.initNetworkTagsList = initNetworkTagsList;
    }

    /**
     * Page type 1; getSingleFAQUrl uses type 3.
     */
    public static String getFAQsUrl() {
        return getFAQUrl(1);
    }

    public static String getSingleFAQUrl(String faqid) {
        return getFAQUrl(3) + "&faqid=" + faqid;
    }

    /**
     * Example: type 3, language "en" and app id "a1" give showUrl + "?type=3&l=en&appid=a1", and
     * getSingleFAQUrl then appends "&faqid=" and the id. No value is URL-encoded.
     */
    private static String getFAQUrl(int type) {
        String language = ElvaData.getInstance().getUserLanguage();
        String appID = ElvaServiceController.getInstance().getManufacturerInfo().getAppId();
        return showUrl + "?type=" + type + "&l=" + language + "&appid=" + appID;
    }

    public static void setShowUrl(String showUrl) {
        NetMQTT.showUrl = showUrl;
    }

    /**
     * Device and app info as sent with web requests (the gameInfo field).
     */
    public static String getPhoneInfoForWeb(Context context) {
        return DeviceUtils.getGameInfoPhoneInfoForWeb(context);
    }

    /**
     * Class initialization runs once, on the first getInstance call, and creates the single
     * instance.
     */
    private static class LazyHolder {
        private static final NetMQTT instance = new NetMQTT();
    }

}
