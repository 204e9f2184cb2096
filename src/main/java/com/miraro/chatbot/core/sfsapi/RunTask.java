/*
 * Connects the shared NetMQTT client on whatever thread runs this task, first logging the server
 * IP, port and device id it will use.
 */
package com.miraro.chatbot.core.sfsapi;

import com.miraro.chatbot.controller.ElvaServiceController;
import com.miraro.chatbot.core.mqtt.NetMQTT;
import com.miraro.chatbot.utils.Log;

// 连接任务, type = 3 调用 connect(true), type = 0 调用 connect(false)
public class RunTask implements Runnable {
    private int type;

    public RunTask(int type) {
        this.type = type;
    }

    @Override
    public void run() {
        // Throwable is caught, so errors as well as exceptions stop here instead of ending the
        // thread running the task.
        try {
            NetMQTT netMQTT = NetMQTT.getInstance();

            StringBuilder builder = new StringBuilder();
            builder.append("RunTask connect to server IP = ").append(NetMQTT.getIP())
                    .append("\n Port = ").append(NetMQTT.getPort()).append("\n DeviceId = ")
                    .append(ElvaServiceController.getInstance().getDeviceInfo().getDeviceId());
            Log.o().out1("ChatMainFragment RunTask.run(). type=" + type + "..." + builder.toString());

            // Any type other than 3 or 0 only logs and does not connect.
            if (type == 3) {
                netMQTT.connect(true);
            } else if (type == 0) {
                netMQTT.connect(false);
            }

        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

}
