/*
 * Wraps one app-private SharedPreferences file behind static typed getters and setters, keyed by
 * the string constants declared here. init must run first with a non-null Activity. Until then
 * every save is silently dropped and every getter returns its default, so early callers see empty
 * strings, zeros and false rather than an exception. Writes go through apply, so they return
 * before the data reaches disk.
 */
package com.miraro.chatbot.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

/**
 * @ClassName: ABSharePreferenceUtil
 * @Description: 存储有关工具类
 */
public class ABSharePreferenceUtil {

    /**
     * Set once by init and shared by every method. Each method checks it for null instead of
     * throwing.
     */
    private static SharedPreferences sharedpreferences;
    private static final String FILE_NAME = "com_ab_shared_preferences";
    

    /**
     * 文件里面的键值(String) 
     */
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
    public static final String AB_IS_FIRST_INIT = "isFirstInit";
    public static final String AB_DRAFT_TXT = "draftTxt";
    
    /**
     * Read by ConstantsUrlUtil.getInitReqUrl, where a non-empty value here overrides the built-in
     * init URL.
     */
    public static final String AB_SET_INIT_REQ_URL = "set_init_req_url";
    public static final String AB_SET_CHAT_DOMAIN = "set_chat_domain";
    
    public static final String AB_MQTT_PUSH_TOKEN = "set_mqtt_push_token";
    public static final String AB_MQTT_PUSH_PLATFORM = "set_mqtt_push_platform";
    
    public static final String AB_CRM_PUSH_TOKEN = "set_crm_push_token";
    public static final String AB_CRM_PUSH_PLATFORM = "set_crm_push_platform";
    public static final String AB_CRM_PUSH_UID = "set_crm_push_uid";
    
    
    /**
     * Only the first call with a non-null Activity opens the file. Later calls keep the existing
     * instance, so a different Activity never rebinds it.
     */
    public static void init(Activity context){
    	if(context != null){
    		if(sharedpreferences == null){
        		sharedpreferences = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        	}
    	}  	
    }
    
    

	/**
     * 保存 
     * @param key
     * @param value
     */
    public static void saveSPString(String key, String value){
    	// apply queues the write in the background, so a read right after it already sees the new
    	// value in memory, but the disk write may not have finished.
    	if(sharedpreferences != null){
    		SharedPreferences.Editor editor = sharedpreferences.edit();
            editor.putString(key, value);
            editor.apply();
    	}
    }
    
    /**
     * 获取
     * @param key
     * @return
     */
    public static String getSPString(String key){
    	String flag = "";
    	if(sharedpreferences != null){
    		flag = sharedpreferences.getString(key, "");
    	}
    	return flag;
    }
    
    /**
     * Returns "0" for a missing key once initialized, but "" if init has not run, so callers
     * cannot treat the result as always numeric.
     */
    public static String getSPStringZero(String key){
    	String flag = "";
    	if(sharedpreferences != null){
    		flag = sharedpreferences.getString(key, "0");
    	}
    	return flag;
    }
    
    /**
     * 保存 
     * @param key
     * @param value
     */
    public static void saveLong(String key, Long value){
    	// The boxed Long is unboxed by putLong, so a null value throws NullPointerException when
    	// preferences are initialized.
    	if(sharedpreferences != null){
    		SharedPreferences.Editor editor = sharedpreferences.edit();
            editor.putLong(key, value);
            editor.apply();
    	}
    }

    
    /**
     * 获取
     * @param key
     * @return
     */
    public static long getSPLong(String key){
    	long flag = 0;
    	if(sharedpreferences != null){
    		flag = sharedpreferences.getLong(key, 0);
    	}
    	return flag;
    }
    
    
    
    /**
     * 保存 
     * @param key
     * @param value
     */
    public static void saveInt(String key, int value){
    	if(sharedpreferences != null){
    		SharedPreferences.Editor editor = sharedpreferences.edit();
            editor.putInt(key, value);
            editor.apply();
    	}
    }
    
    
    
    /**
     * 获取
     * @param key
     * @return
     */
    public static int getSPInt(String key){
    	int flag = 0;
    	if(sharedpreferences != null){
    		flag = sharedpreferences.getInt(key, 0);
    	}
    	return flag;
    }
    
    
    /**
     * The parameters are reversed from their usual meaning: key is the element to add and
     * ping_hosts is the preference key. For example, saveSetListString("a", "hosts") adds "a" to
     * the set stored under "hosts". A duplicate element leaves the set unchanged.
     */
    public static void saveSetListString(String key, String ping_hosts){
    	if(sharedpreferences != null){
    		 // The stored set is copied into a new HashSet before it is changed, because Android
    		 // documents that the instance returned by getStringSet must not be modified.
    		 Set<String> all_ping_host_list = new HashSet<String>(sharedpreferences.getStringSet(ping_hosts, new HashSet<String>()));
    	        all_ping_host_list.add(key);
    	        
    	        SharedPreferences.Editor editor = sharedpreferences.edit();
                editor.putStringSet(ping_hosts, all_ping_host_list);
                editor.apply();
    	}
    }
    
    public static Set<String> getSetListString(String ping_hosts){
    	Set<String> set = new HashSet<String>();
    	// Always returns a fresh, mutable copy, or an empty set when the key is missing or init
    	// has not run, so changing it does not alter stored data.
    	if(sharedpreferences != null){
    		set = new HashSet<String>(sharedpreferences.getStringSet(ping_hosts, new HashSet<String>()));
    	}
    	
    	return set;
    }
    
    

	
	
    /**
     * 保存 boolean
     * @param key
     * @param flag
     */
	public static void saveBoolean(String key, boolean flag){
		if(sharedpreferences != null){
    		SharedPreferences.Editor editor = sharedpreferences.edit();
            editor.putBoolean(key, flag);
            editor.apply();
    	}
	}
	
	/**
	 * A missing key and an uninitialized store both read as false.
	 */
	public static boolean getBoolean(String key){
		if(sharedpreferences != null){
    		return sharedpreferences.getBoolean(key, false);
    	}
    	return false;
	}
    
    
    
}
