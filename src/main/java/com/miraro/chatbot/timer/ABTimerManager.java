package com.miraro.chatbot.timer;

import com.miraro.chatbot.ChatMainActivity;
import com.miraro.chatbot.model.ChatMsg;
import com.miraro.chatbot.op.ChatMainFragment;
import com.miraro.chatbot.utils.Constants;
import com.miraro.chatbot.view.ChatServiceActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;

/**
 * Keeps the timers of each sent conversation message, keyed by the message timeStamp, until the
 * server acknowledges the message (chat.private reply with the same timeStamp) or the timers ran.
 */
public class ABTimerManager {

	private static final Map<String, List<TimerTask>> pendingTasks = new HashMap<String, List<TimerTask>>();

	/**
	 * Registers a timer task of the message; the tasks call this from their constructor.
	 */
	static synchronized void addTimerTask(String timeStamp, TimerTask task) {
		List<TimerTask> tasks = pendingTasks.get(timeStamp);
		if (tasks == null) {
			tasks = new ArrayList<TimerTask>();
			pendingTasks.put(timeStamp, tasks);
		}
		tasks.add(task);
	}

	/**
	 * Called by a task when its delay ran out: while the message is still not acknowledged it gets
	 * msgStatus. The task is dropped from the registry either way.
	 */
	static synchronized void onTimeout(String timeStamp, TimerTask task, int msgStatus) {
		List<TimerTask> tasks = pendingTasks.get(timeStamp);
		if (tasks == null || !tasks.contains(task)) {
			return;
		}
		tasks.remove(task);
		if (tasks.isEmpty()) {
			pendingTasks.remove(timeStamp);
		}
		setMsgStatus(timeStamp, msgStatus);
	}

	/**
	 * The server acknowledged the message with this timeStamp: its loading and exclamation-mark
	 * timers are cancelled (with their Timer threads) and the message is shown as sent.
	 */
	public static synchronized void initiativeReleaseResources(String timeStamp) {
		List<TimerTask> tasks = pendingTasks.remove(timeStamp);
		if (tasks != null) {
			for (TimerTask task : tasks) {
				task.cancel();
			}
		}
		setMsgStatus(timeStamp, Constants.MSG_STATUS_SUCCESS);
	}

	/**
	 * Sets the status of the conversation message with this timeStamp on the open chat screen and
	 * redraws the conversation list.
	 */
	private static void setMsgStatus(String timeStamp, int msgStatus) {
		ChatMainActivity chatActivity = ChatServiceActivity.getChatActivity();
		ChatMainFragment chatFragment = ChatServiceActivity.getChatFragment();
		if (chatActivity != null && setMsgStatus(chatActivity.getConversationDataList(), timeStamp, msgStatus)) {
			chatActivity.refresConversationListView();
		}
		if (chatFragment != null && setMsgStatus(chatFragment.getConversationDataList(), timeStamp, msgStatus)) {
			chatFragment.refresConversationListView();
		}
	}

	private static boolean setMsgStatus(List<ChatMsg> list, String timeStamp, int msgStatus) {
		if (list == null || timeStamp == null) {
			return false;
		}
		for (ChatMsg msg : list) {
			if (msg != null && timeStamp.equals(msg.getDateStamp())) {
				msg.setMsgStatus(msgStatus);
				return true;
			}
		}
		return false;
	}
}
