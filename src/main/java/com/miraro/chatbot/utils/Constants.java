/*
 * Collects SDK-wide constants: version strings, accepted media extensions, statistics and match
 * type codes, and message type and status codes. It also holds request codes, timer values and
 * display-mode selectors, plus an alias for the fallback init URL kept in ConstantsUrlUtil.
 */
package com.miraro.chatbot.utils;

public class Constants {
    public static String SDK_VERSION = "1.7.4";
    public static String SDK_VERSION_DETAIL = SDK_VERSION + ".5";

    /**
     * Entries are lower case and have no leading dot.
     */
    public static final String[] IMAGE_EXTENSION = {"png", "jpg", "jpeg", "gif"};
    public static final String[] VIDEO_EXTENSION = {"mp4", "3gp"};
    public static final int SDK_PLATFORM = 2;

    /**
     * Statistics use types are ints, while the match types just below are strings.
     */
    public static final int SDK_STATISTICS_FAQ_USE_TYPE = 1;
    public static final int SDK_STATISTICS_OP_USE_TYPE = 2;

    public static final String SDK_STATISTICS_EXACT_MATCH_TYPE = "0";
    public static final String SDK_STATISTICS_SIMILAR_MATCH_TYPE = "1";

    /**
     * Message types are string codes, not ints; "9" marks an unrecognised type.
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
     * These four codes have distinct values, so results for album, voice, storage and file choice
     * can be told apart.
     */
    public static final int OPEN_ALBUM = 1;
    public static final int VOICE_RECOGNITION_REQUEST_CODE = 2;
    public static final int WRITE_EXTERNAL_STORAGE = 3;
    public static final int FILE_CHOSE_RESULT_CODE = 4;

    public static final int TIMER_TIME_LOADING = 2000;
    public static final int TIMER_TIME_GANTANHAO = 120000;

    public static final int SDK_FAQ_CONVERSAION_RED_DOT = 1;
    public static final int SDK_FAQ_EVALUATE = 2;

    /**
     * The display-mode and FAQ-view selectors each start at 1.
     */
    public static final int SHOW_ELVA_TYPE_BOT = 1;
    public static final int SHOW_ELVA_TYPE_CONVERSATION = 2;
    public static final int SHOW_ELVA_TYPE_OP= 3;

    public static final int SHOW_FAQ_LIST = 1;
    public static final int SHOW_FAQ_SECTION = 2;
    public static final int SHOW_FAQ_SINGLE = 3;

    /**
     * Fallback init endpoint, kept in ConstantsUrlUtil with the other server addresses.
     */
    public static final String SDK_INIT_URL_FALLBACK = ConstantsUrlUtil.SDK_INIT_URL_FALLBACK;

}
