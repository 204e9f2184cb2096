/*
 * Renders one chat message as a star-rating evaluation card whose texts and reason choices come
 * from the EvaluationInfo held by the ElvaServiceController singleton. init looks up the views and
 * process fills them, so init must run first, and both do nothing when no EvaluationInfo is
 * available. A message with a stored star count is shown read-only with its saved rating and
 * reason. Otherwise a shared EvaluationListener lets the user rate, shows reason buttons for low
 * ratings, and on submit writes star and reason id back into the message and sends them through
 * the chat activity.
 */
package com.miraro.chatbot.view.view;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.miraro.chatbot.ChatMainActivity;
import com.miraro.chatbot.controller.ElvaServiceController;
import com.miraro.chatbot.model.ChatMsg;
import com.miraro.chatbot.model.EvaluationInfo;
import com.miraro.chatbot.utils.ResUtils;
import com.miraro.chatbot.view.ChatServiceActivity;

import java.util.ArrayList;
import java.util.List;

public class EvaluationView extends AbstractMsgView {
    private TextView intro;
    private RatingBar ratingBar;
    private TextView hatedTv;
    private TextView lovedTv;
    private RadioGroup evaluationRg;
    private ImageButton submitBtn;

    private List<RadioButton> radioButtonList;
    /**
     * Read from the controller in init; when it is null, init leaves every view field unset and
     * process returns at once, so neither touches the layout.
     */
    private EvaluationInfo evaluationInfo;

    public EvaluationView(Context context, ChatMsg msg) {
        super(context, msg, "ab__evaluation");
    }

    @Override
    protected void init() {
        evaluationInfo = ElvaServiceController.getInstance().getEvaluationInfo();
        if (evaluationInfo == null) return;
        intro = layout.findViewById(ResUtils.getId(context, "id", "tv_evaluation"));
        ratingBar = layout.findViewById(ResUtils.getId(context, "id", "ratingBar1"));
        hatedTv = layout.findViewById(ResUtils.getId(context, "id", "tv_evaluation_hated"));
        lovedTv = layout.findViewById(ResUtils.getId(context, "id", "tv_evaluation_loved"));
        evaluationRg = layout.findViewById(ResUtils.getId(context, "id", "rg_evaluation"));
        submitBtn = layout.findViewById(ResUtils.getId(context, "id", "rl_btn_evaluation"));
        // Filled in process in the same order as getDetails(), so index i of this list, child i of
        // evaluationRg and detail i all refer to the same reason.
        radioButtonList = new ArrayList<>();
    }

    @Override
    protected void process() {
        if (evaluationInfo == null) return;
        // 初始化评价内容
       intro.setText(evaluationInfo.getTip());
       hatedTv.setText(evaluationInfo.getDisLike());
       lovedTv.setText(evaluationInfo.getLike());
        List<EvaluationInfo.EvaluationDetail> details = evaluationInfo.getDetails();
        for (EvaluationInfo.EvaluationDetail detail:details) {
            RadioButton radioButton = new RadioButton(context);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            radioButton.setLayoutParams(params);
            radioButton.setText(detail.getMsg());
            evaluationRg.addView(radioButton);
            radioButtonList.add(radioButton);
        }
        // A positive star count is only stored by onClick, so this branch replays an evaluation
        // that was already submitted, with the bar locked and no submit button.
        if (msg.getStarIndex() > 0) {
            ratingBar.setIsIndicator(true);
            submitBtn.setVisibility(View.GONE);
            ratingBar.setRating(msg.getStarIndex());
            // 禁止 点击事件
            if (msg.getChooseId() == 0){
                // A chooseId of 0 is what onClick stores when the rating was above the detail
                // threshold, meaning no reason was picked, so the reason group is hidden.
                evaluationRg.setVisibility(View.GONE);
            } else {
                for (RadioButton r:radioButtonList) {r.setClickable(false);}
                for (int i = 0; i < radioButtonList.size(); i++) {
                    RadioButton r = radioButtonList.get(i);
                    // Matches by detail id, not by position, so the saved reason is checked even
                    // though ids need not equal indexes.
                    if (msg.getChooseId() == details.get(i).getId()) {
                        r.setChecked(true);
                    }
                    r.setClickable(false);
                }
            }
        } else {
            // One listener instance serves both the bar and the button, so the star value set in
            // onRatingChanged is the one onClick submits.
            EvaluationListener listener = new EvaluationListener();
            submitBtn.setOnClickListener(listener);
            ratingBar.setOnRatingBarChangeListener(listener);
            evaluationRg.setVisibility(View.GONE);

            ChatMainActivity mainActivity = ChatServiceActivity.getChatActivity();
            if (mainActivity != null) {
                // Turned off while the evaluation is pending; onClick turns it back on after
                // sending.
                mainActivity.setBottomArena(false);
            }
        }
        // 评论反馈显示
        if(msg.getCommentStatus() == 2)
        {
            if(1 == msg.getFeedbackFlag())
            {
                //设置显示
                RelativeLayout resultBg = (RelativeLayout) layout
                        .findViewById(ResUtils.getId(context, "id", "ab__msg_critic_result2"));
                TextView resultText = (TextView) layout.findViewById(ResUtils.getId(context, "id", "ab__critic_result2"));
                resultBg.setVisibility(View.VISIBLE);
                resultText.setTextColor(Color.BLACK);
                resultText.setTextSize(10);
                resultText.setText(msg.getFeedbackStr()); //设置内容
            }
        }


    }

    /**
     * 评分 和 点击事件 统一管理
     */
    class EvaluationListener implements RatingBar.OnRatingBarChangeListener, View.OnClickListener {
        private int id ;
        private int star = 5; //  默认五颗星，(至少要一颗星时才会触发点击事件)
        @Override
        public void onRatingChanged(RatingBar ratingBar, float v, boolean fromUser) {
            // The float rating is truncated, e.g. 3.5 becomes 3.
            star = (int) v;
            if (star == 0){
                evaluationRg.setVisibility(View.GONE);
                submitBtn.setVisibility(View.GONE);
                return;
            }
            // Example with getDetailStar() equal to 3: a rating of 2 shows the reasons with the
            // first one preselected, while a rating of 4 hides them and the submit will send
            // reason id 0.
            if (star <= evaluationInfo.getDetailStar()) {
                if (evaluationRg.getVisibility() != View.VISIBLE)
                    evaluationRg.setVisibility(View.VISIBLE);
                evaluationRg.clearCheck();
                /**
                 * 清空所有选中状态后，默认选中 evaluationRg 的第一个按钮
                 */
                RadioButton r = ((RadioButton)evaluationRg.getChildAt(0));
                r.setChecked(true);
            } else if (evaluationRg.getVisibility() != View.GONE)
                evaluationRg.setVisibility(View.GONE);
            if (submitBtn.getVisibility() != View.VISIBLE) {
                submitBtn.setVisibility(View.VISIBLE);
            }
            /**
             * 评价星级显示，问题选项显示。全以一次后需要让ListView焦点在最下方。以显示出提交按钮
             */
            if (ChatServiceActivity.getChatActivity() != null){
                // Scrolls the message list to its last item so the newly shown reasons and submit
                // button come into view.
                ListView listView = ChatServiceActivity.getChatActivity().msgListView;
                listView.setSelection(listView.getCount() - 1);
            }
        }

        @Override
        public void onClick(View view) {
            // Uses the same threshold as onRatingChanged, so a reason is read only when the group
            // was visible; the checked child's index selects the detail whose id is sent.
            if (star <= evaluationInfo.getDetailStar()) {
                for (int i=0;i<evaluationRg.getChildCount();i++){
                    if(((RadioButton)evaluationRg.getChildAt(i)).isChecked()){
                        id = evaluationInfo.getDetails().get(i).getId();
                        break;
                    }
                }
            } else {
                id = 0;
            }

            // Locks the card before sending; storing star and id in msg makes a later render of
            // this message take the read-only branch.
            for (RadioButton r:radioButtonList) {
                r.setClickable(false);
            }
            ratingBar.setIsIndicator(true);
            submitBtn.setVisibility(View.GONE);
            msg.setStarIndex(star);
            msg.setChooseId(id);
            if (ChatServiceActivity.getChatActivity() != null) {
                ChatServiceActivity.getChatActivity().sendEvaluation(star, id);
                ChatServiceActivity.getChatActivity().setBottomArena(true);
            }

        }
    }
}
