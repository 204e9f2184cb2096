package com.miraro.chatbot.timer;

import com.miraro.chatbot.utils.Constants;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Scheduled Constants.TIMER_TIME_LOADING after a conversation message is sent: if the server has
 * not acknowledged it by then, the message shows the loading spinner.
 */
public class ABLoadingTimerTask extends TimerTask {

	private final Timer timer;
	private final String timeStamp;

	public ABLoadingTimerTask(Timer timer, String timeStamp) {
		this.timer = timer;
		this.timeStamp = timeStamp;
		ABTimerManager.addTimerTask(timeStamp, this);
	}

	@Override
	public void run() {
		ABTimerManager.onTimeout(timeStamp, this, Constants.MSG_STATUS_LOADING);
		// One-shot: the Timer thread is not needed any more.
		cancel();
	}

	@Override
	public boolean cancel() {
		timer.cancel();
		return super.cancel();
	}
}
