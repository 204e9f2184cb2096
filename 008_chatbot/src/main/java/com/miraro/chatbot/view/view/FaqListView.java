/*
 * Builds one clickable row for an FAQ or section entry. It inflates a layout looked up by resource
 * name and shows the entry's title with the current search text highlighted in a fixed color. A
 * tap hands off to the FAQ activity that ChatServiceActivity holds. The search text is static and
 * read only inside getView, so a new value affects rows built afterwards and leaves existing rows
 * unchanged.
 */
package com.miraro.chatbot.view.view;

import android.content.Context;
import android.text.SpannableString;
import android.util.Log;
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

public class FaqListView {

    /**
     * Shared by every instance. Callers set it before building rows so that matches in each title
     * are highlighted.
     */
    public static String text = "";
    /**
     * ARGB color literal with a full alpha byte, passed to the highlighter for matched text.
     */
    public static final int textColor = 0xfff59701;
    private Context context;
    private AbstractFaq faq;

    public FaqListView(Context context, AbstractFaq faq){
        this.context = context;
        this.faq = faq;
    }


    public LinearLayout getView(){
        int itemLayout = ResUtils.getId(context, "layout", "ab__faq_list");
        LinearLayout layout = new LinearLayout(context);
        LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        vi.inflate(itemLayout,layout,true);
        RelativeLayout rl = (RelativeLayout) layout.findViewById(ResUtils.getId(context, "id", "ab__faq_list_rl"));
        TextView textView = (TextView) layout.findViewById(ResUtils.getId(context, "id", "ab__faq_list_tv"));
        SpannableString colorString = CommonUtils.matcherSearchText(textColor, faq.getTitle(), text);
        textView.setText(colorString);

        rl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With no FAQ activity available the tap does nothing.
                FAQActivity activity = ChatServiceActivity.getFaqActivity();
                if (activity != null) {
                    // Parent sections open their sub-section list and leaf sections open their FAQ
                    // list. A plain Faq opens the single article. Other AbstractFaq subtypes are
                    // ignored.
                    if (faq instanceof Section) {
                        Section section = (Section) faq;
                        if (section.getIsParentSection()) {
                            Log.e("elva","ParentSection: " + section.getTitle());
                            activity.showSubSectionList(section.getSectionId());
                        } else {
                            activity.showFaqList(section.getSectionId());
                        }
                    } else if (faq instanceof Faq) {
                        Faq currFaq = (Faq) faq;
                        Log.e("elva","faqId: " + currFaq.getFaqId());
                        activity.showFaq(currFaq.getFaqId());
                    }
                }
            }
        });

        return layout;
    }


}
