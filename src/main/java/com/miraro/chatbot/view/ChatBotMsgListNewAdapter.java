package com.miraro.chatbot.view;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.miraro.chatbot.model.ChatMsg;
import com.miraro.chatbot.view.view.AbstractMsgView;
import com.miraro.chatbot.view.view.EvaluationView;
import com.miraro.chatbot.view.view.LeftView;
import com.miraro.chatbot.view.view.MiddleView;
import com.miraro.chatbot.view.view.RightView;

import java.util.List;

/**
 * Chat list of the bot and of the agent conversation. The row view follows ChatMsg.getDirect():
 * 0 the user's own message (RightView), 1 a received bot or agent message (LeftView), 10 the
 * conversation evaluation (EvaluationView), any other value a centred notice (MiddleView). A new
 * row is built on each call; EvaluationView keeps its input in static fields for that reason.
 */
public class ChatBotMsgListNewAdapter extends BaseAdapter {

	private Activity context;
	private List<ChatMsg> msgList;

	public ChatBotMsgListNewAdapter(Activity context, List<ChatMsg> msgList) {
		this.context = context;
		this.msgList = msgList;
	}

	@Override
	public int getCount() {
		return msgList == null ? 0 : msgList.size();
	}

	@Override
	public Object getItem(int position) {
		return msgList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ChatMsg msg = msgList.get(position);
		AbstractMsgView msgView;
		switch (msg.getDirect()) {
		case 0:
			msgView = new RightView(context, msg);
			break;
		case 1:
			msgView = new LeftView(context, msg);
			break;
		case 10:
			msgView = new EvaluationView(context, msg);
			break;
		default:
			msgView = new MiddleView(context, msg);
			break;
		}
		return msgView.getView();
	}
}
