/*
 * Keeps one private SharedPreferences file behind static save and get helpers for strings, longs,
 * ints, booleans and string sets, with public key constants so callers share the same names. init
 * must run first with a non-null Activity. Until then every save is dropped without notice and
 * every get returns its fallback. The first handle obtained is kept for the life of the process.
 * Writes use apply, so later reads see them in memory while the disk write happens in the
 * background.
 */
package com.miraro.chatbot.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

public class ABSharePreferenceUtil {
    /**
     * Set only by init and never reset. While it is null, each helper below takes its fallback
     * branch.
     */
    private static SharedPreferences sharedpreferences;
    private static final String FILE_NAME = "com_ab_shared_preferences";

    //String
    public static final String AB_INIT_DAU_TIME = "initDauTime";
    public static final String AB_INIT_PROXY_DAU_TIME = "initProxyDauTime";
    public static final String AB_SQLITE_FAQOP_LANGUAGE = "sqliteFaqOPLanguage";
    public static final String AB_SQLITE_FAQ_LANGUAGE = "sqliteFaqLanguage";
    public static final String AB_SQLITE_UNREADCOUNT = "unreadCount";
    public static final String AB_GM_CHAT_TIME_STAMP = "gm_chat_time_stamp";
    public static final String AB_FAQDBKEYFORM = "faqDbKeyForm";
    public static final String AB_FAQYYDBKEY = "faqYYDbKey";
    public static final String AB_APPID = "appId";
    public static final String AB_FAQDBKEY = "faqDbKey";
    public static final String AB_SUUID = "suuid";
    public static final String AB_LOCALLANGUAGE = "localLanguage";
    public static final String AB_USERLANGUAGE = "userLanguage";
    public static final String AB_IS_FIRST_INIT = "isFirstinit";
    public static final String AB_DRAFT_TXT = "draftTxt";
    public static final String AB_SET_INIT_REQ_URL = "set_init_req_url";
    public static final String AB_SET_CHAT_DOMAIN = "set_chat_domain";

    public static final String AB_MQTT_PUSH_TOKEN = "set_mqtt_push_token";
    public static final String AB_MQTT_PUSH_PLATFORM = "set_mqtt_push_platform";

    public static final String AB_CRM_PUSH_TOKEN = "set_crm_push_token";
    public static final String AB_CRM_PUSH_PLATFORM = "set_crm_push_platform";
    public static final String AB_CRM_PUSH_UID = "set_crm_push_uid";

    public static final String AB_DOWN_VIDEO_NAMES = "down_video_names";

    public static void init(Activity context) {
        // Because of the null check, a second init, even with a different Activity, keeps the
        // first handle.
        if (context != null && sharedpreferences == null) {
            sharedpreferences = context.getSharedPreferences(FILE_NAME,
                    Context.MODE_PRIVATE);
        }
    }

    public static void saveSPString(String key, String msg) {
        if (sharedpreferences != null) {
            SharedPreferences.Editor editor = sharedpreferences.edit();
            editor.putString(key, msg);
            editor.apply();
        }
    }

    public static String getSPString(String key) {
        if (sharedpreferences != null) {
            return sharedpreferences.getString(key, "");
        }
        return "";
    }

    /**
     * A missing key gives "0" only after init. Before init this returns "", so callers cannot rely
     * on "0" as the default.
     */
    public static String getSPStringZero(String key) {
        if (sharedpreferences != null) {
            return sharedpreferences.getString(key, "0");
        }
        return "";
    }

    public static void saveLong(String key, Long milliseconds) {
        if (sharedpreferences != null) {
            SharedPreferences.Editor editor = sharedpreferences.edit();
            editor.putLong(key, milliseconds);
            editor.apply();
        }
    }

    /**
     * Both a missing key and an uninitialized store return 0, so callers cannot tell the two
     * apart.
     */
    public static long getSPLong(String key) {
        if (sharedpreferences != null) {
            return sharedpreferences.getLong(key, 0);
        }
        return 0;
    }

    public static void saveInt(String key, int value) {
        if (sharedpreferences != null) {
            SharedPreferences.Editor editor = sharedpreferences.edit();
            editor.putInt(key, value);
            editor.apply();
        }
    }

    /**
     * As with the long getter, 0 stands for both "never stored" and "not initialized".
     */
    public static int getSPInt(String key){
        if(sharedpreferences != null){
            return sharedpreferences.getInt(key,0);
        }
        return 0;
    }

    /**
     * The argument order is value then key, the reverse of the other save helpers.
     */
    public static void saveSetListString(String msg,String key){
        if(sharedpreferences != null){
            // Android does not allow the set returned by getStringSet to be modified, so the
            // stored values are copied and a fresh set is written back. For example, stored {"a"}
            // plus "b" becomes {"a","b"}, while adding "a" again leaves the set unchanged.
            Set<String> icons = new HashSet<>(sharedpreferences.getStringSet(key, new HashSet<String>()));
            icons.add(msg);
            SharedPreferences.Editor editor=sharedpreferences.edit();
            editor.putStringSet(key,icons);
            editor.apply();
        }
    }

    public static Set<String> getSetListString(String key){
        Set<String> set = new HashSet<>();
        if (sharedpreferences != null){
            // A copy is returned, so changes the caller makes never reach the stored set. The
            // result is empty both when the key is missing and before init.
            set = new HashSet<>(sharedpreferences.getStringSet(key,new HashSet<String>()));
        }
        return set;
    }

    public static void saveBoolean(String key, boolean set) {
        if (sharedpreferences != null) {
            SharedPreferences.Editor editor = sharedpreferences.edit();
            editor.putBoolean(key, set);
            editor.apply();
        }
    }

    /**
     * Returns false both for a missing key and when the store is uninitialized.
     */
    public static boolean getBoolean(String key) {
        if (sharedpreferences != null) {
            return sharedpreferences.getBoolean(key, false);
        }
        return false;
    }
}
