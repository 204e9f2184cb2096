package com.miraro.chatbot.core.http;

import android.app.Activity;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.miraro.chatbot.controller.ElvaServiceController;
import com.miraro.chatbot.model.ManufacturerInfo;
import com.miraro.chatbot.utils.ABSharePreferenceUtil;
import com.miraro.chatbot.utils.CommonUtils;
import com.miraro.chatbot.utils.Constants;
import com.miraro.chatbot.utils.ConstantsUrlUtil;
import com.miraro.chatbot.utils.DeviceUtils;
import com.miraro.chatbot.utils.HttpURLData;
import com.miraro.chatbot.view.ChatServiceActivity;

import java.util.HashMap;
import java.util.Map;

/**
 * One daily-active-user post for the proxy init path (SendRequestProxyTask) to the proxy host, at
 * most once a day: the time of the last answered post is kept under
 * ABSharePreferenceUtil.AB_INIT_PROXY_DAU_TIME.
 */
public class SendDauStatNewProxyTask implements Runnable {

	@Override
	public void run() {
		try {
			if (DateUtils.isToday(ABSharePreferenceUtil.getSPLong(ABSharePreferenceUtil.AB_INIT_PROXY_DAU_TIME))) {
				return;
			}
			Map<String, String> dataMap = getDauReqData();
			HttpURLData httpURLData = new HttpURLData(ConstantsUrlUtil.SDK_PROXY_DAU_HTTPS);
			httpURLData.sendPostHttpRequest(dataMap);
			String responseStr = httpURLData.getResponseData();
			// An empty reply gets one retry over https.
			if (TextUtils.isEmpty(responseStr)) {
				httpURLData = new HttpURLData(ConstantsUrlUtil.SDK_PROXY_DAU_HTTPS);
				httpURLData.sendPostHttpRequest(dataMap);
				responseStr = httpURLData.getResponseData();
				if (TextUtils.isEmpty(responseStr)) return;
			}
			ABSharePreferenceUtil.saveLong(ABSharePreferenceUtil.AB_INIT_PROXY_DAU_TIME, System.currentTimeMillis());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private Map<String, String> getDauReqData() {
		String accelerateDomain = ElvaServiceController.getInstance().getAccelerateDomain();
		if (CommonUtils.isEmpty(accelerateDomain)) {
			accelerateDomain = "";
		}
		// No Context is handed in; the device info is read through the open SDK screen.
		Activity activity = ChatServiceActivity.getCurrentActivity();
		Map<String, String> dataMap = new HashMap<String, String>();
		ManufacturerInfo manufacturerInfo = ElvaServiceController.getInstance().getManufacturerInfo();
		dataMap.put("appId", manufacturerInfo.getAppId());
		dataMap.put("appKey", manufacturerInfo.getAppKey());
		dataMap.put("domain", manufacturerInfo.getDomain());
		dataMap.put("accelerateDomain", accelerateDomain);
		dataMap.put("deviceid", ElvaServiceController.getInstance().getDeviceInfo().getDeviceId());
		dataMap.put("sdkVersion", Constants.SDK_VERSION);
		dataMap.put("sdkVersionDetail", Constants.SDK_VERSION_DETAIL);
		dataMap.put("gameInfo", activity != null ? DeviceUtils.getGameInfoPhoneInfoForWeb(activity) : "");
		return dataMap;
	}
}
