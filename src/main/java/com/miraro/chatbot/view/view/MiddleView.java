/*
 * Shows a message's contents as plain text in the garrimex_msg_middle layout; init looks up the
 * text view that process then fills.
 */
package com.miraro.chatbot.view.view;

import android.app.Activity;
import android.widget.TextView;

import com.miraro.chatbot.model.ChatMsg;
import com.miraro.chatbot.utils.ResUtils;

public class MiddleView extends AbstractMsgView {
	
	private TextView textView;

	public MiddleView(Activity context, ChatMsg msg) {
		super(context, msg, "garrimex_msg_middle");
	}

	@Override
	protected void init() {
		textView = (TextView) layout.findViewById(ResUtils.getId(context, "id", "ab__msg_middle_text"));
	}

	@Override
	protected void process() {
		textView.setText(msg.getContents());
		// The int size is read as scaled pixels, TextView's default unit.
		textView.setTextSize(14);
	}
	
	

}
