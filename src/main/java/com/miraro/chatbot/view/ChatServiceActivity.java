/*
 * Holds static references to the SDK's current screens so other classes, such as the chat click
 * handler, can reach them without passing them around. Each reference stays set until its setter
 * is called again.
 */
package com.miraro.chatbot.view;

import android.app.Activity;

import com.miraro.chatbot.ChatMainActivity;
import com.miraro.chatbot.FAQActivity;
import com.miraro.chatbot.WebViewActivity;
import com.miraro.chatbot.op.ChatMainFragment;

public class ChatServiceActivity {

    private static Activity activity;
    private static FAQActivity faqActivity;
    private static WebViewActivity webViewActivity;
    private static ChatMainActivity chatActivity;
    private static ChatMainFragment chatFragment;

    public static Activity getActivity() {
        return activity;
    }

    public static void setActivity(Activity activity) {
        ChatServiceActivity.activity = activity;
    }

    public static FAQActivity getFaqActivity() {
        return faqActivity;
    }

    public static void setFaqActivity(FAQActivity faqActivity) {
        ChatServiceActivity.faqActivity = faqActivity;
    }

    public static WebViewActivity getWebViewActivity() {
        return webViewActivity;
    }

    public static void setWebViewActivity(WebViewActivity webViewActivity) {
        ChatServiceActivity.webViewActivity = webViewActivity;
    }

    public static ChatMainActivity getChatActivity() {
        return chatActivity;
    }

    /**
     * Setting the chat activity clears the fragment, and setChatFragment clears the activity, so
     * at most one chat host is registered at a time.
     */
    public static void setChatActivity(ChatMainActivity chatActivity) {
        ChatServiceActivity.chatActivity = chatActivity;
        ChatServiceActivity.chatFragment = null;
    }

    public static ChatMainFragment getChatFragment() {
        return chatFragment;
    }

    public static void setChatFragment(ChatMainFragment chatFragment) {
        ChatServiceActivity.chatFragment = chatFragment;
        ChatServiceActivity.chatActivity = null;
    }

    /**
     * Falls back in order: the generic activity, then the chat activity, then the FAQ activity.
     * The web view activity and the chat fragment are never returned, and null comes back when
     * none of the three is set.
     */
    public static Activity getCurrentActivity() {
        Activity ac = activity;
        if (ac == null) {
            ac = chatActivity;
        }
        if (ac == null) {
            ac = faqActivity;
        }
        return ac;
    }
}
