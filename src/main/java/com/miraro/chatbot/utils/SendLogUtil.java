/*
 * Builds analytics payloads about FAQ and operation use and posts them over HTTP. There are two
 * paths. sendFaqLog and sendOpLog fill a string map, and sendLog adds the device fields cached by
 * setGameInfo plus the SDK, user and device fields from ElvaServiceController; HttpURLData then
 * sends the map on the caller's thread. The statistics methods instead each start a new thread,
 * build a JSON body and post it to an endpoint on the domain from NetMQTT. setGameInfo should run
 * before the map-based sends, or their payloads lack the four device fields. Failures are printed
 * and swallowed, so no caller sees an exception.
 */
package com.miraro.chatbot.utils;

import android.text.TextUtils;

import com.miraro.chatbot.controller.ElvaServiceController;
import com.miraro.chatbot.core.mqtt.NetMQTT;
import com.miraro.chatbot.data.ElvaData;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class SendLogUtil {

    /**
     * Device fields parsed by setGameInfo and shared by every map-based send. The map is empty
     * until a parse succeeds, and later calls overwrite the same four keys rather than clearing
     * them.
     */
    private static Map<String, String> logMapGameInfo = new HashMap<String, String>();

	public static void setGameInfo(String gameInfo){

		// The HARDWARE and OTHER objects are fetched before any put, so if either is missing
		// nothing is stored. A missing key inside them stops the puts at that point: with no
		// Network_Type, country_code and device_model are stored, while network_type and
		// os_version stay unset or keep their old values.
		try {
			JSONObject object = new JSONObject(gameInfo);
			JSONObject object_hardware = object.getJSONObject("HARDWARE");
			JSONObject object_other = object.getJSONObject("OTHER");

			logMapGameInfo.put("country_code", object_other.getString("Country_Code"));
			logMapGameInfo.put("device_model", object_hardware.getString("Device_Model"));
			logMapGameInfo.put("network_type", object_other.getString("Network_Type"));
			logMapGameInfo.put("os_version", object_other.getString("OS_Version"));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

    /**
     * Takes the log endpoint from NetMQTT and falls back to a built-in URL when that is empty. It
     * returns null only when the result is still empty, which sendLog treats as nothing to send.
     */
    private static HttpURLData initHttpURLData() {
        String logUrl = NetMQTT.getLogUrl();
        if(CommonUtils.isEmpty(logUrl)){
            logUrl = "https://support-api.example/elva/api/point";
        }

        if(TextUtils.isEmpty(logUrl)){
            return null;
        }
        return new HttpURLData(logUrl);
    }

    /**
     * Send data to background to collect
     */
    private static void sendLog(final Map<String, String> message) {
        // A null map sends nothing. A non-null map is extended in place by getLogCommonData, so
        // the caller's map ends up holding all the common keys as well.
        if (null == message) {
            return;
        }

        HttpURLData httpURLData = initHttpURLData();
        if (httpURLData == null) {
            return;
        }

        try {
            // Any exception raised while reading the common fields or sending, such as a null user
            // or device info, lands in this catch and the whole log is dropped.
            httpURLData.sendLogRequest(getLogCommonData(message));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Uniform setting log parameters
     */
    private static Map<String, String> getLogCommonData(Map<String, String> logMap) {
        // Game info goes in first, so the common fields written after it win on any shared key.
        // The caller's map is mutated and returned, not copied.
        logMap.putAll(logMapGameInfo);

        ElvaServiceController controller = ElvaServiceController.getInstance();
        logMap.put("appId", controller.getManufacturerInfo().getAppId());
        logMap.put("platform", "android");
        logMap.put("sdk_version", Constants.SDK_VERSION);
        logMap.put("sdkVersionDetail", Constants.SDK_VERSION_DETAIL);
        logMap.put("language", ElvaData.getInstance().getUserLanguage());
        logMap.put("deviceid", controller.getDeviceInfo().getDeviceId());
        logMap.put("parseRegisterId", controller.getUserInfo().getParseId());
        logMap.put("server_id", controller.getUserInfo().getServerId());
        logMap.put("user_id", controller.getUserInfo().getUserId());
        logMap.put("application_version", controller.getManufacturerInfo().getHostAppVersion());
        return logMap;
    }

    /**
     * FAQ evaluation statistics
     */
    public static void sendFaqLog(String id, String type2) {
        Map<String, String> logMap = new HashMap<String, String>();
        logMap.put("id", id);
        // type1 is a fixed code, different from the one sendOpLog uses, that keeps the two kinds
        // of log apart on the server. type2 carries the caller's value unchanged.
        logMap.put("type1", "4");
        logMap.put("type2", type2);
        sendLog(logMap);
    }

    /**
     * operation statistics
     */
    public static void sendOpLog(String id, String type) {
        Map<String, String> logMap = new HashMap<String, String>();
        logMap.put("id", id);
        logMap.put("type1", "13");
        logMap.put("type2", type);
        sendLog(logMap);
    }

    /**
     * FAQ or OP use number statistics
     */
    public static void statisticsFaqOrOpUseNum(final int type) {
        // Runs on a new thread so the blocking HTTP call and the response read stay off the
        // caller. Each call creates its own thread, with no pooling and no ordering between calls.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String apiDomain = NetMQTT.getApiDomain();
                    // When NetMQTT has no domain, the built-in host is used, so the URL built
                    // below always has a host.
                    if (CommonUtils.isEmpty(apiDomain)) {
                        apiDomain = "support-api.example";
                    }

                    JSONObject req = new JSONObject();
                    ElvaServiceController controller = ElvaServiceController.getInstance();
                    req.put("type", type);
                    req.put("appId", controller.getManufacturerInfo().getAppId());
                    req.put("platform", Constants.SDK_PLATFORM);
                    req.put("language", ElvaData.getInstance().getUserLanguage());
                    req.put("sdkVersion", Constants.SDK_VERSION);
                    req.put("sdkVersionDetail", Constants.SDK_VERSION_DETAIL);
                    req.put("playerId", controller.getUserInfo().getUserId());
                    req.put("deviceId", controller.getDeviceInfo().getDeviceId());
                    String url = "https://" + apiDomain + "/elva/api/sdktrack/list";
                    // The request body and URL are written at error level under the Elva tag,
                    // including the player and device ids.
                    Log.e("Elva", "statisticsFaqOrOpUseNum req:" + req + "req:" + url);
                    HttpURLData httpURLData = new HttpURLData(url);
                    httpURLData.sendLogRequestJson(req);
                    // The response is read only for logging; the caller gets nothing back.
                    String result = httpURLData.getResponseData();
                    Log.e("Elva", "statisticsFaqOrOpUseNum result:" + result);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * faq或op阅读完毕的统计
     *
     * @param statisticType 要统计的faq的id
     */
    public static void statisticsFaqReadedNum(final int statisticType, final int type, final int entranceId) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String apiDomain = NetMQTT.getApiDomain();
                    if (CommonUtils.isEmpty(apiDomain)) {
                        apiDomain = "support-api.example";
                    }
                    JSONObject req = new JSONObject();
                    ElvaServiceController controller = ElvaServiceController.getInstance();
                    // The id is sent under the key Id, whereas statisticsSingleFaqReadedNum sends
                    // its id as publishId to the same detail endpoint.
                    req.put("Id", statisticType);
                    req.put("type", type);
                    // An entranceId of 0 leaves source out of the body. For example, arguments
                    // (12, 1, 0) send Id 12 and type 1 with no source key.
                    if (entranceId != 0) {
                        req.put("source", entranceId);
                    }

                    req.put("appId", controller.getManufacturerInfo().getAppId());
                    req.put("platform", Constants.SDK_PLATFORM);
                    req.put("language", ElvaData.getInstance().getUserLanguage());
                    req.put("sdkVersion", Constants.SDK_VERSION);
                    req.put("sdkVersionDetail", Constants.SDK_VERSION_DETAIL);
                    req.put("playerId", controller.getUserInfo().getUserId());
                    req.put("deviceId", controller.getDeviceInfo().getDeviceId());
                    String url = "https://" + apiDomain + "/elva/api/sdktrack/detail";
                    Log.e("Elva", "statisticsFaqReadedNum req:" + req + "req:" + url);
                    HttpURLData httpURLData = new HttpURLData(url);
                    httpURLData.sendLogRequestJson(req);
                    String result = httpURLData.getResponseData();
                    Log.e("Elva", "statisticsFaqReadedNum result:" + result);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * 单个faq阅读完毕的统计
     *
     * @param statisticType 要统计的publishId
     */
    public static void statisticsSingleFaqReadedNum(final int statisticType, final int type, final int entranceId) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String apiDomain = NetMQTT.getApiDomain();
                    if (CommonUtils.isEmpty(apiDomain)) {
                        apiDomain = "support-api.example";
                    }
                    JSONObject req = new JSONObject();
                    ElvaServiceController controller = ElvaServiceController.getInstance();
                    req.put("publishId", statisticType);
                    req.put("type", type);
                    // Unlike statisticsFaqReadedNum, source is always sent here, so an entranceId
                    // of 0 appears as source 0.
                    req.put("source", entranceId);

                    req.put("appId", controller.getManufacturerInfo().getAppId());
                    req.put("platform", Constants.SDK_PLATFORM);
                    req.put("language", ElvaData.getInstance().getUserLanguage());
                    req.put("sdkVersion", Constants.SDK_VERSION);
                    req.put("sdkVersionDetail", Constants.SDK_VERSION_DETAIL);
                    req.put("playerId", controller.getUserInfo().getUserId());
                    req.put("deviceId", controller.getDeviceInfo().getDeviceId());
                    String url = "https://" + apiDomain + "/elva/api/sdktrack/detail";
                    Log.e("Elva", "statisticsFaqReadedNum req:" + req + "req:" + url);
                    HttpURLData httpURLData = new HttpURLData(url);
                    httpURLData.sendLogRequestJson(req);
                    String result = httpURLData.getResponseData();
                    Log.e("Elva", "statisticsFaqReadedNum result:" + result);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }
}
