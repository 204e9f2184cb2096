package com.miraro.chatbot.view.view;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;

import com.miraro.chatbot.model.ChatMsg;
import com.miraro.chatbot.utils.ResUtils;

/**
 * One row of the chat list. The constructor inflates the named layout, then init() looks up the
 * row's views and process() fills them from the message.
 */
public abstract class AbstractMsgView {

	protected Activity context;
	protected ChatMsg msg;
	protected View layout;

	public AbstractMsgView(Activity context, ChatMsg msg, String layoutName) {
		this.context = context;
		this.msg = msg;
		this.layout = LayoutInflater.from(context).inflate(ResUtils.getLayoutId(context, layoutName), null);
		init();
		process();
	}

	protected abstract void init();

	protected abstract void process();

	public View getView() {
		return layout;
	}
}
