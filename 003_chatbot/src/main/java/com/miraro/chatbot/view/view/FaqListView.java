/*
 * Builds one clickable row for a FAQ or a section. getView inflates the row layout and sets the
 * title, highlighting the static search text when it is not empty, and right-aligns the title
 * under an Arabic locale. A tap routes through the FAQActivity returned by ChatServiceActivity:
 * parent sections open their sub-section list, other sections open their FAQ list, and FAQs open
 * the single FAQ.
 */
package com.miraro.chatbot.view.view;

import android.content.Context;
import android.text.SpannableString;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.miraro.chatbot.FAQActivity;
import com.miraro.chatbot.db.model.AbstractFaq;
import com.miraro.chatbot.db.model.Faq;
import com.miraro.chatbot.db.model.Section;
import com.miraro.chatbot.utils.CommonUtils;
import com.miraro.chatbot.utils.ResUtils;
import com.miraro.chatbot.view.ChatServiceActivity;

import java.util.Locale;

public class FaqListView {
	private Context context;
	/**
	 * Shared by every instance, so setting it changes the highlighting of all rows built
	 * afterwards.
	 */
	public static String text = "";
	private AbstractFaq faq;

	public FaqListView(Context context, AbstractFaq faq) {
		this.context = context;
		this.faq = faq;
	}

	public LinearLayout getView() {
		int item = ResUtils.getId(context, "layout", "garrimex_faq_list");

		LinearLayout ll = new LinearLayout(context);
		LayoutInflater vi = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// If the inflater service is unavailable, nothing is inflated and the view lookups below
		// return null.
		if (vi != null) {
			vi.inflate(item, ll, true);
		}
		RelativeLayout rl = (RelativeLayout) ll.findViewById(ResUtils.getId(
				context, "id", "ab__faq_list_rl"));
		TextView textView = (TextView) ll.findViewById(ResUtils.getId(context,
				"id", "ab__faq_list_tv"));

		if (!CommonUtils.isEmpty(text)) {
			SpannableString colorString = CommonUtils.matcherSearchText(
					faq.getTitle(), text);
			textView.setText(colorString);
		} else {
			textView.setText(faq.getTitle());
		}
		boolean isLocaleAr = "ar".equals(Locale.getDefault().getLanguage()
				.trim());
		if (isLocaleAr) {
			textView.setGravity(Gravity.RIGHT);
		}
		rl.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				FAQActivity activity = ChatServiceActivity.getFaqActivity();
				// A null activity turns the tap into a no-op. AbstractFaq types other than Section
				// and Faq are also ignored.
				if (activity != null) {
					if (faq instanceof Section) {
						Section section = (Section) faq;
						if (section.getIsParentSection()) {
							Log.e("Elva", "ParentSection: "+section.getTitle());
							activity.showSubSectionList(section.getSectionId());
						} else {
							activity.showFaqList(section.getSectionId());
						}
					} else if (faq instanceof Faq) {
						Faq currFaq = (Faq) faq;
						Log.e("Elva", "faqId: "+currFaq.getFaqId());
						activity.showFaq(currFaq.getFaqId());
					}
				}
			}
		});

		return ll;
	}
}
