/*
 * Sends a like or dislike for one answer under "alice.faq.like" and applies the server's echo to
 * the chat screen. The constructor stores the answer's timestamp as a number. handleResponse reads
 * the timestamp, rating and optional feedback back from the reply and passes them to the chat
 * activity and the chat fragment, whichever of them exist.
 */
package com.miraro.chatbot.net.command;

import com.miraro.chatbot.core.mqtt.ResponseData;
import com.miraro.chatbot.net.AbstractMsgCommand;
import com.miraro.chatbot.view.ChatServiceActivity;

import java.util.HashMap;

/**
 * Statement of the message Comment command.
 */
public final class CBCommentCommand extends AbstractMsgCommand {

    public CBCommentCommand(String isLike, String timeMillis) {
        super();
        param = new HashMap<>();

        param.put("isLike", isLike);
        // timeMillis must be decimal text; anything else makes Long.parseLong throw a
        // NumberFormatException out of the constructor.
        param.put("timeMillis", Long.parseLong(timeMillis));
        commandName = "alice.faq.like";
    }

    /// <summary>
    /// Implement the processing procedure of MessageCommand。
    /// </summary>
    @Override
    public void handleResponse(ResponseData data) {

        if (null != ChatServiceActivity.getChatActivity()) {

            Long timeStamp = data.getLong("timeMillis");

            String isLike = data.getUtfString("isLike");
            String feedback = "";

            if (data.containsKey("feedback")) {
                feedback = data.getUtfString("feedback");
            }

            // isLike must also be numeric text, for example "1" becomes status 1; feedback falls
            // back to an empty string when the reply omits it.
            int commentStatus = Integer.parseInt(isLike);
            String ticketId = data.getUtfString("ticketId");

            ChatServiceActivity.getChatActivity().setMsgCommentFlag(Long.toString(timeStamp), commentStatus, feedback);
        }

        if (null != ChatServiceActivity.getChatFragment()) {

            Long timeStamp = data.getLong("timeMillis");

            String isLike = data.getUtfString("isLike");
            String feedback = "";

            if (data.containsKey("feedback")) {
                feedback = data.getUtfString("feedback");
            }

            int commentStatus = Integer.parseInt(isLike);
            String ticketId = data.getUtfString("ticketId");

            ChatServiceActivity.getChatFragment().setMsgCommentFlag(Long.toString(timeStamp), commentStatus, feedback);
        }
    }
}
