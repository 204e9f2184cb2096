package com.miraro.chatbot.core.sfsapi;

import com.miraro.chatbot.core.mqtt.NetMQTT;
import com.miraro.chatbot.net.AbstractMsgCommand;

public class SendMsgTask implements Runnable {

    public AbstractMsgCommand currentCommand = null;

    public SendMsgTask(AbstractMsgCommand command) {
        this.currentCommand = command;
    }

    @Override
    public void run() {
        // Sends the command first and only then records it in the instance's send list.
        NetMQTT mqttNet = NetMQTT.getInstance();
        mqttNet.sendToServer(currentCommand);
        mqttNet.addToSendList(currentCommand);
    }

}
