/*
 * Builds the "points.read.balance" command with an empty parameter map. Its response goes to the
 * shared popup manager, which refreshes the reward dialog with the balance and points.
 */
package com.miraro.chatbot.reward;

import com.miraro.chatbot.controller.ABPopManager;
import com.miraro.chatbot.core.mqtt.ResponseData;
import com.miraro.chatbot.net.AbstractMsgCommand;

import java.util.HashMap;

/**
 * 读取余额和积分信息
 *
 */
public final class CBReadBalanceRewardCommand extends AbstractMsgCommand {

	public CBReadBalanceRewardCommand() {
		param = new HashMap<>();
		commandName = "points.read.balance";
	}

	@Override
	public void handleResponse(ResponseData params) {
		// 读取余额和积分，并设置信息
		ABPopManager.getInstance().refreshRewardDialog(params);
	}
}
