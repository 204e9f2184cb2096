package com.miraro.chatbot.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.text.TextUtils;

import java.util.Locale;

/**
 * Looks resources up by name (the SDK ships without its own R) and switches the string locale to
 * the SDK user language.
 */
public class ResUtils {
	// Resources in the language last asked for by getResourcesByLocale, dropped by clearResources.
	private static Resources localeResources;
	private static String localeLanguage;

	/**
	 * type is "id", "layout", "string", "drawable", "style", "menu", ...; 0 when the name is unknown.
	 */
	public static int getId(Context context, String type, String name) {
		return context.getResources().getIdentifier(name, type, context.getPackageName());
	}

	public static int getLayoutId(Context context, String name) {
		return getId(context, "layout", name);
	}

	public static int getDrawableId(Context context, String name) {
		return getId(context, "drawable", name);
	}

	public static int getStyleId(Context context, String name) {
		return getId(context, "style", name);
	}

	/**
	 * Switches the context's resources to locale ("en", "zh_CN", "pt-BR"...), so later getString
	 * calls and inflated layouts use that language. An empty locale keeps the device one.
	 */
	public static void setResourcesByLocale(Context context, String locale) {
		Resources resources = context.getResources();
		Configuration config = new Configuration(resources.getConfiguration());
		config.setLocale(toLocale(locale));
		resources.updateConfiguration(config, resources.getDisplayMetrics());
	}

	/**
	 * The string resId in the given SDK language, whatever locale the context currently uses.
	 */
	public static synchronized String getResourcesByLocale(Context context, String language, int resId) {
		if (localeResources == null || !TextUtils.equals(localeLanguage, language)) {
			Configuration config = new Configuration(context.getResources().getConfiguration());
			config.setLocale(toLocale(ABMobileUtil.getDefaultForLocalLanguage(language)));
			localeResources = context.createConfigurationContext(config).getResources();
			localeLanguage = language;
		}
		return localeResources.getString(resId);
	}

	/**
	 * Drops the cached language resources, so the next lookup follows the current SDK language.
	 */
	public static synchronized void clearResources() {
		localeResources = null;
		localeLanguage = null;
	}

	/**
	 * "zh_CN" or "zh-CN" gives language zh and country CN; an empty string gives the device locale.
	 */
	private static Locale toLocale(String locale) {
		if (TextUtils.isEmpty(locale)) {
			return Locale.getDefault();
		}
		String[] parts = locale.trim().split("[_-]");
		if (parts.length > 1) {
			return new Locale(parts[0], parts[1]);
		}
		return new Locale(parts[0]);
	}
}
