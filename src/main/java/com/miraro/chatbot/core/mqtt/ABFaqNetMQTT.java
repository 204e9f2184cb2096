/*
 * Keeps one MQTT push connection, shared through a lazy singleton, and refreshes the conversation
 * view when the server pushes a new-message notice. connect() or autoReConnectMsg() leads to
 * startConnect(), which picks the topic owner and builds the client. mqttConnect() then replaces
 * any old connection, attaches MsgListener and starts an async connect, and mqttSubscribe()
 * subscribes to the push topic. Incoming messages go from MsgListener.onPublish through ABMqttUtil
 * parsing to onResponse. The connection, connected and reConnectCount fields hold per-instance
 * state. The static mqttTypeStatus records the last event as a number set in each callback.
 */
package com.miraro.chatbot.core.mqtt;

import android.app.Activity;

import com.miraro.chatbot.controller.ElvaServiceController;
import com.miraro.chatbot.utils.ABMqttUtil;
import com.miraro.chatbot.utils.CommonUtils;
import com.miraro.chatbot.utils.Log;
import com.miraro.chatbot.view.ChatServiceActivity;

import java.util.Map;

import org.fusesource.hawtbuf.Buffer;
import org.fusesource.hawtbuf.UTF8Buffer;
import org.fusesource.mqtt.client.Callback;
import org.fusesource.mqtt.client.CallbackConnection;
import org.fusesource.mqtt.client.Listener;
import org.fusesource.mqtt.client.MQTT;
import org.fusesource.mqtt.client.QoS;
import org.fusesource.mqtt.client.Topic;

public class ABFaqNetMQTT {
    private static int mPort;
    private static String mIp;
    private static boolean isOpenPushServer = false;
    private static boolean reConnectStarted = false;
    /**
     * Values set in the callbacks: 0 connect failure or drop, 1 connected, 2 subscribe failed, 3
     * subscribed, 7 disconnect failed, 8 disconnected.
     */
    private static int mqttTypeStatus = 0;
    private TopicInfo topicInfo;

    /**
     * Replaced on each mqttConnect and set to null by disconnect(); the connect callback compares
     * against it to tell whether it still belongs to the current connection.
     */
    private CallbackConnection connection;
    /**
     * Reset to 0 in mqttConnect and raised on each onConnected; onDisconnected reads it.
     */
    private int reConnectCount;
    /**
     * Set true only by MsgListener.onConnected, not by the connect onSuccess callback.
     */
    private boolean connected;

    private ABFaqNetMQTT() {

    }

    /**
     * The holder class is initialised on the first call, which creates the single instance then.
     */
    public static synchronized ABFaqNetMQTT getInstance() {
        return ABFaqNetMQTT.LazyHolder.instance;
    }

    private static class LazyHolder {
        // 内部类初始化实例
        private static final ABFaqNetMQTT instance = new ABFaqNetMQTT();
    }

    /**
     * Does nothing without a live ChatServiceActivity and an available network.
     */
    public void connect() {
        Activity mActivity = ChatServiceActivity.getActivity();
        if (mActivity == null || !ABMqttUtil.isNetworkAvailable(mActivity)) {
            return;
        }
        startConnect(false);
    }

    /**
     * Reconnects only while reConnectStarted is false. The first reconnect sets it true, so later
     * calls only disconnect until setReConnectStarted(false) is called.
     */
    public void autoReConnectMsg() {
        connected = false;
        disconnect();
        if (!isReConnectStarted()) {
            startConnect(true);
        }
    }

    private void startConnect(boolean isReconnected) {
        // Skips only when a connection exists and is marked connected; a pending, not yet
        // connected connection is replaced.
        if (connected && connection != null) {
            return;
        }
        String appId = ElvaServiceController.getInstance().getManufacturerInfo().getAppId();
        String gameUid = ElvaServiceController.getInstance().getUserInfo().getUserId();
        // A null or empty user id falls back to the device id, used both for the topic and for
        // building the client.
        if (gameUid == null || gameUid.equals("")) {
            gameUid = ElvaServiceController.getInstance().getDeviceInfo().getDeviceId();
        }
        // With useDeviceId the topic uses the device id even when a user id exists, while
        // getCreateFaqMqtt still receives gameUid.
        if (ElvaServiceController.getInstance().useDeviceId) {
            topicInfo = new TopicInfo(ElvaServiceController.getInstance().getDeviceInfo().getDeviceId(), appId);
        } else {
            topicInfo = new TopicInfo(gameUid, appId);
        }
        try {
            MQTT mqtt = ABMqttUtil.getCreateFaqMqtt(appId, gameUid);
            // A null client means neither connect nor subscribe happens.
            if (mqtt != null) {
                mqttConnect(mqtt, isReconnected);
                // Runs right after the async connect is started, on the connection mqttConnect
                // just assigned, so mqttConnect must come first.
                mqttSubscribe();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void mqttConnect(MQTT mqtt, boolean isReconnected) {
        // Drops any previous connection first, so only one connection is live.
        disconnect();
        reConnectCount = 0;
        // Kept in a final local so the callbacks below can compare it with the field after a later
        // replacement.
        final CallbackConnection own = mqtt.callbackConnection();
        connection = own;
        connection.listener(new MsgListener());
        connection.connect(new Callback<Void>() {
            @Override
            public void onSuccess(Void value) {
                mqttTypeStatus = 1;
                Log.o().out1("Elva ABFaqNetMQTT connect onSuccess! mqttTypeStatus:" + mqttTypeStatus);
            }

            @Override
            public void onFailure(Throwable value) {
                // A replaced connection's failure must not close the connection that followed it.
                if (own != connection) return;
                mqttTypeStatus = 0;
                Log.e("Elva", "ABFaqNetMQTT connect onFailure! mqttTypeStatus:" + mqttTypeStatus);
                value.printStackTrace();
                // A failed connect is torn down through logout.
                logout();
            }
        });
        // Set once the connect has been started, whatever its outcome.
        if (isReconnected) {
            setReConnectStarted(true);
        }
    }

    private void mqttSubscribe() {
        // AT_MOST_ONCE means a message missed while offline is not redelivered.
        Topic[] topics = {new Topic(topicInfo.getClientSubPushSdkMessageTopic(), QoS.AT_MOST_ONCE)};
        connection.subscribe(topics, new Callback<byte[]>() {
            @Override
            public void onSuccess(byte[] qos) {
                mqttTypeStatus = 3;
                Log.o().out1("Elva ABFaqNetMQTT subscribe.onSuccess 订阅主题成功..." + topicInfo.getClientSubTopic() + " mqttTypeStatus:" + mqttTypeStatus);

            }

            @Override
            public void onFailure(Throwable value) {
                mqttTypeStatus = 2;
                Log.o().out1("Elva ABFaqNetMQTT subscribe.onSuccess 订阅主题失败!" + value.getMessage() + "mqttTypeStatus:" + mqttTypeStatus);
                value.printStackTrace();
            }
        });
    }

    public void logout() {
        disconnect();
    }

    /**
     * The field is set to null right away while the library completes the disconnect
     * asynchronously. A following startConnect therefore never sees the old connection.
     */
    private void disconnect() {
        if (connection == null) {
            return;
        }
        connected = false;
        connection.disconnect(new Callback<Void>() {
            @Override
            public void onSuccess(Void value) {
                mqttTypeStatus = 8;
                Log.o().out1("Elva ABFaqNetMQTT mqtt disconnect onSuccess mqttTypeStatus:" + mqttTypeStatus);
            }

            @Override
            public void onFailure(Throwable value) {
                mqttTypeStatus = 7;
                Log.o().out1("Elva ABFaqNetMQTT mqtt disconnect onFailure mqttTypeStatus:" + mqttTypeStatus);
            }
        });
        connection = null;
    }

    class MsgListener implements Listener {
        @Override
        public void onDisconnected() {
            mqttTypeStatus = 0;
            connected = false;
            Log.e("Elva", "ABFaqNetMQTT MsgListener onDisconnected mqttTypeStatus:" + mqttTypeStatus);
            // reConnectCount counts the current connection's onConnected calls and is reset in
            // mqttConnect. After more than 5 of them, a drop triggers logout.
            if (reConnectCount > 5) {
                logout();
            }
        }

        @Override
        public void onConnected() {
            mqttTypeStatus = 1;
            Log.e("Elva", "ABFaqNetMQTT MsgListener onConnected mqttTypeStatus:" + mqttTypeStatus);
            connected = true;
            reConnectCount++;
        }

        @Override
        public void onPublish(UTF8Buffer topic, Buffer payload, Runnable onComplete) {
            Log.o().out1("Elva ABFaqNetMQTT Mqtt onPublish Listener 接收成功! topic : " + topic.toString() + " ------ message : " + new String(payload.toByteArray()));
            try {
                // The message is acknowledged before parsing, so a message that fails to parse is
                // still acknowledged.
                onComplete.run();
                Map<String, Object> result = ABMqttUtil.getMqttPublishResult(topic, payload);
                if (result != null) {
                    onResponse(result);
                }
            } catch (Exception e) {
                Log.o().out1("Elva ABFaqNetMQTT Mqtt onPublish response error:" + e.getMessage());
                e.printStackTrace();
            }
        }

        @Override
        public void onFailure(Throwable value) {
            Log.o().out1("Elva ABFaqNetMQTT Mqtt onPublish Listener onFailure" + value.getMessage());
        }
    }

    private void onResponse(Map<String, Object> response) {
        if (response != null) {
            // onResponse runs inside onPublish's try, so a bad cast or lookup here is caught and
            // logged there.
            ResponseData params = (ResponseData) response.get("params");
            String commandName = (String) response.get("cmd");
            if (CommonUtils.isEmpty(commandName)) {
                return;
            }
            if (commandName.equals("pushSdkMessage")) {
                if (params != null && params.containsKey("type")) {
                    int type = params.getInt("type");
                    // Only type 1 triggers a refresh; other types and a missing type are ignored.
                    if (type == 1) {
                        //后台通知有新消息
                        ABMqttUtil.startRefreshConversationTxtView();
                    }
                }
            }
        }
    }

    private static boolean isReConnectStarted() {
        return reConnectStarted;
    }

    /**
     * Public so outside code can clear the flag and allow autoReConnectMsg to reconnect again.
     */
    public static void setReConnectStarted(boolean reConnectStart) {
        ABFaqNetMQTT.reConnectStarted = reConnectStart;
    }

    public static String getIP() {
        return mIp;
    }

    public static void setIP(String ip) {
        ABFaqNetMQTT.mIp = ip;
    }

    public static int getPort() {
        return mPort;
    }

    public static void setPort(int port) {
        ABFaqNetMQTT.mPort = port;
    }

    public static boolean getIsOpenPushServer() {
        return isOpenPushServer;
    }

    public static void setIsOpenPushServer(boolean isOpen) {
        isOpenPushServer = isOpen;
    }


    /**
     * Returns "disconnect" while not connected and an empty string otherwise.
     */
    public String getE_type() {
        if (!connected) {
            return "disconnect";
        } else {
            return "";
        }
    }
}
