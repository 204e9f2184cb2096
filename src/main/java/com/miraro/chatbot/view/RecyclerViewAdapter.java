/*
 * Lists the FAQs of one section, which are read once from ElvaYYDbData when the adapter is built.
 * Each row shows the FAQ's title, its last update time formatted as a date, and an optional image
 * loaded through ImageLoader. Tapping a row asks the ListFragment to display that FAQ by its id.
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

    private Context mContext;
    private ListFragment listFragment;
	private List<Faq> faqList;
    /**
     * faqList may come back null, in which case getCount reports 0 and getView returns null.
     */
    public RecyclerViewAdapter(Context context, String cateId,ListFragment listFragment) {
        this.mContext = context;
        this.listFragment = listFragment;
        ElvaYYDbData elvaYYDbData = new ElvaYYDbData();
		faqList = elvaYYDbData.getFaqListBySectionId(cateId);
    }
    @Override
    public int getCount() {
    	if(faqList != null){
    		return faqList.size();
    	}
    	return 0;
    }
	@Override
	public Object getItem(int position) {
		return faqList.get(position);
	}
	@Override
	public long getItemId(int position) {
		return position;
	}
	/**
	 * Row views are looked up by resource name through ResUtils only when a new row is inflated;
	 * recycled rows reuse the ViewHolder stored in their tag.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if(faqList == null){
			return null;
		}
		ViewHolder vh = null;
		if (convertView == null) {
			vh = new ViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(ResUtils.getLayoutId(mContext, "ab_op_list_item_layout"), null);
			vh.ll_op_listview_item = (LinearLayout) convertView.findViewById(ResUtils.getId(convertView.getContext(),
					 "id", "ll_op_listview_item"));
			vh.tvTitle = (TextView) convertView.findViewById(ResUtils.getId(
					convertView.getContext(), "id", "elva_card_title"));
			vh.tvDate = (TextView) convertView.findViewById(ResUtils.getId(
					convertView.getContext(), "id", "elva_card_date"));		
			vh.img = (ImageView) convertView.findViewById(ResUtils.getId(
					convertView.getContext(), "id", "elva_card_img"));
			
			convertView.setTag(vh);
		} else {
			vh = (ViewHolder) convertView.getTag();
		}
		vh.tvTitle.setText(faqList.get(position).getTitle());
		// lastUpdateTime is parsed as epoch milliseconds, so "0" shows "1970-01-01" in the default
		// time zone. An empty value clears the text so a recycled row does not keep an old date.
		if(!CommonUtils.isEmpty(faqList.get(position).getLastUpdateTime())){
		    vh.tvDate.setText(getDateToString(Long.parseLong(faqList.get(position).getLastUpdateTime())));
		} else {
		    vh.tvDate.setText("");
		}
           String imgUrl = faqList.get(position).getImgUrl();
           // Cancels any pending load and clears the drawable, so a recycled row does not show the
           // previous row's image while loading or when this FAQ has no image.
           ImageLoader.getInstance().cancelDisplayTask(vh.img);
           vh.img.setImageDrawable(null);
         	if (!CommonUtils.isEmpty(faqList.get(position).getImgUrl())) {
				if (!TextUtils.isEmpty(imgUrl)) {
					try {
						DisplayImageOptions options = new DisplayImageOptions.Builder()
								.cacheInMemory(true).cacheOnDisk(true).build();
						ImageLoader.getInstance().displayImage(imgUrl, vh.img,
								options, null);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				if(!CommonUtils.isEmpty(faqList.get(position).getLastUpdateTime())){
					vh.tvDate
							.setText(getDateToString(Long.parseLong(faqList.get(position).getLastUpdateTime())));
				}

        	}   
            
				// The listener is replaced on every bind, so a tap always uses this binding's
				// position.
				vh.ll_op_listview_item.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View view) {
						if(listFragment !=null) {
							listFragment.displayFaq(faqList.get(position).getFaqId());
						}
					}
				});
        
		return convertView;
   
	}
    
	public static class ViewHolder {
		TextView tvTitle;
		TextView tvDate;
		ImageView img;
		LinearLayout ll_op_listview_item;
	}

	/**
	 * A new SimpleDateFormat is created on each call and uses the default locale and time zone.
	 */
	private static String getDateToString(long time) {
		Date d = new Date(time);
		SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd");
		return sf.format(d);
	}

}
