package com.miraro.chatbot.data;

import com.miraro.chatbot.utils.ABSharePreferenceUtil;
import com.miraro.chatbot.utils.CommonUtils;
import com.miraro.chatbot.view.ChatServiceActivity;

import java.util.UUID;

/**
 * The SDK's persisted settings, kept through ABSharePreferenceUtil, plus runtime flags. Until
 * init() has opened the preferences, setters are dropped and getters return their defaults.
 */
public class ElvaData {
	/**
	 * True while an SDK screen is shown.
	 */
	public static boolean isInSDKPageView;
	/**
	 * True once FAQ data from a downloaded FAQ file was stored (ABAimlJsonUtil).
	 */
	public static boolean isHavaLocalData;

	private ElvaData() {
	}

	private static class LazyHolder {
		private static final ElvaData INSTANCE = new ElvaData();
	}

	public static ElvaData getInstance() {
		return LazyHolder.INSTANCE;
	}

	/**
	 * Opens the preferences on ChatServiceActivity's activity and creates the device id on the
	 * first run.
	 */
	public void init() {
		ABSharePreferenceUtil.init(ChatServiceActivity.getActivity());
		getSysUUID();
	}

	/**
	 * @return the device id: 32 hex characters, generated once and stored under "suuid"
	 */
	public String getSysUUID() {
		String uuid = ABSharePreferenceUtil.getSPString(ABSharePreferenceUtil.AB_SUUID);
		if (CommonUtils.isEmpty(uuid)) {
			uuid = UUID.randomUUID().toString().replaceAll("-", "");
			ABSharePreferenceUtil.saveSPString(ABSharePreferenceUtil.AB_SUUID, uuid);
		}
		return uuid;
	}

	/**
	 * @return the language set by the host, "en" when none was set
	 */
	public String getUserLanguage() {
		String language = ABSharePreferenceUtil.getSPString(ABSharePreferenceUtil.AB_USERLANGUAGE);
		if (CommonUtils.isEmpty(language)) {
			return "en";
		}
		return language;
	}

	public void setUserLanguage(String language) {
		ABSharePreferenceUtil.saveSPString(ABSharePreferenceUtil.AB_USERLANGUAGE, language);
	}

	/**
	 * @return the time stamp of the last agent message read, 0 when none
	 */
	public long getGMChatTimestamp() {
		String timeStamp = ABSharePreferenceUtil.getSPString(ABSharePreferenceUtil.AB_GM_CHAT_TIME_STAMP);
		if (CommonUtils.isEmpty(timeStamp)) {
			return 0;
		}
		return Long.parseLong(timeStamp);
	}

	/**
	 * @param timeStamp a decimal long, as getGMChatTimestamp parses it
	 */
	public void setGMChatTimeStamp(String timeStamp) {
		ABSharePreferenceUtil.saveSPString(ABSharePreferenceUtil.AB_GM_CHAT_TIME_STAMP, timeStamp);
	}

	public String getAppId() {
		return ABSharePreferenceUtil.getSPString(ABSharePreferenceUtil.AB_APPID);
	}

	public void saveAppId(String appId) {
		ABSharePreferenceUtil.saveSPString(ABSharePreferenceUtil.AB_APPID, appId);
	}

	/**
	 * @param value the faqkey of the stored FAQ data; "0" when none is stored
	 */
	public void setFaqDbKey(String value) {
		ABSharePreferenceUtil.saveSPString(ABSharePreferenceUtil.AB_FAQDBKEY, value);
	}
}
