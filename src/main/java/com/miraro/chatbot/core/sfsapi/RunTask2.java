/*
 * Follows the same steps as RunTask but ends with connect2() instead of connect(): it takes the
 * shared NetMQTT instance, builds a text of server IP, port and device id, then connects.
 */
package com.miraro.chatbot.core.sfsapi;

import com.miraro.chatbot.controller.ElvaServiceController;
import com.miraro.chatbot.core.mqtt.NetMQTT;

public class RunTask2 implements Runnable {
    @Override
    public void run() {
        NetMQTT login = NetMQTT.getInstance();
        String connectInfo = "RunTask connect to server IP = " + NetMQTT.getIP() + "\n"
                + " Port = " + NetMQTT.getPort() + "\n"
                + " DeviceId = " + ElvaServiceController.getInstance().getDeviceInfo().getDeviceId();

        login.connect2();
    }
}
