/*
 * Holds the fixed server addresses the SDK uses: an MQTT host, a proxy host and a port, plus
 * HTTP(S) endpoints for FAQ, form, upload, log point, init, token, show page and forum pages. Many
 * endpoints appear twice with the same path, once on the proxy host and once on the default host.
 * Init, initset and token also come in an HTTPS form and a plain HTTP form.
 */
package com.miraro.chatbot.utils;

public class ConstantsUrlUtil {
    /**
     * This holds a host name rather than a numeric address, despite the field name. 1883 is the
     * standard unencrypted MQTT port.
     */
    public static final String MQTT_SERVER_IP = "wss142.supportdesk.example" ;
    public static final String MQTT_PROXY_SERVER = "app1.im.partner.example";
    public static final int MQTT_SERVER_PORT = 1883 ;

    /**
     * These proxy-host endpoints share their paths with the default-host ones below, such as faqs,
     * faqs1, faqs2, point, show.aspx and forum.
     */
    public static final String SDK_PROXY_FAQ = "https://proxy.supportdesk.example/elva/api/faqs";
    public static final String SDK_PROXY_OP = "https://proxy.supportdesk.example/elva/api/faqs1";
    public static final String SDK_PROXY_FORM = "https://proxy.supportdesk.example/elva/api/faqs2";
    public static final String SDK_PROXY_UPLOAD_IMG_URL = "https://proxy.supportdesk.example/FileService/api/upload";
    public static final String SDK_PROXY_SHOW_URL = "https://proxy.supportdesk.example/elva/mFAQ/show.aspx";
    public static final String SDK_PROXY_LOG_URL = "https://proxy.supportdesk.example/elva/api/point";
    public static final String SDK_PROXY_FORUM_URL = "https://proxy.supportdesk.example/forum";
    public static final String SDK_PROXY_FORUM_BEST_URL = "https://proxy.supportdesk.example/forum/home/index/bestlist";

    /**
     * These are bare domains with no scheme or path, so callers must add both. Both currently name
     * the same proxy host.
     */
    public static final String SDK_PROXY_API_DOMAIN = "proxy.supportdesk.example";
    public static final String SDK_PROXY_VIP_CHAT_DOMAIN= "proxy.supportdesk.example";

    public final static String SDK_VIP_CHAT_DOMAIN_DEFAULT = "supportdesk.example";

    public final static String SDK_FAQ_API_DEFAULT = "https://supportdesk.example/elva/api/faqs";
    public final static String SDK_OP_API_DEFAULT = "https://supportdesk.example/elva/api/faqs1";
    public final static String SDK_FORM_API_DEFAULT = "https://supportdesk.example/elva/api/faqs2";
    public final static String SDK_LOG_POINT_DEFAULT = "https://supportdesk.example/elva/api/point";

    /**
     * Three variants: the initget path over HTTPS, and the initset path over HTTPS and over plain
     * HTTP.
     */
    public final static String SDK_INIT_URL_FORMAL_NEW = "https://supportdesk.example/elva/api/initget";
    public final static String SDK_INIT_URL_FORMAL_NEW_DOT = "https://supportdesk.example/elva/api/initset";
    public final static String SDK_INIT_URL_FORMAL_NEW_DOT_HTTP = "http://supportdesk.example/elva/api/initset";

    public final static String SDK_INIT_URL_FORMAL = "https://supportdesk.example/elva/api/init";
    /**
     * This differs from SDK_INIT_URL_FORMAL only in using http instead of https.
     */
    public final static String SDK_INIT_URL_FALLBACK = "http://supportdesk.example/elva/api/init";

    /**
     * This token pair follows the same scheme-only difference as the init pair above.
     */
    public final static String SDK_TOKEN_URL_FORMAL = "https://supportdesk.example/elva/api/crmtoken";
    public final static String SDK_TOKEN_URL_FALLBACK = "http://supportdesk.example/elva/api/crmtoken";

    public final static String SHOW_URL = "https://supportdesk.example/elva/mFAQ/show.aspx";
    public final static String SDK_CDN_URL = "https://cdn.supportdesk.example/Elva";

    public final static String SDK_QA_URL_FORUM = "https://supportdesk.example/forum";
    public final static String SDK_QA_URL_FORUM_BESTLIST = "https://supportdesk.example/forum/home/index/bestlist";

    /**
     * This uses the proxy host with the same /elva/api/init path as SDK_INIT_URL_FORMAL.
     */
    public static final String SDK_INIT_URL_FORMAL_IRAN = "https://proxy.supportdesk.example/elva/api/init";


    //Proxy
    public final static String SDK_PROXY_DAU_HTTPS = "https://proxy.supportdesk.example/elva/api/initset";
    /**
     * These are the proxy-host counterparts of the initset HTTPS and HTTP pair defined above.
     */
    public final static String SDK_PROXY_DAU_HTTP = "http://proxy.supportdesk.example/elva/api/initset";

}
