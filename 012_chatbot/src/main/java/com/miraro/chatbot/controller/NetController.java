/*
 * Routes the SDK's network work to NetMQTT: init starts it, and each request method wraps its work
 * in a task and runs it on a new thread, so callers return at once. The server address accessors,
 * logout and disconnect all forward to NetMQTT.
 */
package com.miraro.chatbot.controller;

import android.content.Context;

import com.miraro.chatbot.core.mqtt.NetMQTT;
import com.miraro.chatbot.core.sfsapi.GetUSIStateTask;
import com.miraro.chatbot.core.sfsapi.SendMsgTask;
import com.miraro.chatbot.core.sfsapi.SendRequestTask;
import com.miraro.chatbot.net.AbstractMsgCommand;

/**
 * 类	 网络管理类
 *
 */
public final class NetController {
	private NetController() {
	}

	/**
	 * The nested holder creates the instance when getInstance first touches it, and JVM class
	 * initialization makes that happen once.
	 */
	private static class LazyHolder {
		private static final NetController instance = new NetController();
	}

	public static NetController getInstance() {
		return LazyHolder.instance;
	}

	public void init() {
		NetMQTT sfs = NetMQTT.getInstance();
		sfs.init();
	}

	/**
	 * @param cmd 发送的消息命令
	 */
	public void sendClientRequest(AbstractMsgCommand cmd) {
		// Each call starts its own thread, so two sends can run at the same time in either order.
		SendMsgTask sendMsgTask = new SendMsgTask(cmd);
		Thread thread = new Thread(sendMsgTask, "窗口一");
		thread.start();
	}

	public void sendHttpRequest(Context context, String userId) {
		NetMQTT sfs = NetMQTT.getInstance();
		// Until NetMQTT reports it is initialized, the request is dropped without notice.
		if (sfs.isInited()) {
			SendRequestTask sendRequestTask = new SendRequestTask(context);
			Thread thread = new Thread(sendRequestTask, "窗口一");
			thread.start();
		}
	}

	public void getUSIStateRequest(Context context, String param) {
		NetMQTT sfs = NetMQTT.getInstance();
		if (sfs.isInited()) {
			GetUSIStateTask sendRequestTask = new GetUSIStateTask(context,
					param);
			Thread thread = new Thread(sendRequestTask, "窗口一");
			thread.start();
		}
	}

	public void logout() {
		NetMQTT sfs = NetMQTT.getInstance();
		if (null != sfs) {
			sfs.logout();
		}
	}

	public void disconnect() {
		NetMQTT sfs = NetMQTT.getInstance();
		if (null != sfs) {
			sfs.disconnect();
		}
	}

	/**
	 * @return IP 返回服务器的IP地址
	 */
	public String getIP() {
		NetMQTT.getInstance();
		return NetMQTT.getIP();
	}

	/**
	 * @return port 返回服务器的端口号
	 */
	public int getPort() {
		NetMQTT.getInstance();
		return NetMQTT.getPort();
	}

	/**
	 * 设置服务器的ip地址
	 * 
	 * @param ip
	 */
	public void setIP(String ip) {
		NetMQTT.getInstance();
		NetMQTT.setIP(ip);
	}

	/**
	 * 设置服务器的端口号
	 * 
	 * @param port
	 */
	public void setPort(int port) {
		NetMQTT.getInstance();
		NetMQTT.setPort(port);
	}

}
