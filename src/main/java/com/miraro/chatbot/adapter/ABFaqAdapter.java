package com.miraro.chatbot.adapter;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.miraro.chatbot.db.model.Faq;
import com.miraro.chatbot.utils.CommonUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Suggested FAQ titles under the chat input. The typed keyword is highlighted in each title; the
 * screen's item click copies the title into the input.
 */
public class ABFaqAdapter extends BaseAdapter {

	/**
	 * The keyword typed in the chat input. The screens set it before refreshListData.
	 */
	public static String faqInputText = "";

	private Context context;
	private List<Faq> faqList = new ArrayList<Faq>();

	public ABFaqAdapter(Context context) {
		this.context = context;
	}

	public void refreshListData(List<Faq> list) {
		faqList = list;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return faqList == null ? 0 : faqList.size();
	}

	@Override
	public Object getItem(int position) {
		return faqList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView textView;
		if (convertView instanceof TextView) {
			textView = (TextView) convertView;
		} else {
			textView = new TextView(context);
			int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10,
					context.getResources().getDisplayMetrics());
			textView.setPadding(padding, padding, padding, padding);
		}
		String title = faqList.get(position).getTitle();
		if (CommonUtils.isEmpty(faqInputText)) {
			textView.setText(title);
		} else {
			textView.setText(CommonUtils.matcherSearchText(title, faqInputText));
		}
		return textView;
	}
}
