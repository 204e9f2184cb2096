/*
 * Shared SDK constants: version strings, accepted image and video file extensions, platform and
 * statistics type codes, message media type codes, message status codes, activity request codes
 * and two timer delays in milliseconds.
 */
package com.miraro.chatbot.utils;

public class Constants {

    /**GarriMex Android Sdk_Version**/
    public static String SDK_VERSION = "1.7.2";
    public static String SDK_VERSION_DETAIL = "1.7.2.1";

    /**
     * 可以使用的文件
     */
    public static final String[] IMAGE_EXTENSION = new String[]{"png", "jpg", "jpeg", "gif"};

    public static final String[] VIDEO_EXTENSION = new String[]{"mp4", "3gp"};

    /**GarriMex Android Sdk_Platfrom**/
    public static final int SDK_PLATFORM = 2;

    /**GarriMex Android Sdk FAQ使用类型**/
    public static final int SDK_STATISTICS_FAQ_USE_TYPE = 1;
    /**GarriMex Android Sdk OP使用类型**/
    public static final int SDK_STATISTICS_OP_USE_TYPE = 2;

    /**消息媒体类型**/
    public static final String TypeText = "0";
    /**
     * Media type codes are strings, so callers compare them with equals against values carried in
     * message maps, such as the "imgFlag" entry.
     */
    public static final String TypeImage = "1";
    public static final String TypeVedio = "2";
    public static final String TypeUnknwon = "9";

    /**消息状态**/
    public static final int MSG_STATUS_LOADING = 1;
    /**
     * When failed messages are collected for resend, statuses 1, 2 and 4 are kept and only
     * MSG_STATUS_SUCCESS (3) is left out.
     */
    public static final int MSG_STATUS_GANTANHAO = 2;
    public static final int MSG_STATUS_SUCCESS = 3;
    public static final int MSG_STATUS_SENDING = 4;

    /**GarriMex Activity通信**/
    public static final int OPEN_ALBUM = 1;
    public static final int VOICE_RECOGNITION_REQUEST_CODE = 2;
    public static final int WRITE_EXTERNAL_STORAGE = 3;
    public static final int FILE_CHOSE_RESULT_CODE = 4;

    /**Timer**/
    public static final int TIMER_TIME_LOADING = 2 * 1000;
    /**
     * Both delays are scheduled together when an outgoing message is shown while the network is
     * up: the loading task after 2000 ms and the second task after 120000 ms.
     */
    public static final int TIMER_TIME_GANTANHAO = 120 * 1000;
}
