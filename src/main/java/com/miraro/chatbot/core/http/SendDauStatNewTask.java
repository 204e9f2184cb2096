/*
 * Posts a daily-active-user report at most once per calendar day. run first checks the saved time
 * of the last answered post, then builds the form from the controller singleton and the Context
 * handed to the constructor. It posts the form to an address derived from the saved init URL and
 * makes one identical second post if the reply is empty. The current time is stored only after a
 * non-empty reply.
 */
package com.miraro.chatbot.core.http;

import android.content.Context;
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

import java.util.HashMap;
import java.util.Map;

/**
 * One daily-active-user post for the direct init path (SendRequestNewTask), at most once a day:
 * the time of the last answered post is kept under ABSharePreferenceUtil.AB_INIT_DAU_TIME.
 */
public class SendDauStatNewTask implements Runnable {

	private Context context;

	public SendDauStatNewTask(Context context) {
		this.context = context;
	}

	@Override
	public void run() {
		try {
			// getSPLong returns the saved milliseconds, and DateUtils.isToday compares them in the
			// device's time zone. So a post answered at 23:50 yesterday lets a new one go out
			// right after midnight.
			if (DateUtils.isToday(ABSharePreferenceUtil.getSPLong(ABSharePreferenceUtil.AB_INIT_DAU_TIME))) {
				return;
			}
			Map<String, String> dataMap = getDauReqData();
			HttpURLData httpURLData = new HttpURLData(getDauUrl());
			httpURLData.sendPostHttpRequest(dataMap);
			String responseStr = httpURLData.getResponseData();
			// An empty reply gets one retry.
			if (TextUtils.isEmpty(responseStr)) {
				httpURLData = new HttpURLData(getDauUrl());
				httpURLData.sendPostHttpRequest(dataMap);
				responseStr = httpURLData.getResponseData();
				if (TextUtils.isEmpty(responseStr)) return;
			}
			// The time is stamped only after a non-empty reply. If both replies are empty or
			// anything throws, nothing is stamped and the next run tries again the same day.
			ABSharePreferenceUtil.saveLong(ABSharePreferenceUtil.AB_INIT_DAU_TIME, System.currentTimeMillis());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The initset address next to the init address set under set_init_req_url (as the video upload
	 * derives its address), else the default one.
	 */
	private String getDauUrl() {
		String initReqUrl = ABSharePreferenceUtil.getSPString(ABSharePreferenceUtil.AB_SET_INIT_REQ_URL);
		if (CommonUtils.isEmpty(initReqUrl)) {
			return ConstantsUrlUtil.SDK_INIT_URL_FORMAL_NEW_DOT;
		}
		// The initget case is checked first because "elva/api/init" is also the start of
		// "elva/api/initget", and replacing it there would leave "initsetget". For example,
		// ".../elva/api/initget" becomes ".../elva/api/initset", and ".../elva/api/init" takes the
		// second branch to the same result.
		if (initReqUrl.indexOf("initget") > 0) {
			return initReqUrl.replace("elva/api/initget", "elva/api/initset");
		}
		return initReqUrl.replace("elva/api/init", "elva/api/initset");
	}

	private Map<String, String> getDauReqData() {
		String accelerateDomain = ElvaServiceController.getInstance().getAccelerateDomain();
		// A null accelerate domain is sent as an empty field rather than left out of the form.
		if (CommonUtils.isEmpty(accelerateDomain)) {
			accelerateDomain = "";
		}
		Map<String, String> dataMap = new HashMap<String, String>();
		ManufacturerInfo manufacturerInfo = ElvaServiceController.getInstance().getManufacturerInfo();
		dataMap.put("appId", manufacturerInfo.getAppId());
		dataMap.put("appKey", manufacturerInfo.getAppKey());
		dataMap.put("domain", manufacturerInfo.getDomain());
		dataMap.put("accelerateDomain", accelerateDomain);
		dataMap.put("deviceid", ElvaServiceController.getInstance().getDeviceInfo().getDeviceId());
		dataMap.put("sdkVersion", Constants.SDK_VERSION);
		dataMap.put("sdkVersionDetail", Constants.SDK_VERSION_DETAIL);
		dataMap.put("gameInfo", DeviceUtils.getGameInfoPhoneInfoForWeb(context));
		return dataMap;
	}
}
