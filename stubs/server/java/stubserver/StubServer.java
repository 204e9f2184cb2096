/*
 * A small replacement of the chat SDK's support backend (the maker's server is not available),
 * written for running and testing this project: HTTPS endpoints (init, FAQ data, CDN files,
 * uploads, statistics, FAQ and forum pages) and the MQTT chat channel (an embedded Moquette
 * broker with a bridge that answers the SDK's commands), all on 127.0.0.1. Its answers are
 * computed from the requests and the data files in stubs/data.
 */
package stubserver;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The stub backend. start() runs one instance in this process; the SDK finds everything through
 * initUrl(). Every HTTP request and every MQTT command of a client is recorded for tests.
 * The key store comes from the system properties stub.keystore and stub.storepass (PKCS12,
 * default target/stub-keystore.p12 and stubpass), the data folder from stub.data (default
 * stubs/data).
 */
public class StubServer {
	private static StubServer instance;

	private final String host = InetAddress.getLoopbackAddress().getHostAddress();
	private final ExecutorService executor = Executors.newCachedThreadPool(r -> daemon(r, "stub-http"));
	private final HttpsServer http;
	private final MqttBridge bridge;
	private final AtomicInteger initFailures = new AtomicInteger();
	private volatile int initPeriod = 300;
	private volatile boolean cdnFiles = true;
	private volatile long uploadDelay;
	private final Map<String, Integer> dropped = new ConcurrentHashMap<>();

	private final List<Request> requests = new ArrayList<>();
	private final List<Command> commands = new ArrayList<>();
	private final List<String> disconnects = new ArrayList<>();
	private final Set<Object> awaited = Collections.newSetFromMap(new IdentityHashMap<>());

	private StubServer() throws Exception {
		File work = java.nio.file.Files.createTempDirectory("stubserver").toFile();
		SSLContext ssl = sslContext();
		FaqData data = new FaqData(new File(System.getProperty("stub.data", "stubs/data")));
		bridge = new MqttBridge(this, data, ssl, new File(work, "broker"));
		http = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		http.setHttpsConfigurator(new HttpsConfigurator(ssl));
		http.createContext("/", new HttpApi(this, data, new File(work, "uploads")));
		http.setExecutor(executor);
		http.start();
	}

	/** Starts the server, or returns the one already running in this process. */
	public static synchronized StubServer start() {
		if (instance == null) {
			try {
				instance = new StubServer();
			} catch (Exception e) {
				throw new IllegalStateException("the stub server did not start", e);
			}
		}
		return instance;
	}

	/** Starts the server, prints the init URL and runs until the process is killed. */
	public static void main(String[] args) throws InterruptedException {
		StubServer server = start();
		System.out.println(server.initUrl());
		Thread.currentThread().join();
	}

	public void stop() {
		synchronized (StubServer.class) {
			http.stop(0);
			executor.shutdownNow();
			bridge.stop();
			instance = null;
		}
	}

	/** https://127.0.0.1:&lt;port&gt;, the root of every HTTP address the server hands out. */
	public String baseUrl() {
		return "https://" + hostPort();
	}

	/** The address the SDK's init request goes to. */
	public String initUrl() {
		return baseUrl() + "/elva/api/init";
	}

	/** The TLS port of the MQTT broker (init "svrport" and "pushServer"). */
	public int mqttPort() {
		return bridge.port();
	}

	String host() {
		return host;
	}

	String hostPort() {
		return host + ":" + http.getAddress().getPort();
	}

	/**
	 * The next count init replies (POST or GET) and language-switch file-name replies are empty,
	 * so the SDK's fallbacks run.
	 */
	public void failNextInit(int count) {
		initFailures.set(count);
	}

	boolean takeInitFailure() {
		return initFailures.getAndUpdate(n -> n > 0 ? n - 1 : 0) > 0;
	}

	/** The DAU period in seconds that the init reply hands out (initPeriod); 300 unless set. */
	public void initPeriod(int seconds) {
		initPeriod = seconds;
	}

	int initPeriod() {
		return initPeriod;
	}

	/**
	 * The next count client commands of this name are recorded but neither handled nor answered,
	 * as if they were lost on the way.
	 */
	public void dropNext(String cmd, int count) {
		dropped.put(cmd, count);
	}

	boolean takeDrop(String cmd) {
		Integer left = dropped.remove(cmd);
		if (left != null && left > 1) {
			dropped.put(cmd, left - 1);
		}
		return left != null;
	}

	/**
	 * With false, the init reply names no CDN files (FAQ, OP, AIML), so the SDK posts its FAQ
	 * requests and has no local bot; true (the default) names those the data has.
	 */
	public void useCdnFiles(boolean on) {
		cdnFiles = on;
	}

	boolean cdnFiles() {
		return cdnFiles;
	}

	/** Uploads (images, videos, logs) are answered only after this many milliseconds: a slow network. */
	public void delayUploads(long millis) {
		uploadDelay = millis;
	}

	long uploadDelay() {
		return uploadDelay;
	}

	/** Sends a command to a client: target is a user id seen by the broker, or a client topic "&lt;topic&gt;/&lt;appId&gt;/&lt;uid&gt;". */
	public void push(String target, String cmd, String json) {
		bridge.publish(bridge.clientTopic(target), cmd, json);
	}

	/**
	 * Takes points off a user's balance, as spending them elsewhere would; the status code a
	 * points.send.reward of that amount gets.
	 */
	public String spendPoints(String uid, String points) {
		return bridge.spend(bridge.clientTopic(uid), points);
	}

	/** Tells the SDK's FAQ push channel of this user that an agent wrote ({"type":1}). */
	public void pushSdkMessage(String uid) {
		push(uid, "pushSdkMessage", "{\"type\":1}");
	}

	/** The ids of the MQTT clients connected now. */
	public List<String> clients() {
		return bridge.clients();
	}

	/** Forgets the records, the users' conversations and balances, and the settings above. */
	public synchronized void reset() {
		requests.clear();
		commands.clear();
		disconnects.clear();
		awaited.clear();
		initFailures.set(0);
		initPeriod = 300;
		cdnFiles = true;
		uploadDelay = 0;
		dropped.clear();
		bridge.reset();
	}

	public synchronized List<Request> requests() {
		return new ArrayList<>(requests);
	}

	public synchronized List<Command> commands() {
		return new ArrayList<>(commands);
	}

	/**
	 * Waits for the oldest request whose path contains pathPart and that no earlier call returned;
	 * null after the timeout.
	 */
	public synchronized Request awaitRequest(String pathPart, long timeoutMs) {
		return await(requests, r -> r.path.contains(pathPart), timeoutMs);
	}

	/** As awaitRequest, for a client command by name ("login", "chat.private", ...). */
	public synchronized Command awaitCommand(String cmd, long timeoutMs) {
		return await(commands, c -> c.cmd.equals(cmd), timeoutMs);
	}

	/**
	 * Waits for a client's MQTT DISCONNECT (a clean close, not a lost connection) that no earlier
	 * call returned; its client id, null after the timeout.
	 */
	public synchronized String awaitDisconnect(long timeoutMs) {
		return await(disconnects, id -> true, timeoutMs);
	}

	private <T> T await(List<T> list, Predicate<T> test, long timeoutMs) {
		long end = System.currentTimeMillis() + timeoutMs;
		try {
			while (true) {
				for (T t : list) {
					if (test.test(t) && awaited.add(t)) {
						return t;
					}
				}
				long left = end - System.currentTimeMillis();
				if (left <= 0) {
					return null;
				}
				wait(left);
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return null;
		}
	}

	synchronized void record(Request request) {
		requests.add(request);
		notifyAll();
	}

	synchronized void record(Command command) {
		commands.add(command);
		notifyAll();
	}

	synchronized void recordDisconnect(String clientId) {
		disconnects.add(clientId);
		notifyAll();
	}

	private static SSLContext sslContext() throws Exception {
		char[] password = System.getProperty("stub.storepass", "stubpass").toCharArray();
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(System.getProperty("stub.keystore", "target/stub-keystore.p12"))) {
			keyStore.load(in, password);
		}
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(keyStore, password);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(keys.getKeyManagers(), null, null);
		return ssl;
	}

	static Thread daemon(Runnable runnable, String name) {
		Thread thread = new Thread(runnable, name);
		thread.setDaemon(true);
		return thread;
	}

	/** One HTTP request as the server received it; query is raw (URL-encoded) or null. */
	public static final class Request {
		public final String method;
		public final String path;
		public final String query;
		public final String body;

		Request(String method, String path, String query, String body) {
			this.method = method;
			this.path = path;
			this.query = query;
			this.body = body;
		}

		/**
		 * A parameter from the query, else from a form body, else from a JSON body; null when
		 * absent.
		 */
		public String param(String name) {
			String value = formParam(query, name);
			if (value == null && body.startsWith("{")) {
				try {
					JSONObject json = new JSONObject(body);
					value = json.has(name) ? json.getString(name) : null;
				} catch (JSONException e) {
					value = null;
				}
			} else if (value == null && !body.startsWith("--")) {
				value = formParam(body, name);
			}
			return value;
		}

		static String formParam(String form, String name) {
			if (form == null) {
				return null;
			}
			for (String pair : form.split("&")) {
				int eq = pair.indexOf('=');
				String key = eq < 0 ? pair : pair.substring(0, eq);
				if (key.equals(name)) {
					return eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
				}
			}
			return null;
		}

		@Override
		public String toString() {
			return method + " " + path + (query != null ? "?" + query : "") + (body.isEmpty() ? "" : " " + body);
		}
	}

	/** One MQTT command a client published on &lt;topic&gt;/&lt;appId&gt;/&lt;uid&gt;/&lt;cmd&gt;. */
	public static final class Command {
		public final String topic;
		public final String uid;
		public final String cmd;
		public final String payload;

		Command(String topic, String uid, String cmd, String payload) {
			this.topic = topic;
			this.uid = uid;
			this.cmd = cmd;
			this.payload = payload;
		}

		/** The payload as JSON; an empty object when it is not JSON. */
		public JSONObject json() {
			try {
				return new JSONObject(payload);
			} catch (JSONException e) {
				return new JSONObject();
			}
		}

		@Override
		public String toString() {
			return topic + " " + payload;
		}
	}
}
