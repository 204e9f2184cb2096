/*
 * Turns chatbot server replies into values for the chat screen. getBotReplyCBPlayerSendMsg parses
 * the JSON reply, walks its "msgs" array, and for each message with non-empty text fills this
 * singleton's fields through the parseResponse helpers. It then hands them to refreshMsgList,
 * which sends a string map plus the tag list to whichever chat activity or fragment is currently
 * registered. setDefaultMsg stores the welcome message array, and getBotReplyCBLogin passes a
 * login reply to CBLoginCommand. The parsing state lives in fields shared between calls, so each
 * message's values stay only until the next message is parsed.
 */
package com.miraro.chatbot.bot;

import com.miraro.chatbot.ChatMainActivity;
import com.miraro.chatbot.controller.ElvaServiceController;
import com.miraro.chatbot.core.mqtt.ResponseData;
import com.miraro.chatbot.model.ChatMsg;
import com.miraro.chatbot.net.command.CBLoginCommand;
import com.miraro.chatbot.op.ChatMainFragment;
import com.miraro.chatbot.utils.ABMqttUtil;
import com.miraro.chatbot.utils.CommonUtils;
import com.miraro.chatbot.view.ChatServiceActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton that holds the fields of the reply message being parsed. The fields are reset by
 * getAiBotInstance and again for each message of a reply.
 */
public class AIBot {

    /**
     * Created lazily on the first getAiBotInstance call and reused afterwards.
     */
    private static AIBot aiBotInstance;

    /**
     * Becomes "1" only when the message's alicekm type is "faq", otherwise stays "0"; it is sent
     * as "commentStatus".
     */
    private String commentStatus = "0";

    private String content;

    private String urlTitle;

    private String urlContent;

    private String url2Title;

    private String url2Content;

    private String url2Type;

    private String url2Id;

    /**
     * Action names of the current message joined with "|", and replyStr below holds the matching
     * replies in the same order.
     */
    private String actionStr;

    private String replyStr;

    private String alicekmType;

    private String alicekmId;

    private String timeMillis;

    private String originalData;

    /**
     * Tags of the message being parsed; the same list object is passed to the UI and is cleared
     * again for the next accepted message.
     */
    private ArrayList<ChatMsg> tagList = new ArrayList<ChatMsg>();

    private AIBot() {

    }

    /**
     * Every call resets the string fields through initSetData, so callers never see values left
     * from an earlier reply; tagList is not reset here.
     */
    public static AIBot getAiBotInstance() {
        if (aiBotInstance == null) {
            aiBotInstance = new AIBot();
        }
        aiBotInstance.initSetData();
        return aiBotInstance;
    }

    /**
     * Resets every string field to its default ("0" for commentStatus, "" for the rest) but leaves
     * tagList as it is.
     */
    private void initSetData() {
        commentStatus = "0";

        content = "";

        urlTitle = "";

        urlContent = "";

        url2Title = "";

        url2Content = "";

        url2Type = "";

        url2Id = "";

        actionStr = "";

        replyStr = "";

        alicekmType = "";

        alicekmId = "";

        timeMillis = "";

        originalData = "";
    }

    /**
     * 默认欢迎消息
     * @param replyMsg
     */
    public void setDefaultMsg(String replyMsg) {
        // Any exception, including a reply that is not valid JSON, is printed and swallowed, so
        // nothing is stored in that case.
        try {
            JSONObject resultObj = new JSONObject(replyMsg);
            if (resultObj.has("msgs")) {
                JSONArray msgs = resultObj.optJSONArray("msgs");
                // An empty "msgs" array is not stored, so a previously stored welcome array is
                // kept.
                if (msgs.length() > 0) {

                    ABMqttUtil.setMsgbot(msgs.toString());
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * 机器人回复 CBLogin类型处理
     * @param isVipChat
     */
    public void getBotReplyCBLogin(boolean isVipChat, String replyMsg) {
        try {
            Map<String, Object> loginCommand = new HashMap<String, Object>();
            // The request map carries type 2 for a VIP chat and 1 for a normal chat.
            if(isVipChat) {
                loginCommand.put("type", 2);
            } else {
                loginCommand.put("type", 1);
            }

            boolean isAnotherWelcomeText = ElvaServiceController.getInstance().getUserInfo().getIsAnotherWelcomeText();
            //控制是否产生欢迎语
            if (!isAnotherWelcomeText) {
                CBLoginCommand command = new CBLoginCommand(loginCommand);
                ResponseData responseData = new ResponseData(new JSONObject(replyMsg));
                command.handleResponse(responseData);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 机器人回复 CBPlayerSendMsg 类型处理
     * @param replyMsg
     * @param question
     */
    public void getBotReplyCBPlayerSendMsg(String replyMsg, String question) {
        try {
            ResponseData resData = new ResponseData(new JSONObject(replyMsg));
            List<ResponseData> msgArr = resData.getJsonArray("msgs");

            // Cleared once per reply and again for each accepted message, so tags from earlier
            // messages of the same reply do not stay in the list.
            tagList.clear();
            if (msgArr != null && msgArr.size() > 0) {
                for (int i = 0; i < msgArr.size(); i++) {
                    ResponseData msgData = msgArr.get(i);
                    // Messages that are null, have no "msg" key or have empty text are skipped and
                    // produce no list refresh.
                    if (msgData != null && msgData.containsKey("msg") && !msgData.getUtfString("msg").equals("")) {
                        // Fields and tags are reset for each message, so a message without "url",
                        // "url2" or "alicekm" does not keep the previous message's values.
                        initSetData();
                        tagList.clear();
                        originalData = msgData.getOriginalData();
                        // Runs before the other parsers so commentStatus and the alicekm id are
                        // set for this message; each parser only overwrites its own fields.
                        parseResponseAliceKM(msgData);
                        parseResponseUrlAndContent(msgData);
                        parseResponseUrl2(msgData);
                        parseResponseAction(msgData, i);
                        parseResponseTags(msgData);

                        // Called once per accepted message, so a reply with three valid messages
                        // refreshes the list three times.
                        refreshMsgList(question);

                    }
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void parseResponseAliceKM(ResponseData msgData) {
        /************ alicekm ***********/
        if (msgData.containsKey("alicekm")) {
            ResponseData commentData = msgData.getJsonObject("alicekm");
            // Without a "type" key the alicekm block is ignored and the defaults from initSetData
            // remain.
            if (commentData != null && commentData.containsKey("type")) {
                alicekmType = commentData.getUtfString("type");
                alicekmId = commentData.getUtfString("id");

                if (commentData.getUtfString("type").equals("faq")) {
                    commentStatus = "1";
                } else {
                    commentStatus = "0";
                }
            }
        }
    }

    private void parseResponseUrlAndContent(ResponseData msgData) {
        // Text and timestamp are always taken from the message, while the url fields change only
        // when a "url" object is present.
        content = msgData.getUtfString("msg");

        timeMillis = msgData.getUtfString("timeMillis");

        ResponseData urlData = msgData.getJsonObject("url");
        if (null != urlData) {
            urlTitle = urlData.getUtfString("title");

            urlContent = urlData.getUtfString("content");
        }
    }


    private void parseResponseUrl2(ResponseData msgData) {
        ResponseData url2Data = msgData.getJsonObject("url2");
        if (null != url2Data) {
            url2Title = url2Data.getUtfString("title");

            url2Content = url2Data.getUtfString("content");

            url2Type = url2Data.getUtfString("type");

            url2Id = url2Data.getUtfString("id");
        }
    }


    private void parseResponseTags(ResponseData msgData) {
        List<ResponseData> tagsArr = msgData.getJsonArray("tags");//存储所有tag名
        if (null != tagsArr) {
            for (int j = 0; j < tagsArr.size(); j++) {
                ResponseData tagData = tagsArr.get(j);
                if (null != tagData) {
                    ChatMsg chatMsg = new ChatMsg();
                    chatMsg.setTagName(tagData.getUtfString("name"));
                    chatMsg.setTagId(tagData.getInt("id"));
                    tagList.add(chatMsg);
                }
            }
        }
    }


    private void parseResponseAction(ResponseData msgData, int i) {
        StringBuilder actionStrBuilder = new StringBuilder();
        StringBuilder replyStrBuilder = new StringBuilder();
        List<ResponseData> actionArr = msgData.getJsonArray("actions");
        // With no "actions" array both strings stay empty.
        if (null != actionArr) {
            for (int j = 0; j < actionArr.size(); j++) {
                ResponseData actionData = actionArr.get(j);
                if (null != actionData) {
                    actionStrBuilder.append(actionData.getUtfString("action"));
                    // The separator is added after every entry except the one at the last index,
                    // e.g. actions [{a,x},{b,y}] give actionStr "a|b" and replyStr "x|y".
                    if (j != actionArr.size() - 1) {
                        actionStrBuilder.append("|");
                    }

                    replyStrBuilder.append(actionData.getUtfString("reply"));
                    if (j != actionArr.size() - 1) {
                        replyStrBuilder.append("|");
                    }
                }
            }
        }
        // Always overwritten, so a message without actions clears the previous message's action
        // strings.
        actionStr = actionStrBuilder.toString();
        replyStr = replyStrBuilder.toString();
    }

    private void refreshMsgList(String question) {
        // A background thread is started with the raw message JSON only when it is non-empty, and
        // it runs beside the UI refresh below.
        if (!CommonUtils.isEmpty(originalData)) {
            new Thread(new SendChatbotMsgTask(originalData)).start();
        }
        Map<String, String> contentMap = new HashMap<String, String>();
        contentMap.put("timeStamp", timeMillis);
        contentMap.put("msg", content);
        contentMap.put("commentStatus", commentStatus);
        contentMap.put("urlTitle", urlTitle);
        contentMap.put("urlContent", urlContent);
        contentMap.put("url2Title", url2Title);
        contentMap.put("url2Content", url2Content);
        contentMap.put("url2Type", url2Type);
        contentMap.put("url2Id", url2Id);
        contentMap.put("actionStr", actionStr);
        contentMap.put("replyStr", replyStr);
        contentMap.put("question", question);
        contentMap.put("alicekmType", alicekmType);
        contentMap.put("alicekmId", alicekmId);
        contentMap.put("originalData", originalData);

        // Only the last tag goes into the map as tagName and tagId, e.g. tags with ids 3 and 7
        // give tagId "7"; the full list is still passed separately.
        if (tagList != null && tagList.size() > 0) {
            ChatMsg chatMsg = tagList.get(tagList.size() - 1);//最后一次传对应的tag给底层
            contentMap.put("tagName", chatMsg.getTagName());
            contentMap.put("tagId", String.valueOf(chatMsg.getTagId()));
        }
        ChatMainActivity activity = ChatServiceActivity.getChatActivity();
        ChatMainFragment fragment = ChatServiceActivity.getChatFragment();

        // Either receiver may be absent; each one that is registered receives the same map and
        // list.
        if (activity != null) {
            activity.refreshMsgListFromServr(contentMap, tagList);
        }

        if (fragment != null) {
            fragment.refreshMsgListFromServr(contentMap, tagList);
        }
    }
}
