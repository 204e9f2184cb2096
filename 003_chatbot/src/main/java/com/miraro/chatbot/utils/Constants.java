/*
 * Static values shared across the chat SDK: file-extension lists, message type codes and send
 * statuses, request codes, timer lengths and display-mode selectors. Every member except the two
 * version strings is final.
 */
package com.miraro.chatbot.utils;

/**
 *
 * @ClassName: Constants
 * @Description: Constants base data
 *
 */
public class Constants {

    public static String SDK_VERSION = "1.7.4";
    public static String SDK_VERSION_DETAIL = "1.7.4.3";

    public final static String[] IMAGE_EXTENSION = {"png","jpg","jpeg","gif"};
    public final static String[] VIDEO_EXTENSION = {"mp4","3gp"};
    public final static int SDK_PLATFORM = 2;
    public final static int SDK_STATISTICS_FAQ_USE_TYPE = 1;
    public final static int SDK_STATISTICS_OP_USE_TYPE = 2;
    public final static String SDK_STATISTICS_EXACT_MATCH_TYPE = "0";
    public final static String SDK_STATISTICS_SIMILAR_MATCH_TYPE = "1";
    //<=/></ conversation start
    public final static String TypeText = "0";
    public final static String TypeImage = "1";
    public final static String TypeVedio = "2";
    public final static String TypeUnknwon = "9";
    /**
     * RightView shows a progress bar for status 1 and a tappable resend icon for status 2. It
     * hides both for any other value, including 3 and 4.
     */
    public final static int MSG_STATUS_LOADING = 1; //sending
    public final static int MSG_STATUS_GANTANHAO = 2; //send wrong
    public final static int MSG_STATUS_SUCCESS = 3; //success
    public final static int MSG_STATUS_SENDING = 4;
    //<=/></ conversation end
    public final static int OPEN_ALBUM = 1;
    public final static int VOICE_RECOGNITION_REQUEST_CODE = 2;
    public final static int WRITE_EXTERNAL_STORAGE = 3;
    public final static int FILE_CHOSE_RESULT_CODE = 4;
    public final static int TIMER_TIME_LOADING = 2000;
    /**
     * Evaluates to 120000, in the same unit as TIMER_TIME_LOADING.
     */
    public final static int TIMER_TIME_GANTANHAO = 1000*60*2;
    public final static int SDK_FAQ_CONVERSAION_RED_DOT = 1;
    public final static int SDK_FAQ_EVALUATE = 2;
    public final static int SHOW_ELVA_TYPE_BOT = 1;
    public final static int SHOW_ELVA_TYPE_CONVERSATION = 2;
    public final static int SHOW_ELVA_TYPE_OP = 3;
    public final static int SHOW_FAQ_LIST = 1;
    public final static int SHOW_FAQ_SECTION = 2;
    public final static int SHOW_FAQ_SINGLE = 3;

}
