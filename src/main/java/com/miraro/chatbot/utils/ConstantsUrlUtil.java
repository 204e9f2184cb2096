/*
 * Holds the fixed MQTT and HTTP endpoints the SDK talks to. There are two parallel groups, a
 * default host group and a proxy host group, and some init and token endpoints also have a
 * plain-HTTP fallback next to the HTTPS one. getInitReqUrl lets a URL saved in preferences
 * override whichever init URL the caller passes as the default.
 */
package com.miraro.chatbot.utils;

public class ConstantsUrlUtil {

    /**
     * Host, proxy host and port for the MQTT connection. The port is the non-TLS value, as the
     * comment on it notes.
     */
    public static final String MQTT_SERVER_IP = "wss142.garrimex.net";
    // 网络请求网络代理
    public static final String MQTT_PROXY_SERVER = "mqtt-proxy.example";
    // 端口一般是1883，安全连接一般是8883
    public static final int MQTT_SERVER_PORT = 1883;

    /*************************海外正式服++*************************/

    /**
     * SDK API 域名
     */
    public static final String SDK_VIP_CHAT_DOMAIN_DEFAULT = "garrimex.net";
    /**
     * 云客服初始化
     **/
    public static final String SDK_FAQ_API_DEFAULT = "https://garrimex.net/elva/api/faqs";
    /**
     * These API endpoints share one base path and differ only in the last segment.
     */
    public static final String SDK_OP_API_DEFAULT = "https://garrimex.net/elva/api/faqs1";
    public static final String SDK_FORM_API_DEFAULT = "https://garrimex.net/elva/api/faqs2";
    public static final String SDK_LOG_POINT_DEFAULT = "https://garrimex.net/elva/api/point";
    /**
     * 服务域名下发
     **/
    public static final String SDK_INIT_URL_FORMAL_NEW = "https://garrimex.net/elva/api/initget";
    public static final String SDK_INIT_URL_FORMAL_NEW_DOT = "https://garrimex.net/elva/api/initset";
    /**
     * Same endpoint as the HTTPS line above over plain HTTP, kept as a separate constant so a
     * caller can choose either scheme.
     */
    public static final String SDK_INIT_URL_FORMAL_NEW_DOT_HTTP = "http://garrimex.net/elva/api/initset";
    /**
     * 云客服初始化
     **/
    public static final String SDK_INIT_URL_FORMAL = "https://garrimex.net/elva/api/init";
    /**
     * Init and CRM token each come as an HTTPS constant plus a plain-HTTP constant with the same
     * path.
     */
    public static final String SDK_INIT_URL_FALLBACK = "http://garrimex.net/elva/api/init";
    /**
     * CRM 相关
     */
    public static final String SDK_TOKEN_URL_FORMAL = "https://garrimex.net/elva/api/crmtoken";
    public static final String SDK_TOKEN_URL_FALLBACK = "http://garrimex.net/elva/api/crmtoken";

    /*************************海外正式服--*************************/

    public static final String SHOW_URL = "https://garrimex.net/elva/mFAQ/show.aspx";

    // CDN 配置 默认开启
    public static final String SDK_CDN_URL = "https://cdn.garrimex.net/Elva";

    // QA 提问
    public static final String SDK_QA_URL_FORUM = "https://garrimex.net/forum";
    // 精彩问题
    public static final String SDK_QA_URL_FORUM_BESTLIST = "https://garrimex.net/forum/home/index/bestlist";

    /*************************伊朗代理服++*************************/
    public static final String SDK_INIT_URL_FORMAL_IRAN = "https://proxy.garrimex.net/elva/api/init";

    // 伊朗代理集群初始化域名
    public static final String SDK_PROXY_DAU_HTTPS = "https://proxy.garrimex.net/elva/api/initset";
    /**
     * HTTPS and HTTP variants of the proxy group's initset endpoint, mirroring the default group's
     * pair.
     */
    public static final String SDK_PROXY_DAU_HTTP = "http://proxy.garrimex.net/elva/api/initset";

    /**
     * The proxy group repeats the default endpoints path for path, with only the host swapped to
     * proxy.garrimex.net.
     */
    public static final String SDK_PROXY_FAQ = "https://proxy.garrimex.net/elva/api/faqs";
    public static final String SDK_PROXY_OP = "https://proxy.garrimex.net/elva/api/faqs1";
    public static final String SDK_PROXY_FORM = "https://proxy.garrimex.net/elva/api/faqs2";

    /**
     * The upload endpoint appears only in the proxy group. The default group here has no upload
     * URL constant.
     */
    public static final String SDK_PROXY_UPLOAD_IMG_URL = "https://proxy.garrimex.net/FileService/api/upload";
    public static final String SDK_PROXY_SHOW_URL = "https://proxy.garrimex.net/elva/mFAQ/show.aspx";
    public static final String SDK_PROXY_LOG_URL = "https://proxy.garrimex.net/elva/api/point";
    public static final String SDK_PROXY_FORUM_URL = "https://proxy.garrimex.net/forum";
    public static final String SDK_PROXY_FORUM_BEST_URL = "https://proxy.garrimex.net/forum/home/index/bestlist";

    /**
     * The API domain and the VIP chat domain are the same host. The default group also keeps its
     * chat domain as a bare host with no scheme.
     */
    public static final String SDK_PROXY_API_DOMAIN = "proxy.garrimex.net";
    public static final String SDK_PROXY_VIP_CHAT_DOMAIN = "proxy.garrimex.net";
    /*************************伊朗代理服--*************************/

    /**
     * The init URL saved under set_init_req_url (the SDK's init URL setting), else defaultUrl.
     */
    public static String getInitReqUrl(String defaultUrl) {
        // getSPString returns "" when the key was never saved or preferences were not initialized.
        // The empty check then turns that into defaultUrl, so a caller always receives either the
        // saved override or its own default.
        String url = ABSharePreferenceUtil.getSPString(ABSharePreferenceUtil.AB_SET_INIT_REQ_URL);
        return CommonUtils.isEmpty(url) ? defaultUrl : url;
    }
}
