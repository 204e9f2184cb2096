package com.miraro.chatbot.netping;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Traces the route to a host on its own thread with the system ping command and a growing TTL
 * ("ping -n -c 1 -W 2 -t ttl host"): each hop that answers "Time to live exceeded" gives one
 * line "ttl, address, time", a silent hop "ttl *"; it ends when the host itself answers or after
 * MAX_HOPS.
 */
public final class TraceRoute {

	private static final int MAX_HOPS = 30;
	// "From 10.0.0.1 icmp_seq=1 Time to live exceeded" / "From 10.0.0.1: icmp_seq=1 ..."
	private static final Pattern HOP_PATTERN = Pattern.compile("From ([^\\s:]+)");
	// "64 bytes from 93.184.216.34: icmp_seq=1 ttl=56 time=12.3 ms"
	private static final Pattern REPLY_PATTERN = Pattern.compile("bytes from ([^\\s:]+).*time=([\\d.]+)");

	public interface Callback {
		/**
		 * Called on the trace thread; result is null when the ping command could not be run.
		 */
		void complete(Result result);
	}

	public static final class Result {
		private final String content;

		private Result(String content) {
			this.content = content;
		}

		/** The whole trace, one hop a line. */
		public String content() {
			return content;
		}
	}

	private TraceRoute() {
	}

	public static void start(final String address, final NetworkPingLogger output, final Callback complete) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				complete.complete(trace(address, output));
			}
		}, "TraceRoute").start();
	}

	private static Result trace(String address, NetworkPingLogger output) {
		StringBuilder sb = new StringBuilder();
		try {
			for (int ttl = 1; ttl <= MAX_HOPS; ttl++) {
				long begin = System.currentTimeMillis();
				Process process = new ProcessBuilder("ping", "-n", "-c", "1", "-W", "2", "-t", String.valueOf(ttl), address)
						.redirectErrorStream(true).start();
				String text;
				int exitValue;
				try {
					text = read(process);
					exitValue = process.waitFor();
				} finally {
					process.destroy();
				}
				long time = System.currentTimeMillis() - begin;

				Matcher reply = REPLY_PATTERN.matcher(text);
				Matcher hop = HOP_PATTERN.matcher(text);
				boolean reached = reply.find();
				String line;
				if (reached) {
					line = ttl + "\t" + reply.group(1) + "\t" + reply.group(2) + " ms";
				} else if (hop.find()) {
					line = ttl + "\t" + hop.group(1) + "\t" + time + " ms";
				} else if (exitValue > 1) {
					// ping itself failed (unknown host, no permission): its message ends the trace.
					line = text.trim();
				} else {
					line = ttl + "\t*";
				}
				output.write(line);
				sb.append(line).append('\n');
				if (reached || exitValue > 1) {
					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			if (sb.length() == 0) {
				return null;
			}
		}
		return new Result(sb.toString());
	}

	private static String read(Process process) throws Exception {
		BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
		StringBuilder sb = new StringBuilder();
		String line;
		while ((line = reader.readLine()) != null) {
			sb.append(line).append('\n');
		}
		reader.close();
		return sb.toString();
	}
}
