package com.miraro.chatbot.netping;

import com.miraro.chatbot.utils.Log;

/**
 * Receives the output of a running ping or traceroute line by line and writes it to the SDK log.
 */
public class NetworkPingLogger {

	public void write(String line) {
		Log.o().out1("Elva network: " + line);
	}
}
