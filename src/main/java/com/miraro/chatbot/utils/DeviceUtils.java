/*
 * Builds the device description as nested JSON objects from the controller singleton, ElvaData,
 * Build, the telephony and connectivity services, the sticky battery broadcast, StatFs and
 * YearClass. getPhoneInfo is the full version and getPhoneDefaultInfo a context-free fallback with
 * the same section names. getGameInfoPhoneInfoForWeb returns the text of a smaller object with
 * device, battery, network and language data and an empty APPLICATION section. The battery and
 * network helpers are shared by getPhoneInfo and getPhoneInfoForWeb.
 */
package com.miraro.chatbot.utils;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.telephony.TelephonyManager;

import com.facebook.device.yearclass.YearClass;
import com.miraro.chatbot.controller.ElvaServiceController;
import com.miraro.chatbot.data.ElvaData;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the device/game info JSON ("gameInfo") sent with the init, statistics and login requests:
 * {"APPLICATION":{..},"HARDWARE":{..},"OTHER":{..}[,"CUSTOMDATA":".."]}.
 */
public class DeviceUtils {

	/**
	 * Collects application, hardware and other device info as JSON for the chat login. Null when
	 * the telephony service is missing.
	 */
	public static JSONObject getPhoneInfo(Context context) {
		// The sections join gameInfo only near the end, so an exception before that returns an
		// empty object rather than null.
		JSONObject gameInfo = new JSONObject();
		JSONObject applicationInfo = new JSONObject();
		JSONObject hardwareInfo = new JSONObject();
		JSONObject otherInfo = new JSONObject();

		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		try {
			// This is the only null return; tm is needed later for Carrier and Country_Code.
			if (null == tm) {
				return null;
			}

			ElvaServiceController controller = ElvaServiceController.getInstance();
			applicationInfo.put("Application_Identifier", controller.getManufacturerInfo().getHostPackageName());
			applicationInfo.put("Name", controller.getManufacturerInfo().getHostAppName());
			applicationInfo.put("Application_Version", controller.getManufacturerInfo().getHostAppVersion());
			applicationInfo.put("ServerId", controller.getUserInfo().getServerId());

			IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
			// With a null receiver this only reads the current sticky battery intent and registers
			// nothing; it may be null, which both battery helpers accept.
			Intent batteryInfo = context.registerReceiver(null, ifilter);

			String currentBattery = getBatteryLevel(batteryInfo);

			String batteryStatus = getBatteryStatus(batteryInfo);

			// Device details only while the user has not refused the phone-state permission.
			if (controller.permissionFlag) {
				hardwareInfo.put("AdvertiseId", controller.getDeviceInfo().getAdvertiseId());
				hardwareInfo.put("DeviceId", controller.getDeviceInfo().getDeviceId());
				hardwareInfo.put("Device_Model", Build.MODEL);
				hardwareInfo.put("Battery_Level", currentBattery);
				hardwareInfo.put("Battery_Status", batteryStatus);

				double free_phone_memory = 0.0;
				double total_phone_memory = 0.0;

				// Bytes in one GB taken as 1024^3, so sizes come out in binary gigabytes.
				final double bytesInOneGB = 1.073741824E09;
				StatFs statFs = new StatFs(Environment.getDataDirectory().getPath());
				// The Long getters need API 18; the older branch casts to long before multiplying,
				// because for example 4,000,000 blocks of 4096 bytes is about 16.4e9 and would
				// overflow int.
				if (Build.VERSION.SDK_INT >= 18) {
					free_phone_memory = (statFs.getAvailableBlocksLong() * statFs.getBlockSizeLong()) / bytesInOneGB;
					// Rounds to two decimals: 12.3456 becomes 1234.56, rounds to 1235, then 12.35.
					free_phone_memory = Math.round(free_phone_memory * 100.0) / 100.0;

					total_phone_memory = (statFs.getBlockCountLong() * statFs.getBlockSizeLong()) / bytesInOneGB;
					total_phone_memory = Math.round(total_phone_memory * 100.0) / 100.0;
				} else {
					free_phone_memory = ((long) statFs.getAvailableBlocks() * statFs.getBlockSize()) / bytesInOneGB;
					free_phone_memory = Math.round(free_phone_memory * 100.0) / 100.0;

					total_phone_memory = ((long) statFs.getBlockCount() * statFs.getBlockSize()) / bytesInOneGB;
					total_phone_memory = Math.round(total_phone_memory * 100.0) / 100.0;
				}

				// Sent as text, e.g. "12.35 GB"; a whole value keeps its ".0", as in "12.0 GB".
				hardwareInfo.put("Free_Space_Phone", free_phone_memory + " GB");
				hardwareInfo.put("Total_Space_Phone", total_phone_memory + " GB");

				int yearClass = YearClass.get(context);

				// The year class is sent as a string, not a JSON number.
				otherInfo.put("yearClass", yearClass + "");
			}

			// An empty or missing token is sent as "" so DeviceToken is always present once this
			// point is reached.
			if (!CommonUtils.isEmpty(controller.getUserInfo().getDeviceToken())) {
				otherInfo.put("DeviceToken", controller.getUserInfo().getDeviceToken());
			} else {
				otherInfo.put("DeviceToken", "");
			}

			otherInfo.put("OS_Version", Build.VERSION.RELEASE);
			otherInfo.put("Platform", "android");
			otherInfo.put("Carrier", tm.getNetworkOperatorName());
			otherInfo.put("Country_Code", tm.getSimCountryIso());
			// Caught here so a missing network permission only drops Network_Type instead of
			// ending the outer try and losing the whole result.
			try {
				otherInfo.put("Network_Type", getNetworkType(context));
			} catch (SecurityException ignored) {
				android.util.Log.d("ChatBotDebug", "No permission for Network Access", ignored);
			}
			otherInfo.put("Language", ElvaData.getInstance().getUserLanguage());
			otherInfo.put("SDK_Version", Constants.SDK_VERSION);
			otherInfo.put("parseRegisterId", controller.getUserInfo().getParseId());

			gameInfo.put("APPLICATION", applicationInfo);
			gameInfo.put("HARDWARE", hardwareInfo);
			gameInfo.put("OTHER", otherInfo);

			// CUSTOMDATA is added only when there is custom data; otherwise the key is absent.
			if (!CommonUtils.isEmpty(controller.getUserInfo().getCustomData())) {
				gameInfo.put("CUSTOMDATA", controller.getUserInfo().getCustomData());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return gameInfo;
	}

	/**
	 * Fallback of getPhoneInfo when no context can be used: the same shape, filled only with what
	 * the SDK and the build know.
	 */
	public static JSONObject getPhoneDefaultInfo() {
		// Skips telephony, battery, storage, network and the permission check; AdvertiseId,
		// Carrier and the battery fields are never filled here.
		JSONObject gameInfo = new JSONObject();
		JSONObject applicationInfo = new JSONObject();
		JSONObject hardwareInfo = new JSONObject();
		JSONObject otherInfo = new JSONObject();
		try {
			ElvaServiceController controller = ElvaServiceController.getInstance();
			applicationInfo.put("Application_Identifier", controller.getManufacturerInfo().getHostPackageName());
			applicationInfo.put("Name", controller.getManufacturerInfo().getHostAppName());
			applicationInfo.put("Application_Version", controller.getManufacturerInfo().getHostAppVersion());
			applicationInfo.put("ServerId", controller.getUserInfo().getServerId());

			hardwareInfo.put("DeviceId", controller.getDeviceInfo().getDeviceId());
			hardwareInfo.put("Device_Model", Build.MODEL);

			String deviceToken = controller.getUserInfo().getDeviceToken();
			otherInfo.put("DeviceToken", CommonUtils.isEmpty(deviceToken) ? "" : deviceToken);
			otherInfo.put("OS_Version", Build.VERSION.RELEASE);
			otherInfo.put("Platform", "android");
			otherInfo.put("Language", ElvaData.getInstance().getUserLanguage());
			otherInfo.put("SDK_Version", Constants.SDK_VERSION);
			otherInfo.put("parseRegisterId", controller.getUserInfo().getParseId());

			gameInfo.put("APPLICATION", applicationInfo);
			gameInfo.put("HARDWARE", hardwareInfo);
			gameInfo.put("OTHER", otherInfo);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return gameInfo;
	}

	/**
	 * The device info for the HTTP requests, as JSON text (SendLogUtil reads HARDWARE.Device_Model
	 * and OTHER.Country_Code/Network_Type/OS_Version from it).
	 */
	public static String getGameInfoPhoneInfoForWeb(Context context) {
		return getPhoneInfoForWeb(context).toString();
	}

	private static JSONObject getPhoneInfoForWeb(Context context) {
		JSONObject gameInfo = new JSONObject();
		JSONObject applicationInfo = new JSONObject();
		JSONObject hardwareInfo = new JSONObject();
		JSONObject otherInfo = new JSONObject();

		// Unlike getPhoneInfo, a missing telephony service does not stop the build; the fields are
		// filled with "" instead.
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

		IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		Intent batteryInfo = context.registerReceiver(null, ifilter);

		String currentBattery = getBatteryLevel(batteryInfo);

		String batteryStatus = getBatteryStatus(batteryInfo);

		// applicationInfo is never filled in this method, so APPLICATION is always sent as an
		// empty object.
		try {
			hardwareInfo.put("Device_Model", Build.MODEL);
			hardwareInfo.put("Battery_Level", currentBattery);
			hardwareInfo.put("Battery_Status", batteryStatus);
			otherInfo.put("OS_Version", Build.VERSION.RELEASE);
			otherInfo.put("Platform", "android");
			// Without a telephony service carrier and country are sent empty.
			otherInfo.put("Carrier", tm == null ? "" : tm.getNetworkOperatorName());
			otherInfo.put("Country_Code", tm == null ? "" : tm.getSimCountryIso());
			try {
				otherInfo.put("Network_Type", getNetworkType(context));
			} catch (SecurityException ignored) {
				android.util.Log.d("ChatBotDebug", "No permission for Network Access", ignored);
			}
			otherInfo.put("Language", ElvaData.getInstance().getUserLanguage());
			otherInfo.put("SDK_Version", Constants.SDK_VERSION);

			int yearClass = YearClass.get(context);
			otherInfo.put("yearClass", yearClass + "");
		} catch (Exception e) {
			e.printStackTrace();
		}

		// A separate try, so the three sections are attached even when filling them failed partway
		// and holds only part of the data.
		try {
			gameInfo.put("APPLICATION", applicationInfo);
			gameInfo.put("HARDWARE", hardwareInfo);
			gameInfo.put("OTHER", otherInfo);
		} catch (JSONException e) {
		}
		return gameInfo;
	}

	/** Battery charge in percent ("85"), "" when unknown. */
	private static String getBatteryLevel(Intent batteryInfo) {
		if (batteryInfo == null) {
			return "";
		}
		// -1 defaults mark an extra that the intent does not carry.
		int level = batteryInfo.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
		int scale = batteryInfo.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
		// scale <= 0 also keeps the division below from dividing by zero.
		if (level < 0 || scale <= 0) {
			return "";
		}
		// Integer percent, truncated: level 170 of scale 200 gives 85, and 2 of 3 gives 66.
		return String.valueOf(level * 100 / scale);
	}

	private static String getBatteryStatus(Intent batteryInfo) {
		// A null intent becomes -1 and so reports "Unknown".
		int status = batteryInfo == null ? -1 : batteryInfo.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
		switch (status) {
			case BatteryManager.BATTERY_STATUS_CHARGING:
				return "Charging";
			case BatteryManager.BATTERY_STATUS_DISCHARGING:
				return "Discharging";
			case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
				return "Not charging";
			case BatteryManager.BATTERY_STATUS_FULL:
				return "Full";
			default:
				return "Unknown";
		}
	}

	/** "WIFI" or "MOBILE" for the active network, "NONE" without one. */
	private static String getNetworkType(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		// A network that exists but is not connected also counts as "NONE".
		if (info == null || !info.isConnected()) {
			return "NONE";
		}
		// Any connected type other than Wi-Fi, such as ethernet, is reported as "MOBILE".
		return info.getType() == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE";
	}
}
