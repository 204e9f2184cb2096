/*
 * Sends the "alice.chat.evaluate" rating of a conversation, with the chosen star index, selected
 * options and free text. The reply's "fb" and "rateStore" values go to whichever of the chat
 * activity and chat fragment exist, and each value defaults to an empty string when absent.
 */
package com.miraro.chatbot.net.command;

import com.miraro.chatbot.controller.ElvaServiceController;
import com.miraro.chatbot.core.mqtt.ResponseData;
import com.miraro.chatbot.net.AbstractMsgCommand;
import com.miraro.chatbot.view.ChatServiceActivity;

import java.util.HashMap;

import org.json.JSONArray;

/**
 * Statement of the Evaluation command.
 */
public final class CBEvaluationCommand extends AbstractMsgCommand {

    public CBEvaluationCommand(int star_index, JSONArray list, String else_msg) {
        super();
        param = new HashMap<>();

        param.put("choose_list", list);
        param.put("star_index", star_index);
        param.put("else_msg", else_msg);
        commandName = "alice.chat.evaluate";
    }

    /// <summary>
    /// Implement the processing procedure of MessageCommand。
    /// </summary>
    @Override
    public void handleResponse(ResponseData data) {

        // Clearing this flag ends the current conversation for CBConversationCommand, so the next
        // chat message attaches the buffered logs again.
        ElvaServiceController.getInstance().hasSendConversation = false;

        if (null != ChatServiceActivity.getChatActivity()) {

            String fb = "";

            if (data.containsKey("fb")) {
                fb = data.getUtfString("fb");
            }

            String rateStore = "";

            if (data.containsKey("rateStore")) {
                rateStore = data.getUtfString("rateStore");
            }

            ChatServiceActivity.getChatActivity().setConversationEvaluation(fb, rateStore);
        }

        // Both views are updated independently when both are open.
        if (null != ChatServiceActivity.getChatFragment()) {

            String fb = "";

            if (data.containsKey("fb")) {
                fb = data.getUtfString("fb");
            }

            String rateStore = "";

            if (data.containsKey("rateStore")) {
                rateStore = data.getUtfString("rateStore");
            }

            ChatServiceActivity.getChatFragment().setConversationEvaluation(fb, rateStore);
        }
    }
}
