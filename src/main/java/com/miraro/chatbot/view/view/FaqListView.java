/*
 * Builds one clickable row for an FAQ list. It inflates a row layout, shows the entry's title
 * (highlighting the static search text when that text is non-empty) and, on tap, asks the activity
 * from ChatServiceActivity.getFaqActivity() to open a subsection list, an FAQ list or a single
 * FAQ, depending on the entry's runtime type. The static text field is shared by every instance,
 * so the value set before getView runs decides the highlighting for each row built afterwards.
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
    private Context context;
    private AbstractFaq faq;
    /**
     * Shared by all rows; an empty value means titles are shown plain.
     */
    public static String text = "";

    public FaqListView(Context context, AbstractFaq faq){
        this.context = context;
        this.faq = faq;
    }

    public LinearLayout getView(){
        int itemLayout = ResUtils.getId(context, "layout", "ab__faq_list");
        LinearLayout layout = new LinearLayout(context);
        LayoutInflater vi = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (vi != null) {
            // With attachToRoot true, the inflated content becomes a child of layout, which is why
            // the findViewById calls below can find the row's views in it.
            vi.inflate(itemLayout, layout, true);
        }
        RelativeLayout rl = (RelativeLayout) layout.findViewById(ResUtils
                .getId(context, "id", "ab__faq_list_rl"));

        TextView textView = (TextView) layout.findViewById(ResUtils
                .getId(context, "id", "ab__faq_list_tv"));
        if(!CommonUtils.isEmpty(text)){
            SpannableString sp = CommonUtils.matcherSearchText(this.faq.getTitle(), text);
            textView.setText(sp);
        }else{
            textView.setText(this.faq.getTitle());
        }

        rl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The activity is fetched when the row is tapped, and if it is null the tap does
                // nothing.
                FAQActivity activity = ChatServiceActivity.getFaqActivity();
                if(activity != null){
                    if(faq instanceof Section){
                        Section section = (Section)faq;
                        // Parent sections open their subsection list and other sections open the
                        // FAQs they contain, both keyed by the section id.
                        if(section.getIsParentSection()){
                            Log.e("Elva", "ParentSection: "+section.getTitle());
                            activity.showSubSectionList(section.getSectionId());
                        }else{
                            activity.showFaqList(section.getSectionId());
                        }
                    }else if(faq instanceof Faq){
                        Faq currFaq = (Faq)faq;
                        Log.e("Elva", "faqId: "+currFaq.getFaqId());
                        activity.showFaq(currFaq.getFaqId());
                    }
                }
            }
        });

        return layout;
    }
}
