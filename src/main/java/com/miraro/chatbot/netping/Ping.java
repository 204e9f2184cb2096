package com.miraro.chatbot.netping;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Pings a host with the system ping command ("ping -n -c count host") on its own thread and
 * hands the output and the average round trip to the callback.
 */
public final class Ping {

	// "rtt min/avg/max/mdev = 10.1/12.3/15.0/1.2 ms" or "round-trip min/avg/max = ..."
	private static final Pattern AVG_PATTERN = Pattern.compile("min/avg/max[^=]*=\\s*[\\d.]+/([\\d.]+)/");

	public interface Callback {
		/**
		 * Called on the ping thread; result is null when the ping command could not be run.
		 */
		void complete(Result result);
	}

	public static final class Result {
		/** The whole output of the ping command. */
		public final String result;
		/** Average round trip in ms; Float.MAX_VALUE when no reply came back. */
		public final float avg;

		private Result(String result, float avg) {
			this.result = result;
			this.avg = avg;
		}
	}

	private Ping() {
	}

	public static void start(final String address, final int count, final NetworkPingLogger output, final Callback complete) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				complete.complete(ping(address, count, output));
			}
		}, "Ping").start();
	}

	private static Result ping(String address, int count, NetworkPingLogger output) {
		Process process = null;
		try {
			process = new ProcessBuilder("ping", "-n", "-c", String.valueOf(count), address)
					.redirectErrorStream(true).start();
			BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			StringBuilder sb = new StringBuilder();
			String line;
			while ((line = reader.readLine()) != null) {
				output.write(line);
				sb.append(line).append('\n');
			}
			reader.close();
			process.waitFor();
			String text = sb.toString();
			Matcher matcher = AVG_PATTERN.matcher(text);
			return new Result(text, matcher.find() ? Float.parseFloat(matcher.group(1)) : Float.MAX_VALUE);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if (process != null) {
				process.destroy();
			}
		}
	}
}
