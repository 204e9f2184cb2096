/*
 * Part of the small replacement of the chat SDK's support backend, written for this project
 * (see StubServer).
 */
package stubserver;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.SSLContext;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;
import io.moquette.interception.AbstractInterceptHandler;
import io.moquette.interception.messages.InterceptConnectMessage;
import io.moquette.interception.messages.InterceptDisconnectMessage;
import io.moquette.interception.messages.InterceptPublishMessage;
import io.moquette.interception.messages.InterceptSubscribeMessage;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.mqtt.MqttMessageBuilders;
import io.netty.handler.codec.mqtt.MqttQoS;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The chat channel: an embedded Moquette broker (plain port on the loopback address, reached
 * through MqttTlsRelay) and the agent/bot side. Clients publish &lt;topic&gt;/&lt;appId&gt;/&lt;uid&gt;/&lt;cmd&gt;
 * and get one answer on elva/&lt;topic&gt;/&lt;appId&gt;/&lt;uid&gt;/&lt;cmd&gt; (QoS 0); agent messages come as
 * push commands. Each client topic keeps its conversation and reward balance.
 */
final class MqttBridge extends AbstractInterceptHandler {
	/** The topic prefix the init reply hands out. */
	static final String TOPIC = "chat";

	private final StubServer server;
	private final FaqData data;
	private final Server broker = new Server();
	private final MqttTlsRelay relay;
	/** user id -> client topic, learnt from subscriptions and commands */
	private final Map<String, String> routes = new ConcurrentHashMap<>();
	/** client topic -> user */
	private final Map<String, User> users = new ConcurrentHashMap<>();
	private final AtomicLong clock = new AtomicLong();

	MqttBridge(StubServer server, FaqData data, SSLContext ssl, File dataPath) throws IOException {
		this.server = server;
		this.data = data;
		Properties config = new Properties();
		config.setProperty("host", InetAddress.getLoopbackAddress().getHostAddress());
		// A port chosen here: Moquette learns the port it bound to 0 only after startServer returns.
		int brokerPort = freePort();
		config.setProperty("port", String.valueOf(brokerPort));
		config.setProperty("allow_anonymous", "true");
		config.setProperty("telemetry_enabled", "false");
		config.setProperty("persistence_enabled", "false");
		config.setProperty("data_path", dataPath.getAbsolutePath());
		// one interceptor thread keeps the answers in the order of the commands
		config.setProperty("intercept.thread_pool.size", "1");
		// the first chat.private carries the client's log
		config.setProperty("netty.mqtt.message_size", "1048576");
		broker.startServer(new MemoryConfig(config), Collections.singletonList(this));
		relay = new MqttTlsRelay(ssl, brokerPort);
	}

	private static int freePort() throws IOException {
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			return socket.getLocalPort();
		}
	}

	int port() {
		return relay.port();
	}

	/** The ids of the clients connected to the broker now. */
	List<String> clients() {
		List<String> ids = new ArrayList<>();
		broker.listConnectedClients().forEach(client -> ids.add(client.getClientID()));
		return ids;
	}

	void stop() {
		relay.close();
		broker.stopServer();
	}

	void reset() {
		users.clear();
	}

	/** The client topic of a user id, or target itself when it is a client topic. */
	String clientTopic(String target) {
		String topic = target.contains("/") ? target : routes.get(target);
		if (topic == null) {
			throw new IllegalArgumentException("no client with user id " + target + " has connected");
		}
		return topic;
	}

	void publish(String clientTopic, String cmd, String json) {
		broker.internalPublish(MqttMessageBuilders.publish().topicName("elva/" + clientTopic + "/" + cmd).retained(false)
				.qos(MqttQoS.AT_MOST_ONCE).payload(Unpooled.copiedBuffer(json, StandardCharsets.UTF_8)).build(), "stubserver");
	}

	@Override
	public String getID() {
		return "stubserver";
	}

	@Override
	public void onSessionLoopError(Throwable error) {
		error.printStackTrace();
	}

	@Override
	public void onConnect(InterceptConnectMessage msg) {
		relay.connected(msg.getClientID());
	}

	@Override
	public void onDisconnect(InterceptDisconnectMessage msg) {
		// a new String: awaitDisconnect tells the records apart by identity
		server.recordDisconnect(new String(msg.getClientID()));
	}

	@Override
	public void onSubscribe(InterceptSubscribeMessage msg) {
		String filter = msg.getTopicFilter();
		if (filter.startsWith("elva/" + TOPIC + "/")) {
			learn(filter.substring(5, filter.lastIndexOf('/')));
		}
	}

	@Override
	public void onPublish(InterceptPublishMessage msg) {
		String topic = msg.getTopicName();
		String payload;
		try {
			payload = msg.getPayload().toString(StandardCharsets.UTF_8);
		} finally {
			msg.getPayload().release();
		}
		int cut = topic.lastIndexOf('/');
		if (!topic.startsWith(TOPIC + "/") || cut <= TOPIC.length()) {
			return;
		}
		String clientTopic = topic.substring(0, cut);
		String cmd = topic.substring(cut + 1);
		String uid = learn(clientTopic);
		server.record(new StubServer.Command(topic, uid, cmd, payload));
		if (server.takeDrop(cmd)) {
			return;
		}
		try {
			answer(clientTopic, cmd, json(payload));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** Remembers the client topic &lt;topic&gt;/&lt;appId&gt;/&lt;uid&gt; under its user id, which it returns. */
	private String learn(String clientTopic) {
		String[] parts = clientTopic.split("/", 3);
		String uid = parts.length == 3 ? parts[2] : "";
		routes.put(uid, clientTopic);
		return uid;
	}

	private static JSONObject json(String text) {
		try {
			return new JSONObject(text);
		} catch (JSONException e) {
			return new JSONObject();
		}
	}

	private void answer(String clientTopic, String cmd, JSONObject request) throws JSONException {
		User user = users.computeIfAbsent(clientTopic, topic -> new User());
		if (cmd.equals("login")) {
			user.login(request);
		}
		JSONObject chat = data.chat(user.language);
		switch (cmd) {
		case "login":
			publish(clientTopic, cmd, login(request, user, chat).toString());
			break;
		case "alice.message.chat":
			publish(clientTopic, cmd, botAnswer(clientTopic, request, user, chat).toString());
			break;
		case "chat.private":
			privateChat(clientTopic, request, user, chat);
			break;
		case "alice.chat.evaluate":
			int star = request.optInt("star_index");
			publish(clientTopic, cmd, new JSONObject().put("fb", chat.optString("evaluationThanks").replace("{star}", String.valueOf(star)))
					.put("rateStore", star >= 5 ? chat.optString("rateStore") : "").toString());
			break;
		case "alice.faq.like":
			long timeMillis = request.optLong("timeMillis");
			String isLike = request.optString("isLike");
			publish(clientTopic, cmd, new JSONObject().put("timeMillis", timeMillis).put("isLike", isLike).put("ticketId", "T" + timeMillis)
					.put("feedback", chat.optString("1".equals(isLike) ? "likeFeedback" : "dislikeFeedback")).toString());
			break;
		case "points.read.balance":
			publish(clientTopic, cmd, new JSONObject().put("balance", user.balance(chat).stripTrailingZeros().toPlainString())
					.put("reward_options", chat.optJSONArray("rewardOptions")).toString());
			break;
		case "points.send.reward":
			publish(clientTopic, cmd, new JSONObject().put("status_code", user.pay(chat, request.optString("reward_points"))).toString());
			break;
		default:
			// logout (the client closes the connection itself), alice.chat.read and the rest
			// need no answer
			break;
		}
	}

	String spend(String clientTopic, String points) {
		User user = users.computeIfAbsent(clientTopic, topic -> new User());
		try {
			return user.pay(data.chat(user.language), points);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * re_type 2 for a conversation login (type 2), else 1 with the welcome; both carry
	 * chat_private: the evaluation texts and the user's conversation so far, which opens with the
	 * agents' greeting (the client takes a login without any conversation as not connected).
	 */
	private JSONObject login(JSONObject request, User user, JSONObject chat) throws JSONException {
		if (user.history.isEmpty()) {
			user.add(new JSONObject().put("msg", chat.optString("agentGreeting")).put("nickname", chat.optString("agentName"))
					.put("time", now()).put("direct", 1));
		}
		JSONObject chatPrivate = new JSONObject().put("evaluation", chat.optJSONObject("evaluation")).put("msgs", new JSONArray(user.history));
		JSONObject reply = new JSONObject().put("re_type", request.optInt("type") == 2 ? 2 : 1).put("chat_private", chatPrivate);
		if (request.optInt("type") != 2) {
			String name = request.optString("userPlayerName");
			String welcome = chat.optString("welcome").replace(name.isEmpty() ? " {name}" : "{name}", name);
			reply.put("msgs", new JSONArray().put(new JSONObject().put("msg", welcome).put("timeMillis", now())
					.put("actions", chat.optJSONArray("welcomeActions"))));
		}
		return reply;
	}

	/**
	 * The FAQ (or form) that best matches the message, with its page link (url, or url2 for a
	 * form), the other questions of its section as actions and its tags; else the "not found"
	 * answer, which the client treats as a fuzzy answer (alicekm type "wildcard").
	 */
	private JSONObject botAnswer(String clientTopic, JSONObject request, User user, JSONObject chat) throws JSONException {
		String msg = request.optString("msg");
		JSONObject answer = new JSONObject().put("question", msg).put("timeMillis", now());
		// a sent image or video arrives as its address, which no FAQ answers
		JSONObject faq = msg.startsWith("http") ? null : data.match(user.language, msg);
		if (faq == null) {
			return answer.put("msg", chat.optString("notFound").replace("{msg}", msg))
					.put("alicekm", new JSONObject().put("type", "wildcard").put("id", "0"));
		}
		String id = faq.getString("kmContentId");
		String appId = clientTopic.split("/")[1];
		if (faq.getString("kind").equals("form")) {
			String form = server.baseUrl() + "/elva/mFAQ/form.aspx?formid=" + id + "&l=" + user.language + "&appid=" + appId;
			return answer.put("msg", chat.optString("formAnswer").replace("{title}", faq.optString("question")))
					.put("alicekm", new JSONObject().put("type", "form").put("id", id))
					.put("url2", new JSONObject().put("title", faq.optString("question")).put("content", form).put("type", "1").put("id", id));
		}
		String page = server.baseUrl() + "/elva/mFAQ/show.aspx?type=3&l=" + user.language + "&appid=" + appId + "&faqid=" + id;
		answer.put("msg", FaqData.plainText(faq.optString("content")))
				.put("alicekm", new JSONObject().put("type", "faq").put("id", id))
				.put("url", new JSONObject().put("title", faq.optString("question")).put("content", page));
		JSONArray actions = new JSONArray();
		for (JSONObject other : data.faqs(user.language, "")) {
			if (other.getString("sectionId").equals(faq.getString("sectionId")) && !other.getString("kmContentId").equals(id) && actions.length() < 2) {
				actions.put(new JSONObject().put("action", other.optString("question")).put("reply", other.optString("question")));
			}
		}
		if (actions.length() > 0) {
			answer.put("actions", actions);
		}
		if (faq.has("tags")) {
			answer.put("tags", faq.getJSONArray("tags"));
		}
		return answer;
	}

	/**
	 * Acknowledges the message (same timeStamp; isUploadLog when its text mentions a log), then the
	 * agent answers with pushChat; "bye" ends the conversation with pushOverflagChat.
	 */
	private void privateChat(String clientTopic, JSONObject request, User user, JSONObject chat) throws JSONException {
		String msg = request.optString("msg");
		String imgFlag = request.optString("imgFlag", "0");
		String timeStamp = request.optString("timeStamp");
		long time = request.optLong("timeStamp", now());
		user.add(new JSONObject().put("msg", msg).put("time", time).put("direct", 0).put("imgFlag", imgFlag));
		JSONObject ack = new JSONObject().put("flag", true).put("timeStamp", timeStamp);
		// a sent file arrives as its address (the uploaded log's too), which asks for nothing
		if (!msg.startsWith("http") && msg.matches("(?is).*\\blogs?\\b.*")) {
			ack.put("isUploadLog", true);
		}
		publish(clientTopic, "chat.private", ack.toString());

		boolean bye = msg.trim().equalsIgnoreCase("bye");
		String text = bye ? chat.optString("agentByeReply")
				: "0".equals(imgFlag) || imgFlag.isEmpty() ? chat.optString("agentReply").replace("{msg}", msg) : chat.optString("agentFileReply");
		JSONObject reply = new JSONObject().put("msg", text).put("nickname", chat.optString("agentName")).put("time", now());
		user.add(new JSONObject(reply.toString()).put("direct", 1));
		publish(clientTopic, "pushChat", reply.toString());
		if (bye) {
			publish(clientTopic, "pushOverflagChat", new JSONObject().put("storeReview", "yes").toString());
		}
	}

	/** Unique, increasing milliseconds: message ids for the client. */
	private long now() {
		return clock.updateAndGet(last -> Math.max(last + 1, System.currentTimeMillis()));
	}

	/** What the server keeps per client topic. */
	private static final class User {
		String language = "en";
		final List<JSONObject> history = Collections.synchronizedList(new ArrayList<>());
		private BigDecimal balance;

		/** Takes the language from the login's gameInfo (OTHER.Language). */
		void login(JSONObject request) {
			JSONObject gameInfo = request.optJSONObject("gameInfo");
			if (gameInfo == null) {
				gameInfo = json(request.optString("gameInfo"));
			}
			JSONObject other = gameInfo.optJSONObject("OTHER");
			if (other != null && !other.optString("Language").isEmpty()) {
				language = other.optString("Language");
			}
		}

		void add(JSONObject message) {
			history.add(message);
		}

		synchronized BigDecimal balance(JSONObject chat) {
			if (balance == null) {
				balance = new BigDecimal(chat.optString("startBalance", "0"));
			}
			return balance;
		}

		/** "200" and the amount deducted, "400" when the balance is too small, "500" for a bad amount. */
		synchronized String pay(JSONObject chat, String amount) {
			BigDecimal points;
			try {
				points = new BigDecimal(amount.trim());
			} catch (NumberFormatException e) {
				return "500";
			}
			if (points.signum() <= 0) {
				return "500";
			}
			if (points.compareTo(balance(chat)) > 0) {
				return "400";
			}
			balance = balance.subtract(points);
			return "200";
		}
	}
}
