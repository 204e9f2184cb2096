/*
 * Supplies list rows for the FAQs of one section. The constructor loads the list once from
 * ElvaYYDbData, and getView binds each entry's title, date and image into a recycled row. Tapping
 * a row passes that entry's FAQ id to the ListFragment's displayFaq. The list is only assigned in
 * the constructor, so showing other data takes a new adapter.
 */
package com.miraro.chatbot.view;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.miraro.chatbot.data.ElvaYYDbData;
import com.miraro.chatbot.db.model.Faq;
import com.miraro.chatbot.op.ListFragment;
import com.miraro.chatbot.utils.CommonUtils;
import com.miraro.chatbot.utils.ResUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class RecyclerViewAdapter extends BaseAdapter {
	/**
	 * Null is treated as an empty list by getCount and getView.
	 */
	private List<Faq> faqList;
	private Context mContext;

	private ListFragment listFragment;

	/**
	 * listFragment may be null; rows then still render, but taps do nothing.
	 */
	public RecyclerViewAdapter(Context mContext, String sectionID, ListFragment listFragment) {
		this.mContext = mContext;
		this.listFragment = listFragment;
		ElvaYYDbData elvaYYDbData = new ElvaYYDbData();
		faqList = elvaYYDbData.getFaqListBySectionId(sectionID);
	}

	@Override
	public int getCount() {
		if (faqList != null)
			return faqList.size();
		else
			return 0;
	}

	@Override
	public Object getItem(int position) {
		return faqList.get(position);
	}

	@Override
	public long getItemId(final int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (faqList == null)
			return null;
		ViewHolder viewHolder;
		// A row's child views are looked up once and kept in a ViewHolder stored as the view's
		// tag. Because recycled rows reuse that holder, every field below is set again on each
		// bind so no data from a previous row remains.
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(
					ResUtils.getLayoutId(mContext,"garrimex_op_list_item_layout"), null);
			viewHolder.ll_op_listview_item = (LinearLayout) convertView.findViewById(ResUtils.getId(convertView.getContext(),
					"id", "ll_op_listview_item"));
			viewHolder.tvTitle = (TextView) convertView.findViewById(ResUtils.getId(convertView.getContext(),
					"id", "elva_card_title"));
			viewHolder.tvDate = (TextView) convertView.findViewById(ResUtils.getId(convertView.getContext(),
					"id", "elva_card_date"));
			viewHolder.img = (ImageView) convertView.findViewById(ResUtils.getId(convertView.getContext(),
					"id", "elva_card_img"));
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		viewHolder.tvTitle.setText(faqList.get(position).getTitle());
		// The update time is stored as a string of epoch milliseconds, and Long.parseLong throws
		// NumberFormatException for non-numeric text. An empty value clears the date so a recycled
		// row shows no stale date.
		if(!CommonUtils.isEmpty(faqList.get(position).getLastUpdateTime())){
			viewHolder.tvDate.setText(getDateToString(Long.parseLong(faqList.get(position).getLastUpdateTime())));
		} else {
			viewHolder.tvDate.setText("");
		}
		String imgUrl = faqList.get(position).getImgUrl();
		if(!CommonUtils.isEmpty(faqList.get(position).getImgUrl())) {
			if (!TextUtils.isEmpty(imgUrl)) {
				try {
					DisplayImageOptions options = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).build();
					ImageLoader.getInstance().displayImage(imgUrl, viewHolder.img, options, null);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if (!CommonUtils.isEmpty(faqList.get(position).getLastUpdateTime())) {
				viewHolder.tvDate.setText(getDateToString(Long.parseLong(faqList.get(position).getLastUpdateTime())));
			}
		} else {
			// Cancelling the pending load and clearing the drawable stops an image requested for
			// an earlier row from appearing in this recycled row.
			ImageLoader.getInstance().cancelDisplayTask(viewHolder.img);
			viewHolder.img.setImageDrawable(null);
		}
		// A new listener is set on every bind, so the captured position always matches the row
		// currently shown.
		viewHolder.ll_op_listview_item.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listFragment != null) {
					listFragment.displayFaq(faqList.get(position).getFaqId());
				}
			}
		});
		return convertView;
	}

	/**
	 * Formats as year-month-day in the device's default time zone, so the same timestamp can show
	 * a different day in another zone.
	 */
	private static String getDateToString(long time) {
		Date d = new Date(time);
		SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd");
		return sf.format(d);
	}

	public static class ViewHolder {
		LinearLayout ll_op_listview_item;
		TextView tvTitle;
		TextView tvDate;
		ImageView img;
	}

}
