/*
 * Posts the user's push token to the service's crmtoken address, together with the app
 * credentials, user id, device id and SDK version taken from ElvaServiceController. run() builds
 * the map with getInitReqData() and posts it. An empty reply gets one retry with a new
 * HttpURLData, and a non-empty reply is only printed. Exceptions are caught and printed. The
 * constructor keeps nothing, so an instance holds no state between runs.
 */
package com.miraro.chatbot.core.http;

import android.content.Context;
import android.text.TextUtils;

import com.miraro.chatbot.controller.ElvaServiceController;
import com.miraro.chatbot.model.ManufacturerInfo;
import com.miraro.chatbot.utils.Constants;
import com.miraro.chatbot.utils.ConstantsUrlUtil;
import com.miraro.chatbot.utils.HttpURLData;

import java.util.HashMap;
import java.util.Map;

public class SendFcmTokenTask implements Runnable {

    /**
     * The context is not needed: every field is read from ElvaServiceController.
     */
    public SendFcmTokenTask(Context context) {
    }

    @Override
    public void run() {
        try {
            Map<String, String> dataMap = getInitReqData();
            // The crmtoken address next to the init address set under set_init_req_url, else the default one.
            String urlStr = ConstantsUrlUtil.getInitReqUrl("https://sdk-service.example/elva/api/crmtoken").replaceFirst("elva/api/init(get)?", "elva/api/crmtoken");
            // The regex matches elva/api/init with an optional trailing get, so
            // ".../elva/api/initget" becomes ".../elva/api/crmtoken"; a URL with neither is used
            // unchanged. The same urlStr is reused for the retry.
            HttpURLData httpURLData = new HttpURLData(urlStr);
            httpURLData.sendPostHttpRequest(dataMap);
            String responseStr = httpURLData.getResponseData();
            // One retry on an empty reply; a second empty reply ends the run silently.
            if (TextUtils.isEmpty(responseStr)) {
                httpURLData = new HttpURLData(urlStr);
                httpURLData.sendPostHttpRequest(dataMap);
                responseStr = httpURLData.getResponseData();
                if (TextUtils.isEmpty(responseStr)) return;
            }
            // The reply is not parsed; a non-empty body only gets printed.
            System.out.println("Elva SendFcmTokenTask result:" + responseStr);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private Map<String, String> getInitReqData() {
        Map<String, String> dataMap = new HashMap<>();
        ManufacturerInfo manufacturerInfo = ElvaServiceController.getInstance().getManufacturerInfo();
        dataMap.put("appId", manufacturerInfo.getAppId());
        dataMap.put("appKey", manufacturerInfo.getAppKey());
        dataMap.put("domain", manufacturerInfo.getDomain());
        dataMap.put("userid", ElvaServiceController.getInstance().getUserInfo().getUserId());
        dataMap.put("deviceid", ElvaServiceController.getInstance().getDeviceInfo().getDeviceId());
        dataMap.put("sdkVersion", Constants.SDK_VERSION);
        dataMap.put("sdkVersionDetail", Constants.SDK_VERSION_DETAIL);
        String fcmToken = ElvaServiceController.getInstance().getUserInfo().getDeviceToken();
        // A null or empty token is sent as "", so fcmToken is always in the form.
        if (TextUtils.isEmpty(fcmToken)) fcmToken = "";
        dataMap.put("fcmToken", fcmToken);
        return dataMap;
    }
}
