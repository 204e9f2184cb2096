/*
 * Runs one shared MQTT session for the chat client, built from the current user, device and app
 * identity. A call to connect or connect2 goes through _connect, which replaces any old connection
 * and subscribes to the client topic. Once the connection succeeds, the code sends a login
 * command. Outgoing commands are published as JSON, each on a topic named after the command. Each
 * incoming message is routed by the last segment of its topic, either to the open chat activity or
 * to the pending command of the same name kept in sendList. The connection, the connected and
 * haveLogin flags and sendList are shared between callers and the MQTT callbacks, and init must
 * run before any login is sent.
 */
package com.miraro.chatbot.core.mqtt;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.telephony.TelephonyManager;

import com.facebook.device.yearclass.YearClass;
import com.miraro.chatbot.ChatMainActivity;
import com.miraro.chatbot.controller.ElvaServiceController;
import com.miraro.chatbot.data.ElvaData;
import com.miraro.chatbot.net.AbstractMsgCommand;
import com.miraro.chatbot.net.command.CBLoginCommand;
import com.miraro.chatbot.net.command.CBLogoutCommand;
import com.miraro.chatbot.net.command.VipChatResponse;
import com.miraro.chatbot.utils.CommonUtils;
import com.miraro.chatbot.utils.Constants;
import com.miraro.chatbot.utils.DeviceUtils;
import com.miraro.chatbot.utils.Log;
import com.miraro.chatbot.view.ChatServiceActivity;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.SSLContext;

import org.fusesource.hawtbuf.Buffer;
import org.fusesource.hawtbuf.UTF8Buffer;
import org.fusesource.mqtt.client.Callback;
import org.fusesource.mqtt.client.CallbackConnection;
import org.fusesource.mqtt.client.Listener;
import org.fusesource.mqtt.client.MQTT;
import org.fusesource.mqtt.client.QoS;
import org.fusesource.mqtt.client.Topic;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instance state is written both by callers and by the MQTT listener and connect callbacks.
 */
public class NetMQTT {
    /**
     * Null until _connect builds a connection; disconnect sets it back to null, and sendToServer
     * and login do nothing while it is null.
     */
    private CallbackConnection connection;
    /**
     * Replaced on each _connect before the connection is created; every publish and subscribe
     * topic is derived from it.
     */
    private TopicInfo topicInfo;

    /**
     * Set true by login() and by a "login" reply that finds a pending login command; cleared by
     * init and logout.
     */
    private boolean haveLogin;
    /**
     * Only read through getE_type, and only while connected.
     */
    private String e_type = "";
    /**
     * Set by onConnected, cleared by onDisconnected, disconnect and a failed connect; sendToServer
     * drops non-login commands while it is false.
     */
    private boolean connected;
    /**
     * Chooses the login "type" field: 2 when true, 1 when false.
     */
    private boolean vipChat;
    /**
     * Reset to 0 by each _connect and raised on every onConnected, so it counts the first connect
     * plus every reconnect of one session.
     */
    private int reConnectCount;
    // MQTT Server Url
    private static String mIp = "203.0.113.10";
    // MQTT Server port
    private static int mPort = Constants.MQTT_SERVER_PORT1;

    /**
     * Static setting held here for other code to read back through getUploadUrl.
     */
    private static String uploadUrl = "";
    public static void setUploadUrl(String uploadUrl){
        NetMQTT.uploadUrl = uploadUrl;
    }
    public static String getUploadUrl(){
        return uploadUrl;
    }

    /**
     * Static map of commands that are waiting for a reply, keyed by command name. A second command
     * with the same name replaces the first, and an entry is removed once a reply with that name
     * is handled. The map is concurrent, so puts from callers and removals from the listener can
     * interleave.
     */
    private static Map<String, AbstractMsgCommand> sendList = new ConcurrentHashMap<String, AbstractMsgCommand>();

    /**
     * Public, and also exposed through isInited(); sendLoginCommand returns at once until init
     * sets it.
     */
    public boolean isInited;

    public static boolean debug = false;

    /**
     * Base address that getFAQUrl prefixes to every FAQ link.
     */
    private static String showUrl= Constants.SHOW_URL;

    private static String faqDataUrl="";
    private static String logUrl="";
    public static String getFaqDataUrl() {
        return faqDataUrl;
    }

    public static void setFaqDataUrl(String faqDataUrl) {
        NetMQTT.faqDataUrl = faqDataUrl;
    }

    public static String getLogUrl() {
        return logUrl;
    }

    public static void setLogUrl(String logUrl) {
        NetMQTT.logUrl = logUrl;
    }

    /**
     * Type 1 selects the full FAQ list; section and single FAQ links use types 2 and 3 plus an id
     * parameter.
     */
    public static String getFAQsUrl(){
        return getFAQUrl(1);
    }

    public static String getFAQSectionUrl(String sectionid){
        return getFAQUrl(2)+"&sectionid="+sectionid;
    }

    public static String getSingleFAQUrl(String faqid){
        return getFAQUrl(3)+"&faqid="+faqid;
    }

    /**
     * Builds showUrl plus query parameters with the values inserted as given. For example, base
     * BASE, type 2, language "en" and appId "A1" give "BASE?type=2&l=en&appid=A1", and
     * getFAQSectionUrl then appends "&sectionid=7".
     */
    private static String getFAQUrl(int type){
        String language = ElvaData.getInstance().getUserLanguage();
        String appID= ElvaServiceController.getInstance().getManufacturerInfo().getAppId();
        return showUrl+"?type="+type+"&l="+language+"&appid="+appID;
    }

    public static void setShowUrl(String showUrl) {
        NetMQTT.showUrl = showUrl;
    }

    /**
     * Private, so getInstance is the only way to get an instance.
     */
    private NetMQTT() {
    }

    /**
     * Holder-class idiom: the JVM creates the instance the first time LazyHolder is accessed, and
     * class initialisation makes that creation happen once.
     */
    private static class LazyHolder {
        private static final NetMQTT instance = new NetMQTT();
    }
    /**
     * getInstance
     *
     * @return NetMQTT
     */
    public synchronized static NetMQTT getInstance() {
        // Always returns the same instance; the synchronized modifier is not needed for the lazy
        // creation itself.
        return LazyHolder.instance;
    }

    /**
     * init
     */
    public void init() {
        // Marks the instance ready for login and forgets any earlier login, but leaves an existing
        // connection as it is.
        isInited = true;
        haveLogin = false;
    }

    public boolean getHaveLogin() {
        return haveLogin;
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
        mPort = port;
    }

    /**
     * Reports "disconnect" whenever connected is false, regardless of e_type.
     */
    public String getE_type(){
        if(!connected){
            return "disconnect";
        }else{
            return e_type;
        }
    }

    /**
     * Listens for connection state changes and incoming messages.
     */
    class MsgListener implements Listener {

        /**
         * Called by the MQTT library on the first connect and again after each automatic
         * reconnect.
         */
        @Override
        public void onConnected() {
            Log.o().out1("Listener onConnected");
            connected = true;
            reConnectCount++;
        }

        @Override
        public void onDisconnected() {
            Log.o().out1("Listener onDisconnected");
            connected = false;
            // After more than five connects in one session, the next disconnect ends the session
            // instead of letting the library reconnect. For example, the sixth onConnected makes
            // the count 6, and the following onDisconnected calls logout.
            if (reConnectCount > 5) {
                logout();
            }
        }

        /**
         * Turns each incoming publish into a map with "cmd" and, when present, "params", and
         * passes it to onResponse.
         */
        @Override
        public void onPublish(UTF8Buffer topic, Buffer payload, Runnable ack) {
            Log.o().out1("onPublish 接收成功! topic : "+topic.toString()+" ------ message : "+new String(payload.toByteArray()));
            try {
                // The message is acknowledged before it is parsed, so payloads that fail to parse
                // or carry an error are still acknowledged.
                ack.run();
                String topicStr = topic.toString();
                String[] topicArr = topicStr.split("/");
                // The command is the last topic segment; for example, "a/b/pushChat" gives
                // "pushChat".
                String command = topicArr[topicArr.length - 1];
                String message = new String(payload.toByteArray());
                Map<String, Object> result = new HashMap<String, Object>();
                result.put("cmd", command);
                // A blank payload skips parsing, so onResponse receives a map with "cmd" only and
                // a null "params".
                if (message != null && message.trim().length()>0) {
                    ResponseData responseData;
                    try {
                        responseData= new ResponseData(new JSONObject(message));
                        // Any reply that carries errorCode stops here without reaching onResponse;
                        // only the one code shown also ends the session.
                        if(responseData.containsKey("errorCode")){
                            String errorCode = responseData.getUtfString("errorCode");
                            Log.o().out1("Listener has errorCode "+errorCode);
                            if(errorCode.equals("EE0000EE")){
                                logout();
                            }
                            return;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return;
                    }
                    result.put("params", responseData);
                }
                onResponse(result);
            } catch (Exception e) {
                Log.o().out1("response error:" + e.getMessage());
                e.printStackTrace();
            }
        }

        @Override
        public void onFailure(Throwable value) {
            Log.o().out1("Listener onFailure"+value.getMessage());
        }
    }

    /**
     * Opens a normal chat session; sendLoginCommand reads vipChat when the connect succeeds and
     * puts type 1.
     */
    public void connect() {
        _connect();
        vipChat = false;
    }

    /**
     * Same as connect, but marks the session as a VIP chat, so the login carries type 2.
     */
    public void connect2() {
        _connect();
        vipChat = true;
    }

    /**
     * Does nothing when already connected. Otherwise it closes any old connection, builds client
     * settings from the current identity and starts an asynchronous connect and subscribe.
     */
    public void _connect() {
        if( connected && connection != null){
            return;
        }
        disconnect();
        reConnectCount = 0;

        final String gameUid = ElvaServiceController.getInstance().getUserInfo().getUserId();

        String id = "";
        String appId = ElvaServiceController.getInstance().getManufacturerInfo().getAppId();
        // The client id falls back to the device id when the user id is null or empty.
        if(gameUid==null || gameUid.equals("")){
            id=ElvaServiceController.getInstance().getDeviceInfo().getDeviceId();
        }else{
            id=gameUid;
        }
        // With useDeviceId set, topics are keyed by the device id even when a user id exists,
        // while the client id still uses the user id.
        if(ElvaServiceController.getInstance().useDeviceId){
            topicInfo = new TopicInfo(ElvaServiceController.getInstance().getDeviceInfo().getDeviceId(), appId);
        }else{
            topicInfo = new TopicInfo(id, appId);
        }
        MQTT mqtt = new MQTT();

        try {

            // MQTT last-will: the broker publishes "{'type':3}" on this client's logout topic if
            // the connection ends without a clean disconnect.
            mqtt.setWillTopic(topicInfo.getClientNormalTopic()+"/logout");
            mqtt.setWillMessage("{'type':3}");

            if (mPort != 1883) {
                // TLS with the platform's default certificate validation
                SSLContext ssl = SSLContext.getInstance("TLS");
                // Null key and trust managers make the context use the platform defaults.
                ssl.init(null, null, new SecureRandom());

                mqtt.setSslContext(ssl);
                mqtt.setHost("ssl://" + mIp + ":" + mPort);
            } else {
                mqtt.setHost(mIp, mPort);
            }
            // Credentials are the appId and its MD5 hash.
            mqtt.setUserName(appId);
            mqtt.setPassword(CommonUtils.md5(appId));
            // For example, appId "A1" and id "u42" give the client id "android_A1_u42".
            mqtt.setClientId("android_" + appId + "_" + id);
            // Limits both the first connect and later reconnects to five attempts each before the
            // library gives up.
            mqtt.setConnectAttemptsMax(5L);
            mqtt.setReconnectAttemptsMax(5L);

            // The listener is set before connect so that onConnected and onPublish are delivered
            // from the start.
            connection = mqtt.callbackConnection();
            connection.listener(new MsgListener());
            // The connect result arrives later; on success the login command is sent, and on
            // failure the connection is closed and cleared.
            connection.connect(new Callback<Void>() {
                @Override
                public void onSuccess(Void value) {
                    Log.o().out1( "connect onSuccess");
                    sendLoginCommand();
                }

                @Override
                public void onFailure(Throwable value) {
                    Log.o().out1( "connect onFailure");
                    value.printStackTrace();
                    disconnect();
                    connected = false;
                }
            });

            // The subscription is requested without waiting for the connect callback. At-most-once
            // delivery means a message lost in transit is not redelivered.
            Topic[] topics = {new Topic(topicInfo.getClientSubTopic(), QoS.AT_MOST_ONCE)};
            connection.subscribe(topics, new Callback<byte[]>() {
                @Override
                public void onSuccess(byte[] qoses) {
                    Log.o().out1("MQTTSubscribeClient.CallbackConnection.connect.subscribe.onSuccess 订阅主题成功......");
                }

                @Override
                public void onFailure(Throwable value) {
                    Log.o().out1("MQTTSubscribeClient.CallbackConnection.connect.subscribe.onSuccess 订阅主题失败！" + value.getMessage());
                    value.printStackTrace();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Ends the session locally by forgetting the login and closing the connection.
     */
    public void logout() {
        haveLogin = false;
        disconnect();
    }

    /**
     * Clears connected and drops the connection reference without waiting for the disconnect
     * callback, so a following _connect always builds a new connection.
     */
    public void disconnect() {
        if (connection != null) {
            connected = false;
            connection.disconnect(new Callback<Void>() {
                @Override
                public void onSuccess(Void value) {
                    Log.o().out1("disconnect onSuccess");
                }

                @Override
                public void onFailure(Throwable value) {
                    Log.o().out1( "disconnect onFailure");
                }
            });
            connection = null;
        }
    }

    /**
     * getGameInfoJson:(获取json数据).
     *
     * @return String
     */
    public String getGameInfoJson(Map<String, Object> params) {

        // JSONObject(Map) serialises the whole map, including nested values such as the gameInfo
        // JSONObject.
        JSONObject jsonObject = new JSONObject(params);
        String str = jsonObject.toString();

        return str;
    }

    public void sendToServer(final AbstractMsgCommand command) {
        // Without a connection the command is dropped and not queued.
        if (connection == null) {
            return;
        }
        // A login command may be published while connected is still false; other commands are
        // dropped until onConnected runs.
        if (connected
                || command instanceof CBLoginCommand) {
            String message = getGameInfoJson(command.getParam());
            try {
                // The topic is the client topic plus "/" plus the command name, for example
                // ".../login".
                connection.publish(topicInfo.getClientNormalTopic() + "/" + command.getCommandName(), message.getBytes(), QoS.AT_MOST_ONCE, false, new Callback<Void>() {
                    @Override
                    public void onSuccess(Void v) {
                        Log.o().out1("sendToServer onSuccess " + command.getCommandName());
                        // Once a logout command has been published, the local session is torn down
                        // too.
                        if (command instanceof CBLogoutCommand) {
                            logout();
                        }
                    }

                    @Override
                    public void onFailure(Throwable value) {
                        Log.o().out1("sendToServer onFailure " + command.getCommandName());
                        value.printStackTrace();
                    }
                });
            } catch (IllegalStateException e){
                logout();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Logout commands are never registered, so no reply is ever dispatched to one; a command with
     * a name already present replaces the earlier one.
     */
    public void addToSendList(AbstractMsgCommand comand) {
        if (comand instanceof CBLogoutCommand) {
            return;
        }
        sendList.put(comand.getCommandName(), comand);
    }

    /**
     * Dispatches an incoming reply by its "cmd" name. Push messages update the chat screen, and
     * any other name is handed to the pending command of the same name.
     */
    public void onResponse(Map<String, Object> response) {
        // Without an open chat activity, only the two command names checked in the else branch
        // have an effect: both end the session, and everything else is discarded.
        ChatMainActivity chatActivity = ChatServiceActivity.getChatActivity();
        if (null != chatActivity) {
            ResponseData params = (ResponseData) response.get("params");
            final String commandName = (String) response.get("cmd");
            // A login reply always clears the progress view and web view, but haveLogin is set
            // only when a pending login command exists, and that command is then removed.
            if (commandName.equals("login")) {
                chatActivity.removeProgressMain();
                chatActivity.hideWebView();
                AbstractMsgCommand command = sendList.get(commandName);
                if (command != null) {
                    haveLogin = true;
                    command.handleResponse(params);
                    sendList.remove(commandName);
                }
                return;
            }
            // When the conversation is not on screen, the reply counts one unread message and sets
            // conversation flag 3 before the evaluation is refreshed.
            if (commandName.equals("pushOverflagChat")) {
                // 刷新客服评价
                if (!chatActivity.getisShowConversation()) {
                    ElvaServiceController.getInstance().addUnReadMsgAmount(1);
                    chatActivity.refreshConversationFlag(3);
                }
                chatActivity.refreshConversationEvaluation();
            } else if (commandName.equals("pushFormChat")) {
                if (params.containsKey("msg")) {
                    if (!chatActivity.getisShowConversation()) {
                        ElvaServiceController.getInstance().addUnReadMsgAmount(1);
                        chatActivity.refreshConversationFlag(3);
                    }
                    // The message is split into one map per part, and each part is added as a
                    // client-side entry with type 1.
                    List<Map<String, String>> mapList = VipChatResponse.vipChatHasImage(params.getUtfString("msg"), 1L);
                    Iterator<Map<String, String>> iterator = mapList.iterator();
                    while (iterator.hasNext()) {
                        Map<String, String> map = iterator.next();
                        chatActivity.refreshConversationListFromClient(1, map);
                    }
                }
            } else if (commandName.equals("pushChat")) {     // service message
                // The message gets imgFlag "1" when it is an image address. Its timestamp is
                // stored only while the conversation is visible; otherwise one unread message is
                // counted.
                if (params.containsKey("msg")) {
                    Map<String, String> contentMap = new HashMap<String, String>();
                    contentMap.put("msg", params.getUtfString("msg"));
                    if (VipChatResponse.isImageUrl(contentMap.get("msg"))) {
                        contentMap.put("imgFlag", "1");
                    }
                    if (chatActivity.getisShowConversation()) {
                        if (params.containsKey("time")) {
                            Long timeStamp = params.getLong("time");
                            if (timeStamp != null) {
                                ElvaData.getInstance().setGMChatTimeStamp(timeStamp.toString());
                            }
                        }
                    } else {
                        ElvaServiceController.getInstance().addUnReadMsgAmount(1);
                        chatActivity.refreshConversationFlag(3);
                    }
                    chatActivity.refreshConversationListFromServr(contentMap);
                }
            } else {
                // Map keys are unique, so the loop calls handleResponse on at most one command,
                // and that command is then removed.
                if(sendList.containsKey(commandName)){
                    final Set<Entry<String, AbstractMsgCommand>> set = sendList.entrySet();
                    for (final Entry<String, AbstractMsgCommand> et : set) {
                        if (et.getKey().equals(commandName)
                                && null != et.getValue()) {
                            et.getValue().handleResponse(params);
                        }
                    }
                    sendList.remove(commandName);
                }
            }
        }else{
            String command = (String) response.get("cmd");
            if (command.equals("alice.message.complete")
                    || command.equals("logout")) {
                logout();
            }
        }
    }

    /**
     * Puts the type field by vipChat and marks haveLogin true before the publish result is known,
     * then publishes on the login topic.
     */
    private void login(Map<String, Object> param, String userId, String userName) {
        if (connection != null) {
            String message = null;

            if (vipChat) {
                param.put("type", 2);
            } else {
                param.put("type", 1);
            }
            message = getGameInfoJson(param);
            haveLogin = true;
            connection.publish(topicInfo.getClientLoginTopic(), message.getBytes(), QoS.AT_MOST_ONCE, false, new Callback<Void>() {
                @Override
                public void onSuccess(Void value) {
                    Log.o().out1( "login publish succ ");
                }

                @Override
                public void onFailure(Throwable value) {
                    Log.o().out1( "login  publish failed ");
                    value.printStackTrace();
                }
            });
        }
    }

    /**
     * Called from the connect success callback; it builds the login parameters and sends them as a
     * CBLoginCommand.
     */
    public  void sendLoginCommand() {
    	if (!this.isInited) return;
        String gameUid = "";
        Map<String, Object> param = new HashMap<String, Object>();
        // Device information needs the current activity as a Context, so nothing is sent while no
        // activity is available.
        Activity currentActivity = ChatServiceActivity.getCurrentActivity();
        if (null != currentActivity) {
            gameUid = ElvaServiceController.getInstance().getUserInfo().getUserId();
            if(gameUid==null || gameUid.equals("")){
                gameUid=ElvaServiceController.getInstance().getDeviceInfo().getDeviceId();
            }

            if(ElvaServiceController.getInstance().useDeviceId){
                param.put("useDeviceId", ElvaServiceController.getInstance().getDeviceInfo().getDeviceId());
            }

            String gameId = ElvaServiceController.getInstance().getManufacturerInfo().getAppKey();
            String appId = ElvaServiceController.getInstance().getManufacturerInfo().getAppId();
            param.put("gameId", appId);
            param.put("gameUid", gameUid);

            // The securityCode is the MD5 of the current milliseconds followed by the app key; for
            // example, now 1000 and app key K hash "1000K". cmdBaseTime carries the same timestamp
            // string.
            StringBuilder temp = new StringBuilder();
            Long now = System.currentTimeMillis();
            temp.append(Long.toString(now)).append(gameId);
            String securityCode = CommonUtils.md5(temp.toString());
            param.put("securityCode", securityCode);

            param.put("userPlayerName", ElvaServiceController.getInstance().getUserInfo().getUserName());
            param.put("cmdBaseTime", Long.toString(now));
            param.put("appId", appId);
            param.put("userDisplayName", ElvaServiceController.getInstance().getUserInfo().getUserName());

            JSONObject gameInfo = null;
            gameInfo = getPhoneInfo(currentActivity);

            // When getPhoneInfo returns null (no telephony service), no login is sent and nothing
            // is registered.
            if(gameInfo != null){
                param.put("gameInfo", gameInfo);

                if (vipChat) {
                    param.put("type", 2);
                } else {
                    param.put("type", 1);
                }

                // The command is registered after it is published, so the "login" reply can find
                // it in sendList.
                CBLoginCommand loginCommand = new CBLoginCommand(param);
                sendToServer(loginCommand);
                sendList.put(loginCommand.getCommandName(), loginCommand);
            }
        }
    }

    /**
     * Collects application, hardware and other device info as JSON.
     */
    public static JSONObject getPhoneInfo(Context context) {
        // Four JSON objects are filled and nested under APPLICATION, HARDWARE and OTHER, with
        // optional CUSTOMDATA.
        JSONObject gameInfo = new JSONObject();
        JSONObject applicationInfo = new JSONObject();
        JSONObject hardwareInfo = new JSONObject();
        JSONObject otherInfo = new JSONObject();

        // Returns null when the telephony service is unavailable; callers treat null as "do not
        // log in".
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        try {
            if(null == tm){
                return null;
            }

            String packageName = ElvaServiceController.getInstance().getManufacturerInfo().getHostPackageName();
            String appName = ElvaServiceController.getInstance().getManufacturerInfo().getHostAppName();
            String appVerson = ElvaServiceController.getInstance().getManufacturerInfo().getHostAppVersion();
            applicationInfo.put("Application_Identifier", packageName);
            applicationInfo.put("Name", appName);
            applicationInfo.put("Application_Version", appVerson);
            applicationInfo.put("ServerId",ElvaServiceController.getInstance().getUserInfo().getServerId());

            IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            // Registering a null receiver only returns the last sticky battery broadcast and keeps
            // no registration.
            Intent batteryInfo = context.registerReceiver(null, ifilter);

            String currentBattery = DeviceUtils.getBatteryLevel(batteryInfo);

            String batteryStatus = DeviceUtils.getBatteryStatus(batteryInfo);

                // The permission flag gates the device identifiers, model, battery, storage
                // figures and yearClass; without it those fields are left out.
                if(ElvaServiceController.getInstance().permissionFlag){
                    hardwareInfo.put("AdvertiseId", ElvaServiceController
                            .getInstance().getDeviceInfo().getAdvertiseId());
                    hardwareInfo.put("DeviceId", ElvaServiceController.getInstance()
                            .getDeviceInfo().getDeviceId());
                    hardwareInfo.put("Device_Model", Build.MODEL);
                    hardwareInfo.put("Battery_Level", currentBattery);
                    hardwareInfo.put("Battery_Status", batteryStatus);

                    double free_phone_memory = 0.0;
                    double total_phone_memory = 0.0;

                    // 2^30 bytes. For example, 13256823603 bytes divided by this give about
                    // 12.3463, which is rounded to two decimals as 12.35.
                    final double bytesInOneGB = 1.073741824E09;
                    StatFs statFs = new StatFs(Environment.getDataDirectory().getPath());
                    // The long getters need API 18; on older versions the block count is cast to
                    // long before the multiplication so the product does not overflow an int.
                    if (Build.VERSION.SDK_INT >= 18) {
                        free_phone_memory = (statFs.getAvailableBlocksLong() * statFs.getBlockSizeLong()) / bytesInOneGB;
                        free_phone_memory = Math.round(free_phone_memory * 100.0) / 100.0;

                        total_phone_memory = (statFs.getBlockCountLong() * statFs.getBlockSizeLong()) / bytesInOneGB;
                        total_phone_memory = Math.round(total_phone_memory * 100.0) / 100.0;
                    } else {
                        free_phone_memory = ((long) statFs.getAvailableBlocks() * statFs.getBlockSize()) / bytesInOneGB;
                        free_phone_memory = Math.round(free_phone_memory * 100.0) / 100.0;

                        total_phone_memory = ((long) statFs.getBlockCount() * statFs.getBlockSize()) / bytesInOneGB;
                        total_phone_memory = Math.round(total_phone_memory * 100.0) / 100.0;
                    }

                    hardwareInfo.put("Free_Space_Phone", free_phone_memory + " GB");
                    hardwareInfo.put("Total_Space_Phone", total_phone_memory + " GB");

                    int yearClass = YearClass.get(context);

                    otherInfo.put("yearClass", yearClass+"");
                }

            // DeviceToken is always present, as an empty string when unset.
            if (!CommonUtils.isEmpty(ElvaServiceController.getInstance().getUserInfo().getDeviceToken())){
                otherInfo.put("DeviceToken", ElvaServiceController.getInstance().getUserInfo().getDeviceToken());
            }else{
                otherInfo.put("DeviceToken", "");
            }

            otherInfo.put("OS_Version", Build.VERSION.RELEASE);
            otherInfo.put("Platform", "android");
            otherInfo.put("Carrier", tm.getNetworkOperatorName());
            otherInfo.put("Country_Code", tm.getSimCountryIso());
            // Network type has its own try, so a missing permission leaves it out but keeps the
            // following fields.
            try{
                otherInfo.put("Network_Type", DeviceUtils.getNetworkType(context));
            }catch(SecurityException ignored){
                android.util.Log.d("ChatBotDebug","No permission for Network Access", ignored);
            }
            otherInfo.put("Language", ElvaData.getInstance().getUserLanguage());
            otherInfo.put("SDK_Version", Constants.SDK_VERSION);
            otherInfo.put("parseRegisterId", ElvaServiceController.getInstance().getUserInfo().getParseId());

            gameInfo.put("APPLICATION", applicationInfo);
            gameInfo.put("HARDWARE", hardwareInfo);
            gameInfo.put("OTHER", otherInfo);

            // CUSTOMDATA is added only when it is non-null and non-empty.
            if(ElvaServiceController.getInstance().getUserInfo().getCustomData() != null &&
                    !ElvaServiceController.getInstance().getUserInfo().getCustomData().equals("")) {
                gameInfo.put("CUSTOMDATA", ElvaServiceController.getInstance().getUserInfo().getCustomData());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return gameInfo;
    }

    /**
     * Collects a smaller set without identifiers or storage figures, and APPLICATION stays empty.
     * It returns null only when telephony is unavailable.
     */
    public static JSONObject getPhoneInfoForWeb(Context context){
        JSONObject gameInfo = new JSONObject();
        JSONObject applicationInfo = new JSONObject();
        JSONObject hardwareInfo = new JSONObject();
        JSONObject otherInfo = new JSONObject();

        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if(null == tm){
            return null;
        }

        IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        Intent batteryInfo = context.registerReceiver(null, ifilter);

        String currentBattery = DeviceUtils.getBatteryLevel(batteryInfo);

        String batteryStatus = DeviceUtils.getBatteryStatus(batteryInfo);

        // One exception here skips every later field in this block, including yearClass.
        try {
            hardwareInfo.put("Device_Model", Build.MODEL);
            hardwareInfo.put("Battery_Level", currentBattery);
            hardwareInfo.put("Battery_Status", batteryStatus);
            otherInfo.put("OS_Version", Build.VERSION.RELEASE);
            otherInfo.put("Platform", "android");
            otherInfo.put("Carrier", tm.getNetworkOperatorName());
            otherInfo.put("Country_Code", tm.getSimCountryIso());
            otherInfo.put("Network_Type", DeviceUtils.getNetworkType(context));
            otherInfo.put("Language", ElvaData.getInstance().getUserLanguage());
            otherInfo.put("SDK_Version", Constants.SDK_VERSION);

            int yearClass = YearClass.get(context);
            otherInfo.put("yearClass", yearClass+"");
        }catch (Exception e) {
            e.printStackTrace();
        }

        // The nested objects are attached in their own try, so the result keeps its three sections
        // even after the block above failed.
        try {
            gameInfo.put("APPLICATION", applicationInfo);
            gameInfo.put("HARDWARE", hardwareInfo);
            gameInfo.put("OTHER", otherInfo);
        }catch (JSONException e) {}
        return gameInfo;
    }
}
