/*
 * Builds the "points.send.reward" command, which carries the points amount as a string under
 * "reward_points". The response goes to the shared popup manager, which updates the pay-reward
 * dialog from its status.
 */
package com.miraro.chatbot.reward;

import com.miraro.chatbot.controller.ABPopManager;
import com.miraro.chatbot.core.mqtt.ResponseData;
import com.miraro.chatbot.net.AbstractMsgCommand;

import java.util.HashMap;

/**
 * 发送给后台，支付积分信息
 *
 */
public final class CBSendRewardCommand extends AbstractMsgCommand {

	public CBSendRewardCommand(String reward_points) {
	    param = new HashMap<>();
	    param.put("reward_points", reward_points);
	    commandName = "points.send.reward";
	}

	@Override
	public void handleResponse(ResponseData params) {
		//根据不同的status_code，设置状态
		ABPopManager.getInstance().refreshPayRewardDialog(params);
	}
}
