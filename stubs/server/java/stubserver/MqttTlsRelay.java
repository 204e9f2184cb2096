/*
 * Part of the small replacement of the chat SDK's support backend, written for this project
 * (see StubServer).
 */
package stubserver;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;

/**
 * The broker's TLS port. Moquette decodes MQTT with netty's decoder, which takes at most 23
 * characters of client id from MQTT 3.1 ("MQIsdp") clients, while the SDK (fusesource, MQTT
 * 3.1) uses longer ids. So this relay ends TLS, turns a 3.1 CONNECT into a 3.1.1 one
 * ("MQTT", level 4; the packets the SDK uses are the same in both) and pipes the bytes to
 * Moquette's plain port on the loopback address.
 */
final class MqttTlsRelay implements Runnable {
	private static final byte[] MQISDP_3 = { 0, 6, 'M', 'Q', 'I', 's', 'd', 'p', 3 };
	private static final byte[] MQTT_4 = { 0, 4, 'M', 'Q', 'T', 'T', 4 };

	private final ServerSocket serverSocket;
	private final int brokerPort;
	private final Set<Socket> sockets = ConcurrentHashMap.newKeySet();
	/** client id -> the relay that waits until the broker has taken that client's CONNECT */
	private final Map<String, CountDownLatch> connecting = new ConcurrentHashMap<>();

	MqttTlsRelay(SSLContext ssl, int brokerPort) throws IOException {
		this.brokerPort = brokerPort;
		serverSocket = ssl.getServerSocketFactory().createServerSocket(0, 50, InetAddress.getLoopbackAddress());
		StubServer.daemon(this, "stub-mqtt-tls").start();
	}

	int port() {
		return serverSocket.getLocalPort();
	}

	void close() {
		close(serverSocket);
		for (Socket socket : sockets) {
			close(socket);
		}
	}

	@Override
	public void run() {
		while (!serverSocket.isClosed()) {
			try {
				Socket client = serverSocket.accept();
				StubServer.daemon(() -> relay(client), "stub-mqtt-relay").start();
			} catch (IOException e) {
				// closed, or a failed accept; the loop condition decides
			}
		}
	}

	private void relay(Socket client) {
		Socket broker = null;
		try {
			sockets.add(client);
			DataInputStream in = new DataInputStream(client.getInputStream());
			int type = in.read();
			if (type < 0) {
				return;
			}
			byte[] body = new byte[remainingLength(in)];
			in.readFully(body);
			if ((type & 0xF0) == 0x10 && body.length > MQISDP_3.length
					&& Arrays.equals(Arrays.copyOf(body, MQISDP_3.length), MQISDP_3)) {
				byte[] upgraded = Arrays.copyOf(MQTT_4, MQTT_4.length + body.length - MQISDP_3.length);
				System.arraycopy(body, MQISDP_3.length, upgraded, MQTT_4.length, body.length - MQISDP_3.length);
				body = upgraded;
			}
			// The client may send on right after its CONNECT (MQTT allows it), but Moquette drops a
			// connection whose next packet comes before it has set up the session, which it reports
			// to its interceptors (connected): the rest of the client's packets wait for that.
			CountDownLatch taken = new CountDownLatch(1);
			connecting.put(clientId(body), taken);
			broker = new Socket(InetAddress.getLoopbackAddress(), brokerPort);
			sockets.add(broker);
			broker.getOutputStream().write(packet(type, body));
			taken.await(2, TimeUnit.SECONDS);
			Socket toClient = broker;
			StubServer.daemon(() -> pipe(toClient, client), "stub-mqtt-relay").start();
			pipe(client, broker);
		} catch (IOException | InterruptedException e) {
			close(client);
			close(broker);
		}
	}

	/** Lets the relay of this client's CONNECT go on: the broker has set up its session. */
	void connected(String clientId) {
		CountDownLatch taken = connecting.remove(clientId);
		if (taken != null) {
			taken.countDown();
		}
	}

	/** The client id of a 3.1.1 CONNECT body: it follows the 10 bytes of the variable header. */
	private static String clientId(byte[] body) {
		int length = (body[10] & 0xFF) << 8 | body[11] & 0xFF;
		return new String(body, 12, length, StandardCharsets.UTF_8);
	}

	private static int remainingLength(InputStream in) throws IOException {
		int length = 0;
		for (int shift = 0; shift < 28; shift += 7) {
			int b = in.read();
			if (b < 0) {
				throw new IOException("connection closed");
			}
			length |= (b & 127) << shift;
			if ((b & 128) == 0) {
				break;
			}
		}
		return length;
	}

	private static byte[] packet(int type, byte[] body) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(type);
		int length = body.length;
		do {
			int b = length & 127;
			length >>>= 7;
			out.write(length > 0 ? b | 128 : b);
		} while (length > 0);
		out.write(body, 0, body.length);
		return out.toByteArray();
	}

	/** Copies until either side closes, then closes both. */
	private void pipe(Socket from, Socket to) {
		try {
			InputStream in = from.getInputStream();
			OutputStream out = to.getOutputStream();
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
				out.flush();
			}
		} catch (IOException e) {
			// one side closed
		} finally {
			close(from);
			close(to);
		}
	}

	private void close(java.io.Closeable closeable) {
		if (closeable == null) {
			return;
		}
		sockets.remove(closeable);
		try {
			closeable.close();
		} catch (IOException e) {
			// already closed
		}
	}
}
