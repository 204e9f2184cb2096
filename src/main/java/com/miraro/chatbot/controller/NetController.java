/*
 * Starts the SDK's network requests, each as a task on a new thread, and passes connection
 * settings through to the NetMQTT singleton. Most request methods run only once NetMQTT reports
 * itself initialized; sendClientRequest has no such check. sendHttpOldRequest owns a Timer that it
 * replaces on every call.
 */
package com.miraro.chatbot.controller;

import android.content.Context;

import com.miraro.chatbot.core.http.SendFcmTokenTask;
import com.miraro.chatbot.core.mqtt.NetMQTT;
import com.miraro.chatbot.core.sfsapi.GetUSIStateTask;
import com.miraro.chatbot.core.sfsapi.SendMsgTask;
import com.miraro.chatbot.core.sfsapi.SendRequestNewTask;
import com.miraro.chatbot.core.sfsapi.SendRequestTask;
import com.miraro.chatbot.net.AbstractMsgCommand;

import java.util.Timer;

public final class NetController {
	private NetController() {
	}

	/**
	 * Static and shared across the process; 0 until setInitPeriod is called, and only stored and
	 * returned here.
	 */
	private static long initPeriod = 0;
	/**
	 * The Timer handed to the latest SendRequestTask; null until the first sendHttpOldRequest.
	 */
	private Timer timer;// 声明定时器

	private static class LazyHolder {
		private static final NetController instance = new NetController();
	}

	public static NetController getInstance() {
		return LazyHolder.instance;
	}

	public static void setInitPeriod(long init_Period) {
		initPeriod = init_Period;
	}

	public static long getInitPeriod() {
		return initPeriod;
	}

	public void init() {
		NetMQTT.getInstance().init();
	}

	/**
	 * Unlike the other request methods, this starts its task without checking NetMQTT's init
	 * state.
	 */
	public void sendClientRequest(AbstractMsgCommand command) {
		SendMsgTask task = new SendMsgTask(command);
		Thread t = new Thread(task, "窗口一");
		t.start();
	}

	// 初始化请求
	public void sendHttpRequest(Context context) {
		// Same gate as sendHttpOldRequest, which the new task falls back to on an empty or bad
		// reply.
		if (NetMQTT.getInstance().isInited()) {
			Thread t = new Thread(new SendRequestNewTask(context), "窗口一");
			t.start();
		} else {
			System.out.println("Elva init not finished !!!----");
		}
	}

	/**
	 * The old init request (POST init, retry, then the proxy task).
	 */
	public void sendHttpOldRequest(Context context) {
		if (NetMQTT.getInstance().isInited()) {
			// Cancelling the previous Timer discards any tasks it still had scheduled, so an
			// earlier old-style request's timed work stops once a new one starts.
			if (timer != null) {
				timer.cancel();
			}
			timer = new Timer();// 实例化Timer类
			SendRequestTask task = new SendRequestTask(context, timer);
			Thread t = new Thread(task, "窗口一");
			t.start();
		} else {
			System.out.println("Elva init not finished !!!----");
		}
	}

	public void SendFcmTokenRequest(Context context) {
		if (NetMQTT.getInstance().isInited()) {
			SendFcmTokenTask sendFcmTokenTask = new SendFcmTokenTask(context);
			Thread t = new Thread(sendFcmTokenTask, "窗口二");
			t.start();
		} else {
			System.out.println("Elva init not finished !!!----");
		}
	}

	/**
	 * When NetMQTT isn't initialized the request is dropped silently, without the log line the
	 * others print.
	 */
	public void getUSIStateRequest(Context context, String faqId) {
		if (NetMQTT.getInstance().isInited()) {
			GetUSIStateTask task = new GetUSIStateTask(context, faqId);
			Thread t = new Thread(task, "窗口一");
			t.start();
		}
	}

	/**
	 * 退出Elva聊天服务器
	 */
	public void logout() {
		NetMQTT netMqtt = NetMQTT.getInstance();
		if (null != netMqtt) {
			netMqtt.logout();
		}
	}

	public void disconnect() {
		NetMQTT netMqtt = NetMQTT.getInstance();
		if (null != netMqtt) {
			netMqtt.disconnect();
		}
	}

	/**
	 * This is also the host that ElvaServiceController.getNetworkPingIP hands to the network
	 * diagnosis.
	 */
	public String getIP() {
		return NetMQTT.getInstance().getIP();
	}

	public int getPort() {
		return NetMQTT.getInstance().getPort();
	}

	public void setIP(String ip) {
		NetMQTT.getInstance().setIP(ip);
	}

	public void setPort(int port) {
		NetMQTT.getInstance().setPort(port);
	}
}
