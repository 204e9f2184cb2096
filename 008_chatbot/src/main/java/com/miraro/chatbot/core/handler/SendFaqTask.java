/*
 * Fetches the FAQ list for the user's language over HTTP and stores it in the local database,
 * trying once more in English when nothing usable comes back. run builds the request parameters
 * from the app id, the user language, the stored FAQ key and the SDK version. It passes them to
 * process, which posts them to the URL held by NetMQTT. process also pushes the reply's welcome
 * and bot messages to NetMQTT, and records the new FAQ key only after the list is saved.
 */
package com.miraro.chatbot.core.handler;

import android.text.TextUtils;

import com.miraro.chatbot.controller.ElvaServiceController;
import com.miraro.chatbot.core.mqtt.NetMQTT;
import com.miraro.chatbot.data.ElvaData;
import com.miraro.chatbot.data.ElvaDbData;
import com.miraro.chatbot.model.ManufacturerInfo;
import com.miraro.chatbot.utils.CommonUtils;
import com.miraro.chatbot.utils.Constants;
import com.miraro.chatbot.utils.HttpURLData;
import com.miraro.chatbot.utils.Log;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class SendFaqTask implements Runnable {


    @Override
    public void run() {
        try {
            ElvaData elvaData = ElvaData.getInstance();
            // The stored key goes to the server; a reply with isrefresh 0 makes process return
            // true, so no English retry follows.
            String faqKey = elvaData.getFaqDbKey();
            String language = elvaData.getUserLanguage();
            ManufacturerInfo manufacturerInfo = ElvaServiceController.getInstance().getManufacturerInfo();
            Map<String, String> dataMap = new HashMap<>();

            dataMap.put("appid", manufacturerInfo.getAppId());
            dataMap.put("l", language);
            dataMap.put("faqkey", faqKey);
            dataMap.put("sdkVersion", Constants.SDK_VERSION);
            boolean hasData = process(dataMap);
            // True means either the list was saved or the server reported no update; false covers
            // an empty reply and a list that saved nothing.
            if (hasData) return;

            // Example: the first request went out with l=fr and gave nothing, so the same map is
            // resent with l overwritten to en. If the alias is already en in any case, the second
            // request is skipped.
            language = CommonUtils.getLanguageAlias(language);
            if (!language.toLowerCase().equals("en")) {
                dataMap.put("l", "en");
                 process(dataMap);
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs after success, failure and early return alike, so the flag is true once this
            // task ends even though process clears it while saving.
            ElvaServiceController.getInstance().hasSaveFaq = true;
        }

    }

    /**
     * Returns false on an empty reply, true when isrefresh is 0, and otherwise the result of
     * saving faqlist. A missing isrefresh, faqkey or faqlist key throws JSONException up to run,
     * which then skips the English retry.
     */
    private boolean process(Map<String, String> dataMap) throws Exception {
        String urlStr = NetMQTT.getFaqDataUrl();

        HttpURLData httpURLData = new HttpURLData(urlStr);
        httpURLData.sendPostHttpRequest(dataMap);


        String responseStr = httpURLData.getResponseData();

        if(TextUtils.isEmpty(responseStr)){
            return  false;
        }
        //核心数据初始化异步请求后,发送faq请求后再初始化核心数据
        ElvaServiceController.getInstance().onInitalized();

        JSONObject resultObj = new JSONObject(responseStr);
        Log.o().out1(" ChatMainFragment faq responseStr：" + responseStr);
        if( resultObj.has("vip_wlcm_msg")){
            String vip_wlcm_msg = resultObj.getString("vip_wlcm_msg");
            if( vip_wlcm_msg.isEmpty() ){
                // An empty welcome text is replaced with a fixed greeting; a missing key leaves
                // the earlier NetMQTT value in place.
                vip_wlcm_msg = "Hello";
            }
            NetMQTT.setMsgvip(vip_wlcm_msg);
            Log.o().out1(" ChatMainFragment vip_wlcm_msg：" + vip_wlcm_msg);
        }
        if( resultObj.has("msgs")) {
            JSONArray msgs = resultObj.optJSONArray("msgs");
            if( msgs.length()>0 ) {
                // Stored as the array's JSON text; an empty array leaves the earlier value
                // untouched.
                NetMQTT.setMsgbot(msgs.toString());
            }
            Log.o().out1(" ChatMainFragment msgs：" + msgs.toString());
        }


        String isRefresh = resultObj.getString("isrefresh");
        String currFaqKey = resultObj.getString("faqkey");

        Log.o().out1("1 SendFaqTask result:" + isRefresh + ",faqKey,,currFaqKey," + currFaqKey);

        // 1:update ,0: no need update
        if (CommonUtils.isSame("0", isRefresh))
            return true;


        JSONArray jsonArray = resultObj.getJSONArray("faqlist");
        boolean hasData = false;
        if (null != jsonArray) {
            ElvaServiceController.getInstance().hasSaveFaq = false;
            ElvaDbData elvaDbData = new ElvaDbData();
            // The FAQ key is recorded only after the save, so if saving throws, the old key is
            // what the next request sends.
            hasData = elvaDbData.saveAllData(jsonArray);


            ElvaData elvaData = ElvaData.getInstance();
            elvaData.setFaqDbKey(currFaqKey);
            Log.o().out1("2 SendFaqTask result:" + isRefresh + ",faqKey,,currFaqKey," + currFaqKey);
        }
        return hasData;

    }


}
