/*
 * Shows the user's own outgoing chat messages and resends failed ones, on whichever chat hosts are
 * open: a ChatMainActivity, a ChatMainFragment, or both, fetched from ChatServiceActivity's static
 * getters. When the network is available, a message is shown with MSG_STATUS_SENDING and two
 * timers keyed by its timeStamp. Offline, it is shown at once with MSG_STATUS_GANTANHAO. A resend
 * removes the failed entry by its old timeStamp, then sends again under a new
 * System.currentTimeMillis() stamp. Text goes straight out as a CBConversationCommand through
 * NetController. Media is sent directly when it already has a URL, and is uploaded first
 * otherwise. Messages still in status 1, 2 or 4 can be listed for resend.
 */
package com.miraro.chatbot.utils;

import android.app.Activity;

import com.miraro.chatbot.ChatMainActivity;
import com.miraro.chatbot.controller.ElvaServiceController;
import com.miraro.chatbot.controller.NetController;
import com.miraro.chatbot.model.ChatMsg;
import com.miraro.chatbot.model.UserInfo;
import com.miraro.chatbot.net.command.CBConversationCommand;
import com.miraro.chatbot.op.ChatMainFragment;
import com.miraro.chatbot.sdk.MainLifecycleCallback;
import com.miraro.chatbot.timer.ABGanTanHaoTimerTask;
import com.miraro.chatbot.timer.ABLoadingTimerTask;
import com.miraro.chatbot.view.ChatServiceActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;

/**
 * api接口工具类
 *
 */
public class ElvaChatServiceSDKUtil {

	/**
	 * Returns true when MainLifecycleCallback.inited is false, meaning init has not completed, and
	 * false when init is in place. For Unity or Cocos hosts, CheckTime runs before inited is read.
	 */
	public static boolean checkInitState() {
		if (MainLifecycleCallback.isUnity || MainLifecycleCallback.isCocos) {
			MainLifecycleCallback.CheckTime();
		}

		if (!MainLifecycleCallback.inited) {
			return true;
		}
		android.util.Log.d("Elva", "Info:Garrimex Init state normal.");
		return false;
	}

	/**
	 * 通过message调用成功后，将页面显示的消息体
	 * @param contentMap
	 * @param activity
	 */
	public static void disponseShowMySelfConversationInList(final Map<String, String> contentMap, final Activity activity){
		// Either host may be null. Each non-null host gets the same contentMap, so with both open
		// the message appears in both.
		ChatMainActivity chatMainActivity = ChatServiceActivity.getChatActivity();
		ChatMainFragment chatMainFragment = ChatServiceActivity.getChatFragment();

		if (chatMainActivity != null) {
			disponseChatMainShowMySelfConversationInList(chatMainActivity, contentMap, activity);
		}
		if (chatMainFragment != null) {
			disponseOPChatMainShowMySelfConversationInList(chatMainFragment, contentMap, activity);
		}
	}

	/**
	 * 界面处理显示消息
	 *
	 */
	private static void disponseChatMainShowMySelfConversationInList(ChatMainActivity activity, final Map<String, String> contentMap, final Activity context){
		// userInfo supplies the sender name and picture and is used without a null check in both
		// branches.
		final UserInfo userInfo = ElvaServiceController.getInstance().getUserInfo();
		if (ABMqttUtil.isNetworkAvailable(context)) {
			// Each task gets its own Timer plus the message's timeStamp. The tasks are also passed
			// to the view with the message, linking both timers to that one entry.
			Timer timerLoading = new Timer();
			Timer timerGantanhao = new Timer();
			ABLoadingTimerTask abTimerLoadingTask= new ABLoadingTimerTask(timerLoading, contentMap.get("timeStamp"));
			ABGanTanHaoTimerTask abTimerGantanhaoTask= new ABGanTanHaoTimerTask(timerGantanhao, contentMap.get("timeStamp"));

			// 超过2秒则调起动画，
			timerLoading.schedule(abTimerLoadingTask, Constants.TIMER_TIME_LOADING);
			// 超过120秒则调起感叹号调用
			timerGantanhao.schedule(abTimerGantanhaoTask, Constants.TIMER_TIME_GANTANHAO);
			//显示自己消息体
			activity.showMySelfConversationInList(userInfo.getUserName(),userInfo.getUserPic(),contentMap,0,abTimerLoadingTask, Constants.MSG_STATUS_SENDING, abTimerGantanhaoTask);
		} else {
			// 初始化消息状态按照msgStatus
			contentMap.put("msgStatus",String.valueOf(Constants.MSG_STATUS_GANTANHAO));
			ABMobileUtil.hideIMM(context);
			if (activity!= null) {
				activity.showConversationInList(userInfo.getUserName(), userInfo.getUserPic(), contentMap, 0);
			}
		}
	}

	/**
	 * 界面处理显示消息
	 *
	 */
	private static void disponseOPChatMainShowMySelfConversationInList(ChatMainFragment fragment, final Map<String, String> contentMap, final Activity context){
		// Same flow as the activity variant above, but the message is shown in the fragment.
		final UserInfo userInfo = ElvaServiceController.getInstance().getUserInfo();
		if (ABMqttUtil.isNetworkAvailable(context)) {
			Timer timerLoading = new Timer();
			Timer timerGantanhao = new Timer();
			ABLoadingTimerTask abTimerLoadingTask= new ABLoadingTimerTask(timerLoading, contentMap.get("timeStamp"));
			ABGanTanHaoTimerTask abTimerGantanhaoTask= new ABGanTanHaoTimerTask(timerGantanhao, contentMap.get("timeStamp"));

			// 超过2秒则调起动画提示
			timerLoading.schedule(abTimerLoadingTask, Constants.TIMER_TIME_LOADING);
			// 超过120秒则调起感叹号重发提示
			timerGantanhao.schedule(abTimerGantanhaoTask, Constants.TIMER_TIME_GANTANHAO);
			//显示自己消息体
			fragment.showMySelfConversationInList(userInfo.getUserName(),userInfo.getUserPic(),contentMap,0,abTimerLoadingTask, Constants.MSG_STATUS_SENDING, abTimerGantanhaoTask);
		} else {
			// 初始化消息状态按照msgStatus
			contentMap.put("msgStatus",String.valueOf(Constants.MSG_STATUS_GANTANHAO));
			ABMobileUtil.hideIMM(context);
			if (fragment!= null) {
				fragment.showConversationInList(userInfo.getUserName(), userInfo.getUserPic(), contentMap, 0);
			}
		}
	}

	/**
	 *  重发消息，进入此函数，需要删除发送失败消息列表该消息
	 * @param context
	 * @param mediaType
	 * @param localFsPath
	 * @param timeStamp
	 * @param localFilePath
	 */
	public static void doAgainSendConversationMsg(Activity context, String mediaType, String localFsPath, String timeStamp, String localFilePath) {
		ChatMainActivity chatMainActivity = ChatServiceActivity.getChatActivity();
		ChatMainFragment chatMainFragment = ChatServiceActivity.getChatFragment();

		// Each host first drops its failed entry, matched by the old timeStamp, then the message is
		// resent once under a new timestamp.
		if (chatMainActivity != null) {
			// 文本类型
			if (Constants.TypeText.equals(mediaType)) {
				deleteChatMainSendFailMsg(chatMainActivity, timeStamp);
				sendTxtConversationMsg(mediaType, localFsPath, context, chatMainActivity, chatMainFragment);
			} else {
				deleteChatMainSendFailMsg(chatMainActivity, timeStamp);
				sendMediaConversationMsg(mediaType, localFsPath, localFilePath, context, chatMainActivity, chatMainFragment);
			}
		}

		// The fragment branch always removes its failed entry, but sends only when no activity
		// exists. With both hosts open, the message is therefore sent once, by the activity
		// branch, which still passes the fragment along so that an offline failure is shown in
		// both.
		if (chatMainFragment != null) {
			// 文本类型
			if (Constants.TypeText.equals(mediaType)) {
				deleteOPChatMainSendFailMsg(chatMainFragment, timeStamp);
				if (chatMainActivity == null) {
					sendTxtConversationMsg(mediaType, localFsPath, context, chatMainActivity, chatMainFragment);
				}
			} else {
				deleteOPChatMainSendFailMsg(chatMainFragment, timeStamp);
				if (chatMainActivity == null) {
					sendMediaConversationMsg(mediaType, localFsPath, localFilePath, context, chatMainActivity, chatMainFragment);
				}
			}
		}
	}

	/**
	 * Removes only the first entry whose dateStamp equals timeStamp. Entries that are null or have
	 * an empty stamp are skipped. The break matters: the loop bound conversionSize is fixed, so
	 * after a removal the list is shorter and going on would read past its end. A null or empty
	 * list is still passed back and refreshed.
	 */
	private static void deleteChatMainSendFailMsg(ChatMainActivity activity, String timeStamp) {
		ArrayList<ChatMsg> datalistTmp = activity.getConversationDataList();
		if (datalistTmp != null && datalistTmp.size() > 0) {
			int conversionSize= datalistTmp.size();
			for (int i = 0; i < conversionSize; i++) {
				ChatMsg chatMsgTmp = datalistTmp.get(i);
				if (chatMsgTmp != null && !CommonUtils.isEmpty(chatMsgTmp.getDateStamp())) {
					if (chatMsgTmp.getDateStamp().equals(timeStamp)) {
						datalistTmp.remove(i);
						break;
					}
				}
			}
		}
		activity.setConversationDataList(datalistTmp);
		activity.refresConversationListView();
	}

	/**
	 * Fragment counterpart of deleteChatMainSendFailMsg, with the same first-match removal and
	 * break.
	 */
	private static void deleteOPChatMainSendFailMsg(ChatMainFragment fragment, String timeStamp) {
		ArrayList<ChatMsg> opDatalistTmp = fragment.getConversationDataList();
		if (opDatalistTmp != null && opDatalistTmp.size() > 0) {
			int conversionSize= opDatalistTmp.size();
			for (int i = 0; i < conversionSize; i++) {
				ChatMsg chatMsgTmp = opDatalistTmp.get(i);
				if (chatMsgTmp != null && !CommonUtils.isEmpty(chatMsgTmp.getDateStamp())) {
					if (chatMsgTmp.getDateStamp().equals(timeStamp)) {
						opDatalistTmp.remove(i);
						break;
					}
				}
			}
		}
		fragment.setConversationDataList(opDatalistTmp);
		fragment.refresConversationListView();
	}

	/**
	 * 发送文本消息
	 * @param mediaType
	 * @param localFsPath
	 * @param context
	 * @param activity
	 * @param fragment
	 */
	private static void sendTxtConversationMsg(String mediaType, String localFsPath, Activity context, ChatMainActivity activity, ChatMainFragment fragment) {
		// Builds a fresh map, so the resent entry carries the new timestamp rather than the failed
		// one. This method is reached only with TypeText, so "imgFlag" is not set on these calls.
		Map<String, String> resendContentMap = new HashMap<>();
		long againTimeStamp = System.currentTimeMillis();
		if (!Constants.TypeText.equals(mediaType)) {
			resendContentMap.put("imgFlag", mediaType);
		}
		resendContentMap.put("timeStamp",String.valueOf(againTimeStamp));
		resendContentMap.put("msg",localFsPath);
		ABMobileUtil.hideIMM(context);

		if(ABMqttUtil.isNetworkAvailable(context)) {
			if(Constants.TypeText.equals(mediaType)){
				//界面消息显示!
				disponseShowMySelfConversationInList(resendContentMap,context);
			}
			// The request carries againTimeStamp, the same value stored in the map under
			// "timeStamp", which ties the network send to the entry just shown and to its timers.
			CBConversationCommand clientRequest = new CBConversationCommand(localFsPath,mediaType, againTimeStamp);
    		NetController.getInstance().sendClientRequest(clientRequest);
		} else {
			//模拟用户下行消息操作
			resendContentMap.put("msgStatus",String.valueOf(Constants.MSG_STATUS_GANTANHAO));
			UserInfo userInfo = ElvaServiceController.getInstance().getUserInfo();

			if(activity != null){
				activity.showConversationInList(userInfo.getUserName(),userInfo.getUserPic(),resendContentMap,0);
			}

			if(fragment != null){
				fragment.showConversationInList(userInfo.getUserName(),userInfo.getUserPic(),resendContentMap,0);
			}
		}
	}

	/**
	 * 发送媒体消息
	 * @param mediaType
	 * @param localFsPath
	 * @param localFilePath
	 * @param context
	 * @param activity
	 * @param fragment
	 */
	private static void sendMediaConversationMsg(String mediaType, String localFsPath, String localFilePath, Activity context, ChatMainActivity activity, ChatMainFragment fragment) {
		long againTimeStamp = System.currentTimeMillis();
		// Prefers localFilePath and falls back to localFsPath when it is empty. For example, with
		// localFilePath "" and localFsPath a local path, filePath becomes that path.
		String filePath = CommonUtils.isEmpty(localFilePath) ? localFsPath : localFilePath;

		// wifi/4g & network is good
		if (ABMqttUtil.isNetworkAvailable(context)) {
			// 同一时间已经发送出去的消息 本地URL不为空，ret包含http则直接发送
			if (!CommonUtils.isEmpty(localFsPath) && ABImageUtil.isUrl(localFsPath) && !CommonUtils.isEmpty(filePath)) {
				ABMediaUtil.addRefreshShowMyConversationInList(context,
						new File(ABImageUtil.getRealLocalFilePath(filePath)),
						mediaType,
						String.valueOf(againTimeStamp));
				ABMobileUtil.hideIMM(context);
				CBConversationCommand clientRequest = new CBConversationCommand(localFsPath, mediaType, againTimeStamp);
				NetController.getInstance().sendClientRequest(clientRequest);
			} else {
				// 同一时间已经发送出去的消息 本地URL不为空，但ret不包含http,则发送之前先上传图片或是视频
				if (!CommonUtils.isEmpty(filePath)) {
					if (Constants.TypeImage.equals(mediaType)) {
						ABMediaUtil.startUploadTask(context,
								new File(ABImageUtil.getRealLocalFilePath(
										filePath)),
								mediaType,
								String.valueOf(againTimeStamp),
								"Upload-Image");
					} else if (Constants.TypeVedio.equals(mediaType)) {
						ABMediaUtil.startUploadTask(context,
								new File(ABImageUtil.getRealLocalFilePath(
										filePath)),
								mediaType,
								String.valueOf(againTimeStamp),
								"Upload-Vedio");
					}
				}
			}
		} else {
			// 无网络直接发送失败
			notNetErrSendMediaMsg(mediaType, filePath, context, againTimeStamp, activity, fragment);
		}
	}

	/**
	 * 无网时，本地显示图片或视频发送失败
	 * @param mediaType
	 * @param filePath
	 * @param context
	 * @param againTimeStamp
	 * @param activity
	 * @param fragment
	 */
	private static void notNetErrSendMediaMsg(String mediaType, String filePath, Activity context, long againTimeStamp, ChatMainActivity activity, ChatMainFragment fragment) {
		// The map uses filePath as "msg", so an offline failure displays the local file rather
		// than a remote URL.
		UserInfo userInfo = ElvaServiceController.getInstance().getUserInfo();
		Map<String, String> retContentUpload = new HashMap<>();
		retContentUpload.put("msg",filePath);
		retContentUpload.put("imgFlag", mediaType);
		retContentUpload.put("timeStamp",String.valueOf(againTimeStamp));
		retContentUpload.put("msgStatus",String.valueOf(Constants.MSG_STATUS_GANTANHAO));
		ABMobileUtil.hideIMM(context);

		if (activity != null) {
			activity.showConversationInList(userInfo.getUserName(), userInfo.getUserPic(), retContentUpload,0);
		}

		if (fragment != null) {
			fragment.showConversationInList(userInfo.getUserName(), userInfo.getUserPic(), retContentUpload, 0);
		}
	}

	/**
	 * 获取发送消息失败数据，供用户重发
	 * @return
	 */
	public static ArrayList<ChatMsg> getConversationFailSendMsgListData(){
		// When both hosts exist, the fragment's result replaces the activity's. With neither, an
		// empty list is returned.
		ArrayList<ChatMsg> tempConversionDataList = new ArrayList<>();
		ChatMainActivity chatActivityTmp = ChatServiceActivity.getChatActivity();
		ChatMainFragment chatFragmentTmp = ChatServiceActivity.getChatFragment();

		if (chatActivityTmp != null) {
			tempConversionDataList = getConversationFailSendMsgListTempData(chatActivityTmp.getConversationDataList());
		}

		if (chatFragmentTmp != null) {
			tempConversionDataList = getConversationFailSendMsgListTempData(chatFragmentTmp.getConversationDataList());
		}
		return tempConversionDataList;
	}

	/**
	 * AB FAQ & OP 用户重发消息策略：数据筛选
	 * @param datalistTmp
	 * @return
	 */
	private static ArrayList<ChatMsg> getConversationFailSendMsgListTempData(ArrayList<ChatMsg> datalistTmp) {
		// Returns a new list holding the same ChatMsg objects whose status is LOADING (1),
		// GANTANHAO (2) or SENDING (4). Delivered messages (3) and null entries are left out.
		ArrayList<ChatMsg> tempConversionDataList = new ArrayList<>();
		if (datalistTmp != null && datalistTmp.size() > 0) {
			int conversionSize= datalistTmp.size();
			for (int i = 0; i < conversionSize; i++) {
				ChatMsg chatMsgTmp = datalistTmp.get(i);
				if (chatMsgTmp != null &&
						((chatMsgTmp.getMsgStatus() == Constants.MSG_STATUS_LOADING)
								|| (chatMsgTmp.getMsgStatus() == Constants.MSG_STATUS_GANTANHAO)
								|| (chatMsgTmp.getMsgStatus() == Constants.MSG_STATUS_SENDING))
				) {
					tempConversionDataList.add(chatMsgTmp);
				}
			}
		}
		return tempConversionDataList;
	}

}
