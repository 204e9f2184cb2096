/*
 * Sends an init request that reports this app and device to the service, then keeps the device and
 * game info string for logging. run() calls getInitReqData(), which builds the form fields from
 * ElvaServiceController and also fills the gameInfo field; run() posts them to the address
 * ConstantsUrlUtil.getInitReqUrl gives for the init default. An empty reply gets one retry with a
 * new HttpURLData. Only a non-empty reply hands gameInfo to SendLogUtil. Any exception is caught
 * and printed, so a scheduled run never throws.
 */
package com.miraro.chatbot.core.http;

import android.content.Context;
import android.text.TextUtils;

import com.miraro.chatbot.controller.ElvaServiceController;
import com.miraro.chatbot.model.ManufacturerInfo;
import com.miraro.chatbot.utils.CommonUtils;
import com.miraro.chatbot.utils.Constants;
import com.miraro.chatbot.utils.ConstantsUrlUtil;
import com.miraro.chatbot.utils.DeviceUtils;
import com.miraro.chatbot.utils.HttpURLData;
import com.miraro.chatbot.utils.SendLogUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.TimerTask;

public class SendDauStatTask extends TimerTask implements Runnable {
    /**
     * Written by getInitReqData() and read at the end of run(), so it holds the value from the
     * current run only after the request map has been built.
     */
    private String gameInfo;

    private Context context;

    public SendDauStatTask(Context context) {
        this.context = context;
    }

    @Override
    public void run() {
        try {
            Map<String, String> dataMap = getInitReqData();
            HttpURLData httpURLData = new HttpURLData(ConstantsUrlUtil.getInitReqUrl("https://sdk-service.example/elva/api/init"));
            httpURLData.sendPostHttpRequest(dataMap);
            String responseStr = httpURLData.getResponseData();
            // An empty reply, including one from a failed request, gets exactly one retry with a
            // fresh HttpURLData and the same map; if the retry is also empty, the run ends without
            // storing gameInfo.
            if (TextUtils.isEmpty(responseStr)) {
                httpURLData = new HttpURLData(ConstantsUrlUtil.getInitReqUrl("https://sdk-service.example/elva/api/init"));
                httpURLData.sendPostHttpRequest(dataMap);
                responseStr = httpURLData.getResponseData();
                if (TextUtils.isEmpty(responseStr)) return;
            }
            // Reached only with a non-empty reply; the reply body itself is not parsed, only its
            // presence matters.
            SendLogUtil.setGameInfo(gameInfo);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private Map<String, String> getInitReqData() {
        String accelerateDomain = ElvaServiceController.getInstance().getAccelerateDomain();
        // A null or empty accelerate domain is sent as "" so the field is always present in the
        // form.
        if (CommonUtils.isEmpty(accelerateDomain)) {
            accelerateDomain = "";
        }
        Map<String, String> dataMap = new HashMap<>();
        // Also stored in the field so run() can pass the same string to SendLogUtil after the
        // request.
        gameInfo = DeviceUtils.getGameInfoPhoneInfoForWeb(context);
        ManufacturerInfo manufacturerInfo = ElvaServiceController.getInstance().getManufacturerInfo();
        dataMap.put("appId", manufacturerInfo.getAppId());
        dataMap.put("appKey", manufacturerInfo.getAppKey());
        dataMap.put("domain", manufacturerInfo.getDomain());
        dataMap.put("accelerateDomain", accelerateDomain);
        dataMap.put("deviceid", ElvaServiceController.getInstance().getDeviceInfo().getDeviceId());
        dataMap.put("sdkVersion", Constants.SDK_VERSION);
        dataMap.put("sdkVersionDetail", Constants.SDK_VERSION_DETAIL);
        dataMap.put("gameInfo", gameInfo);
        return dataMap;
    }
}
