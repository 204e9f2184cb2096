/*
 * A Runnable that takes the shared NetMQTT instance and starts its connection through connect(),
 * after assembling a text of the current server IP, port and device id.
 */
package com.miraro.chatbot.core.sfsapi;

import com.miraro.chatbot.controller.ElvaServiceController;
import com.miraro.chatbot.core.mqtt.NetMQTT;

public class RunTask implements Runnable {
    @Override
    public void run() {
        NetMQTT login = NetMQTT.getInstance();
        String connectInfo = "RunTask connect to server IP = " + NetMQTT.getIP() + "\n"
                + " Port = " + NetMQTT.getPort() + "\n"
                + " DeviceId = " + ElvaServiceController.getInstance().getDeviceInfo().getDeviceId();

        login.connect();
    }
}
