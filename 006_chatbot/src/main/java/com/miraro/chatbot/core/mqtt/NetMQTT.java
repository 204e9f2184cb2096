/*
 * Keeps one MQTT callback connection for the chat client and routes commands and replies over it.
 * connect or autoReConnectMsg builds a TopicInfo from the app id and a user or device id, opens
 * the connection and subscribes to the client's wildcard topic; only a successful subscribe sends
 * the login command. Outgoing commands are published under the client topic plus the command name
 * and kept in sendList by that name. Incoming messages pass from MsgListener to onResponse, which
 * dispatches on their "cmd" value either to UI helpers or to the pending command of the same name.
 * init() must run before a connect, or the login step returns without sending. mqttTypeStatus
 * records how far each stage got, and static fields hold broker and page URLs for other classes.
 */
package com.miraro.chatbot.core.mqtt;

import android.app.Activity;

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
import com.miraro.chatbot.utils.Log;
import com.miraro.chatbot.view.ChatServiceActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.fusesource.hawtbuf.Buffer;
import org.fusesource.hawtbuf.UTF8Buffer;
import org.fusesource.mqtt.client.Callback;
import org.fusesource.mqtt.client.CallbackConnection;
import org.fusesource.mqtt.client.Listener;
import org.fusesource.mqtt.client.MQTT;
import org.fusesource.mqtt.client.QoS;
import org.fusesource.mqtt.client.Topic;

public class NetMQTT {
	/**
	 * Broker port and host, read through getPort/getIP and replaceable by their setters; 1883 is
	 * the standard unencrypted MQTT port.
	 */
	private static int mPort = 1883;
	private static String mIp="mqtt.service.example";

	/**
	 * getFAQUrl appends type, language and app id query parameters to this base address.
	 */
	private static String showUrl           = "https://faq.service.example/elva/mFAQ/show.aspx";  // 显示用户中心首页或者单条FAQ
	private static String uploadUrl         = "";
	private static String apiDomain         = "";
	private static String vipChatDomain     = "";
	private static String faqDataUrl        = "";
	private static String faqYYDataUrl      = "";
	private static String faqDataUrlForm 	= "";
    private static String logUrl            = "";
	private static boolean  isSetCrmToken ;


	/**
	 * This class assigns 0, 1, 2, 3, 4, 5, 7 and 8; each callback overwrites it, so it shows only
	 * the latest event.
	 */
	public static int mqttTypeStatus=0; //状态--0：断开/初始，1：连接上，2：订阅主题失败，3：订阅主题成功，4：发送登录指令，5：回复登录指令，7：断开时失败，8：断开成功

	/**
	 * Replaced by each mqttConnect and set to null by disconnect; while it is null, sendToServer
	 * drops every command.
	 */
	private CallbackConnection connection;
	private TopicInfo topicInfo;
	/**
	 * Pending commands keyed by command name, so a second command with the same name replaces the
	 * first. Replies are matched by their "cmd" value, and responseOtherMsg iterates it while
	 * holding the map's lock.
	 */
	private static Map<String, AbstractMsgCommand> sendList = Collections.synchronizedMap(new HashMap<String, AbstractMsgCommand>());
	/**
	 * Reset to 0 by mqttConnect and raised by each onConnected; onDisconnected logs out once it
	 * exceeds 5, that is, after the sixth connect on one connection.
	 */
	private int reConnectCount;
	/**
	 * Set to true only by the listener's onConnected; sendToServer needs it for every command
	 * except the login command.
	 */
	private boolean connected;
    private boolean vipChat;
	/**
	 * While true, autoReConnectMsg only disconnects and starts no new connection, until
	 * setReConnectStarted(false) is called.
	 */
	private static boolean reConnectStarted;
	public static boolean isAlreadySendChatPing = false;
	public static boolean isReceiveEvaluationInfo = false;
	public static boolean isAlreadySendChatTraceroute = false;
	public static String networkPingChatTag = "";
	public static String networkCheckTypeMsg = "";
	public static int networkCheckType = 0;
	private static ArrayList<String> networkPingTagsList = new ArrayList<String>(); // ping 命令的tag列表
	private static ArrayList<String> networkTracerouteTagsList = new ArrayList<String>(); // traceroute 命令的tag列表
	private static ArrayList<String> initNetworkTagsList = new ArrayList<String>();
	
	/**
	 * Holder idiom: INSTANCE is built when getInstance first touches this class, giving one shared
	 * NetMQTT.
	 */
	private static class LazyHolder {
		private static final NetMQTT INSTANCE = new NetMQTT();
	}

	private NetMQTT() {
	}

	public static synchronized NetMQTT getInstance() {
		return LazyHolder.INSTANCE;
	}

	private boolean isInited;

	public void init() {
		isInited = true;
	}

	/**
	 * Does nothing when there is no ChatServiceActivity or no network, and it does not retry
	 * later.
	 */
	public void connect(boolean isHuman) {
		Activity activity = ChatServiceActivity.getActivity();
		if (activity != null) {

			if (ABMqttUtil.isNetworkAvailable(activity)) {
				vipChat = isHuman;
				startConnect(false);
			}
		}
	}

    /**
     * connected is cleared first so that startConnect does not take its early return for an
     * already-open connection.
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
	 * Returns at once if connected with a live connection; otherwise it shows the spinner,
	 * connects and subscribes. Any exception hides the spinner and tears the connection down.
	 */
	private void startConnect(final boolean isReconnected) {
		ABMqttUtil.setUseLocalWelcomeText(false);
		if (connected && connection != null) {
			return;
		}
		showProgressLoading();
		String appId = ElvaServiceController.getInstance().getManufacturerInfo().getAppId();
		String gameUid = ElvaServiceController.getInstance().getUserInfo().getUserId();
		if (gameUid == null || gameUid.equals("")) {
			gameUid = ElvaServiceController.getInstance().getDeviceInfo().getDeviceId();
		}

		// With useDeviceId the topic uses the device id. Otherwise it uses the user id, and falls
		// back to the device id when that is null or empty.
		if (ElvaServiceController.getInstance().useDeviceId)
		{
			topicInfo = new TopicInfo(ElvaServiceController.getInstance().getDeviceInfo().getDeviceId(), appId);
		}else {
			topicInfo = new TopicInfo(gameUid, appId);
		}
		try {

			MQTT mqtt = ABMqttUtil.getCreateMqtt(topicInfo, appId, gameUid);
			ABMqttUtil.setLocalWelcomeText(vipChat, isReconnected);
			// mqttConnect replaces this.connection, and mqttSubscribe then uses it, so the two
			// calls must stay in this order.
			mqttConnect(mqtt, isReconnected);
			mqttSubscribe();
		} catch (Exception e) {
			e.printStackTrace();
			hideProgressLoading();
			disconnect();
		}
	}

	/**
	 * Disconnects any previous connection and resets the counter. The listener is attached before
	 * connect so onConnected and onPublish reach MsgListener. A failed connect resets the status
	 * to 0 and logs out.
	 */
	private void mqttConnect(MQTT mqtt, final boolean isReconnected) {
		disconnect();
		this.reConnectCount = 0;
		this.connection = mqtt.callbackConnection();
		this.connection.listener(new MsgListener());
		this.connection.connect(new Callback<Void>() {

			@Override
			public void onSuccess(Void value) {
				mqttTypeStatus=1;
				Log.o().out1("Elva connect onSuccess!"+" mqttTypeStatus:"+mqttTypeStatus);
			}

			@Override
			public void onFailure(Throwable value) {
				mqttTypeStatus=0;
				Log.e("Elva","connect onFailure!"+" mqttTypeStatus:"+mqttTypeStatus);
				value.printStackTrace();
				logout();
			}

		});

		if (isReconnected) {
			setReConnectStarted(true);
		}
	}

	/**
	 * Subscribes with QoS AT_MOST_ONCE to "elva/<prefix>/<appid>/<uid>/#", so every subtopic
	 * arrives. Only success sends the login command; a failure just records status 2.
	 */
	private void mqttSubscribe() {
		Topic[] topics = {new Topic(topicInfo.getClientSubTopic(), QoS.AT_MOST_ONCE)};
		connection.subscribe(topics, new Callback<byte[]>() {

			@Override
			public void onSuccess(byte[] qoses) {
				mqttTypeStatus=3;
				Log.o().out1("Elva subscribe.onSuccess 订阅主题成功..." + topicInfo.getClientSubTopic()+" mqttTypeStatus:"+mqttTypeStatus);
				sendLoginCommand();
			}

			@Override
			public void onFailure(Throwable value) {
				mqttTypeStatus=2;
				Log.o().out1("Elva subscribe.onSuccess 订阅主题失败!" + value.getMessage()+"mqttTypeStatus:"+mqttTypeStatus);
				value.printStackTrace();
			}
		});
	}

	/**
	 * Status 4 is set even when not inited. The login command passes sendToServer's connected
	 * check, and it is stored by name so that the "login" reply in responseLogin can find it.
	 */
	private void sendLoginCommand() {
		mqttTypeStatus=4;
		Log.o().out1("Elva sendLoginCommand!"+" mqttTypeStatus:"+mqttTypeStatus);
		if (!isInited) {
			return;
		}
		Map<String, Object> gameInfo = ABMqttUtil.getLoginCommand(vipChat);
		if (gameInfo != null) {
			CBLoginCommand command = new CBLoginCommand(gameInfo);
			sendToServer(command);
			sendList.put(command.getCommandName(), command);
		}
	}

	/**
	 * Both branches end in disconnect, so the connection is closed whatever the activity or
	 * network state.
	 */
	public void logout() {

		Activity activity = ChatServiceActivity.getActivity();
		if (activity != null) {
			if (ABMqttUtil.isNetworkAvailable(activity)) {
				disconnect();
			}
		} 
		disconnect();
	}

	/**
	 * connected and connection are cleared at once, without waiting for the callback, so sends
	 * made right after are dropped. The callback later sets status 8 on success or 7 on failure.
	 */
	private void disconnect() {
		if (connection != null) {
			connected = false;
			connection.disconnect(new Callback<Void>() {
				@Override
				public void onSuccess(Void value) {
					mqttTypeStatus=8;
					Log.o().out1("Elva mqtt disconnect onSuccess"+" mqttTypeStatus:"+mqttTypeStatus);
				}

				@Override
				public void onFailure(Throwable value) {
					mqttTypeStatus=7;
					Log.o().out1("Elva mqtt disconnect onFailure"+" mqttTypeStatus:"+mqttTypeStatus);
				}
			});
			connection = null;
		}
	}

	/**
	 * Publishes JSON built from command.getParam() to "<prefix>/<appid>/<uid>/<commandName>"; for
	 * example prefix "topic", appid "A1", uid "u9" and command "login" give "topic/A1/u9/login".
	 * The payload uses the platform default charset. A successful logout publish, or an
	 * IllegalStateException from publish, ends in logout().
	 */
	public void sendToServer(final AbstractMsgCommand command) {

		if (connection == null) {
			return;
		}

		if (connected || command instanceof CBLoginCommand) {
			String message = ABJsonUtil.getGameInfoJson(command.getParam());
			Log.o().out1("Elva sendToServer topic:" + topicInfo.getClientNormalTopic() + '/' + command.getCommandName());
			Log.o().out1("Elva sendToServer json:" + message);
			try
			{
				connection.publish(topicInfo.getClientNormalTopic() + '/' + command.getCommandName(), message.getBytes(), QoS.AT_MOST_ONCE, false, new Callback<Void>() {
					@Override
					public void onSuccess(Void v) {
						Log.o().out1("Elva sendToServer onSuccess " + command.getCommandName());
						if (command instanceof CBLogoutCommand) {
							logout();
						}
					}

					@Override
					public void onFailure(Throwable value) {

						Log.o().out1("Elva sendToServer onFailure " + command.getCommandName());
						value.printStackTrace();
					}
				});
			} catch (IllegalStateException ie) {
				ie.printStackTrace();
				logout();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Logout commands are never stored, so no reply is matched against them.
	 */
	public void addToSendList(AbstractMsgCommand command) {
		if (command instanceof CBLogoutCommand) {
			return;
		}
		sendList.put(command.getCommandName(), command);
	}

    class MsgListener implements Listener {

        /**
         * Marks the client disconnected; logout happens only after more than five connects, so
         * shorter losses leave the connection as it is.
         */
        public void onDisconnected() {
            mqttTypeStatus=0;
            connected = false;
            Log.e("Elva","MsgListener onDisconnected"+" mqttTypeStatus:"+mqttTypeStatus);
            if (reConnectCount > 5) {
                logout();
            }

        }

        public void onConnected() {
            mqttTypeStatus=1;
            Log.e("Elva","MsgListener onConnected"+" mqttTypeStatus:"+mqttTypeStatus);
            connected = true;
            reConnectCount++;
        }

        /**
         * ack runs before parsing, so a message that fails to parse is still acknowledged. Parse
         * or dispatch errors, including a "params" value that is not a ResponseData, are caught
         * and logged here.
         */
        public void onPublish(UTF8Buffer topic, final Buffer message, Runnable ack) {
            Log.e("GARRIMEX","Elva Mqtt onPublish Listener 接收成功! topic : " + topic.toString() + " ------ message : " + new String(message.toByteArray()));
            try {
                ack.run();
                Map<String, Object> mqttResult = ABMqttUtil.getMqttPublishResult(topic, message);
                if (mqttResult != null) {
                    onResponse(mqttResult);
                }
            } catch (Exception e) {
                Log.o().out1("Elva Mqtt onPublish response error:" + e.getMessage());
                e.printStackTrace();
            }
        }

        public void onFailure(Throwable value) {
            Log.o().out1("Elva Mqtt onPublish Listener onFailure" + value.getMessage());
        }
    }
	@SuppressWarnings("unchecked")
	private void onResponse(Map<String, Object> result) {
		final ChatMainActivity mainActivity = ChatServiceActivity.getChatActivity();
        final ChatMainFragment mainFragment = ChatServiceActivity.getChatFragment();
		if (result != null && (null != mainActivity || null != mainFragment)) {
			Object temp1 = result.get("params");
			ResponseData params = null;
			if (null != temp1) {
				params = (ResponseData) temp1;
			}
			String command = (String) result.get("cmd");
			if (CommonUtils.isEmpty(command)) {
				return;
			}
			// "chat.private" leaves its pending command in sendList so repeated status replies
			// still reach it. Login and the default branch remove the command after handling it.
			switch (command) {
			case "login":
				responseLogin(command, params);
				break;

			case "pushOverflagChat":
				ABMqttUtil.responsePushOverflagChat(mainActivity, mainFragment, params);
				break;

			case "pushFormChat":
				ABMqttUtil.responsePushFormChat(mainActivity, mainFragment, params);
				break;

			case "pushChat":
				ABMqttUtil.responsePushChat(mainActivity, mainFragment, params);
				break;

			case "pushWithdraw":
				ABMqttUtil.responsePushWithdrawRefreshConversationData(mainActivity, mainFragment, params);
				break;

			case "chat.private":
				responseConversationSendMsgStatusData(command, params);
				break;

			default:
				responseOtherMsg(command, params);
				break;
			}
		}else if(result!=null)
        {
            String command = (String) result.get("cmd");
            if(command!=null && (command.equals("alice.message.complete") || command.equals("logout")))
            {
                logout();
            }
        }
	}

	/**
	 * Hides the spinner even when no login command is pending.
	 */
	private void responseLogin(String command, ResponseData params) {
		hideProgressLoading();
		AbstractMsgCommand cmd = sendList.get(command);
		if (cmd != null) {
			mqttTypeStatus=5;
			Log.o().out1("Elva Mqtt responseLogin"+" mqttTypeStatus:"+mqttTypeStatus);
			cmd.handleResponse(params);
			sendList.remove(command);
		}
	}

	private void responseConversationSendMsgStatusData(String command, ResponseData params) {
		AbstractMsgCommand cmd = sendList.get(command);
		if (cmd != null) {
			cmd.handleResponse(params);
		}
	}

	/**
	 * Updates both the activity and the fragment when they exist, since either can host the chat.
	 */
	private void showProgressLoading() {
		final ChatMainActivity mainActivity = ChatServiceActivity.getChatActivity();
		final ChatMainFragment mainFragment = ChatServiceActivity.getChatFragment();
		if (mainActivity != null) {
			mainActivity.setShowProgressBarLoading();
		}
		if (mainFragment != null) {
			mainFragment.setShowProgressBarLoading();
		}
	}

	private void hideProgressLoading() {
		final ChatMainActivity mainActivity = ChatServiceActivity.getChatActivity();
		final ChatMainFragment mainFragment = ChatServiceActivity.getChatFragment();
		if (mainActivity != null) {
			mainActivity.setHideProgressBarLoading();
		}
		if (mainFragment != null) {
			mainFragment.setHideProgressBarLoading();
		}
	}

	/**
	 * Keys are unique, so the loop handles at most one entry; the lock keeps other threads from
	 * changing the map mid-iteration.
	 */
	private void responseOtherMsg(String command, ResponseData params) {
		synchronized (sendList) {
		if (sendList.containsKey(command)) {
			for (Map.Entry<String, AbstractMsgCommand> entry : sendList.entrySet()) {
				if (entry.getKey().equals(command)) {
					if (null != entry.getValue()) {
						entry.getValue().handleResponse(params);
					}
				}
			}

            sendList.remove(command);
		}
		}
	}

	public static String getApiDomain() {
		return apiDomain;
	}

	public static void setApiDomain(String apiDomain) {
		NetMQTT.apiDomain = apiDomain;
	}

	public static String getVipChatDomain() {
		return vipChatDomain;
	}

	public static void setVipChatDomain(String vipChatDomain) {
		NetMQTT.vipChatDomain = vipChatDomain;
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

	public static void setReConnectStarted(boolean reConnectStart) {
		reConnectStarted = reConnectStart;
	}

	public static void setUploadUrl(String uploadUrl) {
		NetMQTT.uploadUrl = uploadUrl;
	}
	public static String getUploadUrl() {
		return uploadUrl;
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

	/**
	 * 获取显示用户中心首页的url
	 */
	public static String getFAQsUrl() {
		return getFAQUrl(1);
	}
	/**
	 * 获取显示单条问题页面的url
	 */
	public static String getSingleFAQUrl(String faqid) {
		// For example, type 3 with language "en", app id "X" and faqid "12" gives
		// "<showUrl>?type=3&l=en&appid=X&faqid=12".
		return getFAQUrl(3) + "&faqid=" + faqid;

	}

	private static String getFAQUrl(int type) {
		String language = ElvaData.getInstance().getUserLanguage();
		String appID = ElvaServiceController.getInstance().getManufacturerInfo().getAppId();
		String url = showUrl + "?type=" + type + "&l=" + language + "&appid=" + appID ;
		return url;
	}


	public static void setShowUrl(String showUrl) {
		NetMQTT.showUrl = showUrl;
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
	 * Returns "disconnect" when not connected and an empty string otherwise.
	 */
	public String getE_type() {
		String e_type = "";
		if (!connected) {
			e_type = "disconnect";
		}
		return e_type;

	}
	/**
	 * Shared static lists; the setters swap in a new list, so references taken from earlier getter
	 * calls keep pointing at the old one.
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
	
}
