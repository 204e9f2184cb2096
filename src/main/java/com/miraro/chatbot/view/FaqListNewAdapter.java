/*
 * Adapts a list of FAQ entries, whether sections or questions of any AbstractFaq subtype, to a
 * list view, building a fresh FaqListView for each row.
 */
package com.miraro.chatbot.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.miraro.chatbot.db.model.AbstractFaq;
import com.miraro.chatbot.view.view.FaqListView;

import java.util.List;

/**
 * List of sections or FAQs on the FAQ screen. Each row is a FaqListView, which handles its click.
 */
public class FaqListNewAdapter extends BaseAdapter {

	private Context context;
	/**
	 * The wildcard lets one adapter take a list of any AbstractFaq subtype; a null list shows as
	 * empty through getCount.
	 */
	private List<? extends AbstractFaq> faqList;

	public FaqListNewAdapter(Context context, List<? extends AbstractFaq> faqList) {
		this.context = context;
		this.faqList = faqList;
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
		// Ids are list positions, not FAQ ids.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// convertView is never reused, so each call inflates a new row and no state from an
		// earlier row can carry over.
		return new FaqListView(context, faqList.get(position)).getView();
	}
}
