/*
 * Downloads the FAQ list by HTTP POST and stores it locally, then makes one more request in
 * English if the first one, in the user's language, saved nothing. run builds the request fields
 * and calls process. process posts them to the FAQ URL held by NetMQTT, or to a built-in default
 * while that is empty. parseResponseData saves the "faqlist" array, the "faqkey" and the user's
 * language, then refreshes or closes the FAQ screen's loading dialog. The controller's hasSaveFaq
 * flag is cleared while a list is saved, and run's finally block sets it back to true whatever the
 * outcome.
 */
package com.miraro.chatbot.core.handler;

import com.miraro.chatbot.FAQActivity;
import com.miraro.chatbot.bot.AIBotManager;
import com.miraro.chatbot.controller.ElvaServiceController;
import com.miraro.chatbot.core.mqtt.NetMQTT;
import com.miraro.chatbot.data.ElvaData;
import com.miraro.chatbot.data.ElvaDbData;
import com.miraro.chatbot.utils.ABMobileUtil;
import com.miraro.chatbot.utils.ABMqttUtil;
import com.miraro.chatbot.utils.ABSharePreferenceUtil;
import com.miraro.chatbot.utils.CommonUtils;
import com.miraro.chatbot.utils.Constants;
import com.miraro.chatbot.utils.HttpURLData;
import com.miraro.chatbot.utils.Log;
import com.miraro.chatbot.view.ChatServiceActivity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class SendFaqTask implements Runnable {

    /**
     * Holds the user's language from getInitReqData; run then replaces it with its alias to decide
     * on the English retry.
     */
    private String language;

    @Override
    public void run() {
        try {
            Map<String, String> dataMap = getInitReqData();
            // True only when the response held a "faqlist" and saveAllData reported success.
            boolean hasData = process(dataMap);
            if (hasData) {
                return;
            }
            // The alias is compared case-insensitively. When it is already "en", no second request
            // is made; otherwise the same map is posted again with only "l" changed.
            language = ABMobileUtil.getLanguageAlias(language);
            if (!language.toLowerCase().equals("en")) {
                // 如果获取数据为空
                dataMap.put("l", "en");
                process(dataMap);
            }
        } catch (Exception e) {
            // Any failure in either request or in parsing ends the task with the dialog closed and
            // no English retry.
            e.printStackTrace();
            closeProgressLoadingDialog();
        } finally {
            ElvaServiceController.getInstance().hasSaveFaq = true;
        }
    }

    private Map<String, String> getInitReqData() {
        ElvaData elvaData = ElvaData.getInstance();
        language = elvaData.getUserLanguage();
        Map<String, String> dataMap = new HashMap<>();
        dataMap.put("appid", ElvaServiceController.getInstance().getManufacturerInfo().getAppId());
        dataMap.put("l", language);
        dataMap.put("faqkey", "0");
        dataMap.put("sdkVersion", Constants.SDK_VERSION);
        dataMap.put("sdkVersionDetail", Constants.SDK_VERSION_DETAIL);
        return dataMap;
    }

    private boolean process(Map<String, String> dataMap) throws Exception {
        String urlStr = NetMQTT.getFaqDataUrl();
        // The first value NetMQTT holds is empty, so this default is used until
        // NetMQTT.setFaqDataUrl stores a URL.
        if (CommonUtils.isEmpty(urlStr))
            urlStr = "https://support.example/elva/api/faqs";
        HttpURLData httpURLData = new HttpURLData(urlStr);
        httpURLData.sendPostHttpRequest(dataMap);
        String responseStr = httpURLData.getResponseData();
        return parseResponseData(responseStr);
    }

    private boolean parseResponseData(String responseStr) throws Exception {
        boolean hasData = false;
        if (!CommonUtils.isEmpty(responseStr)) {
            JSONObject resultObj = new JSONObject(responseStr);
            if (resultObj.has("msgs")) {
                JSONArray msgs = resultObj.optJSONArray("msgs");
                // The bot messages are stored only when the array is non-empty, but they are
                // logged either way.
                if (msgs.length() > 0)
                    ABMqttUtil.setMsgbot(msgs.toString());
                Log.o().out1("Elva SendFaqTask msgs：" + msgs.toString());
            }
            // org.json's getJSONArray throws when "faqlist" is missing, so such a response goes to
            // run's catch: the dialog is closed and no retry is made.
            JSONArray jsonArray = resultObj.getJSONArray("faqlist");
            if (jsonArray != null) {
                ElvaServiceController.getInstance().hasSaveFaq = false;
                AIBotManager.isSWLanguage = false;
                ElvaDbData elvaDbData = new ElvaDbData();
                hasData = elvaDbData.saveAllData(jsonArray);
                ElvaData elvaData = ElvaData.getInstance();
                elvaData.setFaqDbKey(resultObj.getString("faqkey"));
                String language = ElvaServiceController.getInstance().getUserInfo().getLanguage();
                ABSharePreferenceUtil.saveBoolean("isFirstInit", true);
                ABSharePreferenceUtil.saveSPString("sqliteFaqLanguage", language);
            }
            // The list is refreshed whenever the body was non-empty. An empty body only closes the
            // dialog, and run() closes it when parsing throws.
            refreshAndCloseProgressLoadingDialog();
        } else {
            closeProgressLoadingDialog();
        }
        return hasData;
    }

    private void refreshAndCloseProgressLoadingDialog() {
        FAQActivity faqActivity = ChatServiceActivity.getFaqActivity();
        if (faqActivity != null) {
            faqActivity.refreshAndCloseProgressLoadingDialog();
        }
    }

    private void closeProgressLoadingDialog() {
        FAQActivity faqActivity = ChatServiceActivity.getFaqActivity();
        if (faqActivity != null) {
            faqActivity.dismissProgressLoadingDialog();
        }
    }

}
