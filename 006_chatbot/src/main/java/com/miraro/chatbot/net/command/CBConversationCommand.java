/*
 * Builds the "chat.private" request for one user message and handles its reply. The constructor
 * fills param with the message, image flag, timestamp and current ping tags. On the first send
 * after hasSendConversation was cleared, it also attaches the buffered logs. handleResponse parses
 * the raw reply as JSON. On success it records network-check progress and releases the timer keyed
 * by the timestamp, then reports the reply through the shared success callback.
 */
package com.miraro.chatbot.net.command;

import com.miraro.chatbot.controller.ElvaServiceController;
import com.miraro.chatbot.core.mqtt.NetMQTT;
import com.miraro.chatbot.core.mqtt.ResponseData;
import com.miraro.chatbot.net.AbstractMsgCommand;
import com.miraro.chatbot.timer.ABTimerManager;
import com.miraro.chatbot.utils.ABMqttUtil;
import com.miraro.chatbot.utils.CommonUtils;
import com.miraro.chatbot.utils.Log;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Statement of the message Conversation command.
 */
public class CBConversationCommand extends AbstractMsgCommand {

    public CBConversationCommand(String msg, String imgFlag, long timeStamp) {
        super();
        param = new HashMap<>();
        param.put("msg", msg);
        param.put("imgFlag", imgFlag);
        param.put("timeStamp", timeStamp);
        param.put("chatTags", NetMQTT.networkPingChatTag);
        commandName = "chat.private";
        // Logs go out once per conversation: CBEvaluationCommand clears this flag, so the next
        // message after an evaluation attaches them again, and the flag is set even when there
        // were no logs.
        if (!ElvaServiceController.getInstance().hasSendConversation) {
            ArrayList<HashMap> list = Log.getLogs();
            if (list != null && list.size() > 0) {
                String logstr = CommonUtils.List2JsonArrStr(list);
                param.put("logs", logstr);
            }
            ElvaServiceController.getInstance().hasSendConversation = true;
        }
    }

    /// <summary>
    /// Implement the processing procedure of MessageCommand。
    /// </summary>
    @Override
    public void handleResponse(ResponseData data) {
        if (data != null) {
            String content = data.getOriginalData();
            if (!CommonUtils.isEmpty(content)) {
                JSONObject res;
                try {
                    res = new JSONObject(content);
                    boolean flag = res.optBoolean("flag");
                    String state = res.optString("state");
                    // A reply counts as successful when "flag" is true or "state" is exactly "ok";
                    // for example {"state":"ok"} with no flag passes.
                    if (true == flag || (!CommonUtils.isEmpty(state) && state.equals("ok"))) {
                        if (1 == NetMQTT.networkCheckType) {
                            NetMQTT.isAlreadySendChatTraceroute = true;
                        }
                        if (2 == NetMQTT.networkCheckType) {
                            NetMQTT.isAlreadySendChatPing = true;
                        }
                        if (data.containsKey("timeStamp")) {
                            String timeStamps = data.getUtfString("timeStamp");
                            ABTimerManager.initiativeReleaseResources(timeStamps);
                        }
                    }
                    // Runs for any reply that parsed as JSON, successful or not; a null or empty
                    // reply, or a parse failure caught below, skips it.
                    ABMqttUtil.sendMessageSuccessCallback(data);

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

        }
    }
}
