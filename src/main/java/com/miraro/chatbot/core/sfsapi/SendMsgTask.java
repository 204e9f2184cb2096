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
        // Records the command in the instance's send list before sending it, so that a quick
        // reply finds it there.
        NetMQTT mqttNet = NetMQTT.getInstance();
        mqttNet.addToSendList(currentCommand);
        mqttNet.sendToServer(currentCommand);
    }

}
