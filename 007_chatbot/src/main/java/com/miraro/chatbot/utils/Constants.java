/*
 * Holds the chat SDK's shared constants: version strings, accepted media extensions, message type
 * and status codes, request codes, timer durations, flag bits and display modes.
 */
package com.miraro.chatbot.utils;

import com.miraro.chatbot.BuildConfig;

public class Constants {

    public static String SDK_VERSION = BuildConfig.VERSION_NAME;
    public static String SDK_VERSION_DETAIL = SDK_VERSION+".0";

    public static final String[] IMAGE_EXTENSION = new String[]{"png", "jpg", "jpeg", "gif"};

    public static final String[] VIDEO_EXTENSION = new String[]{"mp4","3gp"};

    public static final int SDK_PLATFORM = 2;

    public static final int SDK_STATISTICS_FAQ_USE_TYPE = 1;
    public static final int SDK_STATISTICS_OP_USE_TYPE = 2;

    public static final String SDK_STATISTICS_EXACT_MATCH_TYPE = "0";
    public static final String SDK_STATISTICS_SIMILAR_MATCH_TYPE = "1";

    /**
     * Message type codes are Strings, not ints, so compare them with equals rather than ==.
     */
    public static final String TypeText = "0";
    public static final String TypeImage = "1";
    public static final String TypeVedio = "2";
    public static final String TypeUnknwon = "9";

    public static final int MSG_STATUS_LOADING = 1;
    public static final int MSG_STATUS_GANTANHAO = 2;
    public static final int MSG_STATUS_SUCCESS = 3;
    public static final int MSG_STATUS_SENDING = 4;


    /**
     * These request codes are distinct (1 to 4), so one result handler can tell the requests
     * apart.
     */
    public static final int OPEN_ALBUM = 1;
    public static final int VOICE_RECOGNITION_REQUEST_CODE = 2;
    public static final int WRITE_EXTERNAL_STORAGE = 3;
    public static final int FILE_CHOSE_RESULT_CODE = 4;

    public static final int TIMER_TIME_LOADING = 2000;
    public static final int TIMER_TIME_GANTANHAO = 120000;
    
    /**
     * Each flag is a separate bit, so both can be OR-ed into one mask (0x01 | 0x02 = 0x03) and
     * tested with &.
     */
    public static final int SDK_FAQ_CONVERSAION_RED_DOT = 0x01;
    public static final int SDK_FAQ_EVALUATE = 0x02;

    //bot,conversation,show elva,1-bot,2-conversation,3-op
    public static final int SHOW_ELVA_TYPE_BOT = 1;
    public static final int SHOW_ELVA_TYPE_CONVERSATION = 2;
    public static final int SHOW_ELVA_TYPE_OP = 3;

    /**
     * FAQ LIST SHOW TYPE
     */
    public static final int SHOW_FAQ_LIST = 1;
    public static final int SHOW_FAQ_SECTION = 2;
    public static final int SHOW_FAQ_SINGLE = 3;

}
