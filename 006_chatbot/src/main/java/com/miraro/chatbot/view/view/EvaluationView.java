/*
 * Shows a chat message that asks the user to rate the conversation. It has a star bar, up to ten
 * feedback chips and a suggestion box, and it sends the result through the chat activity or the
 * chat fragment. init() fetches the evaluation settings from ElvaServiceController and binds the
 * views. process() then either shows a rating already stored on the message, opens an editable
 * rating, or restores one that was in progress. The selections live in static fields shared by
 * every instance, so a rebuilt view gets back its star, chips and text until
 * setClearCurrentCheckedData() resets them. The getDetailStar() threshold decides whether the
 * chips are shown and whether chips and text are sent.
 */
package com.miraro.chatbot.view.view;

import android.app.Activity;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.miraro.chatbot.ChatMainActivity;
import com.miraro.chatbot.controller.ElvaServiceController;
import com.miraro.chatbot.model.ChatMsg;
import com.miraro.chatbot.model.EvaluationInfo;
import com.miraro.chatbot.op.ChatMainFragment;
import com.miraro.chatbot.utils.ABMobileUtil;
import com.miraro.chatbot.utils.CommonUtils;
import com.miraro.chatbot.utils.ResUtils;
import com.miraro.chatbot.view.ChatServiceActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 评价View
 */
public class EvaluationView extends AbstractMsgView implements View.OnClickListener {

    /**
     * Evaluation settings taken from the controller in init(). When this is null, both init() and
     * process() return at once, so no view field is bound or used.
     */
    private EvaluationInfo evaluationInfo;
    /**
     * Feedback options that fill the chip slots in order. It starts as an empty list, and init()
     * replaces it with evaluationInfo.getDetails(), which may be null; every reader checks for
     * null and for size before use.
     */
    private List<EvaluationInfo.EvaluationDetail> details = new ArrayList<>();

    /**
     * Hands the activity, the message and the resource name garrimex_evaluation to
     * AbstractMsgView, which supplies the layout, context and msg fields used below.
     */
    public EvaluationView(Activity context, ChatMsg msg) {
        super(context, msg,  "garrimex_evaluation");
    }

    private TextView intro, hatedTv, lovedTv;
    private RatingBar ratingBar;
    private ImageButton submitBtn, rateBtn;
    private LinearLayout ll_evaluation_feedback;

    /**
     * Ten fixed chip slots, where slot N shows entry N-1 of details. This class only ever sets
     * them VISIBLE, in setShowEvaluationText*, and never hides a single chip.
     */
    private CheckedTextView ctv_evaluation_suggest_one,
            ctv_evaluation_suggest_two,
            ctv_evaluation_suggest_three,
            ctv_evaluation_suggest_four,
            ctv_evaluation_suggest_five,
            ctv_evaluation_suggest_six,
            ctv_evaluation_suggest_seven,
            ctv_evaluation_suggest_eight,
            ctv_evaluation_suggest_nine,
            ctv_evaluation_suggest_ten;

    private EditText et_evaluation_suggest;
    /**
     * Static, so one flag serves every EvaluationView. While it is false, the next process() call
     * takes the first-time branch. process() sets it to true, and only
     * setClearCurrentCheckedData() sets it back to false.
     */
    public static boolean isNeedCloseReview;
    /**
     * Last star the user picked, as an int. 0 means no pick yet, and then the EvaluationListener
     * constructor falls back to the controller's evaluateStar.
     */
    public static int currentStar;
    /**
     * Last text typed into the suggestion box, copied back into the EditText when process()
     * restores a view. setStar empties it when the star rises above the threshold.
     */
    public static String currentEvaluationSuggest = "";
    /**
     * Server ids of the details shown in each slot, written by setShowEvaluationText*. A slot with
     * no detail keeps 0. On check, setClickText* copies the slot's id into the EvaluationDetail it
     * puts in feedbackMap.
     */
    private int feedback_id_one = 0, feedback_id_two = 0,
            feedback_id_three = 0, feedback_id_four = 0,
            feedback_id_five = 0, feedback_id_six = 0,
            feedback_id_seven = 0, feedback_id_eight = 0,
            feedback_id_nine = 0, feedback_id_ten = 0;

    /**
     * Resource names of the ten chips in slot order. The same strings are the feedbackMap keys,
     * which lets setCurrentFeedbackCheckedView match a saved key back to its chip.
     */
    public static final String[] feedbacks = {"garrimex_ctv_evaluation_suggest_one", "garrimex_ctv_evaluation_suggest_two",
            "garrimex_ctv_evaluation_suggest_three", "garrimex_ctv_evaluation_suggest_four",
            "garrimex_ctv_evaluation_suggest_five", "garrimex_ctv_evaluation_suggest_six",
            "garrimex_ctv_evaluation_suggest_seven", "garrimex_ctv_evaluation_suggest_eight",
            "garrimex_ctv_evaluation_suggest_nine", "garrimex_ctv_evaluation_suggest_ten"};

    /**
     * Holds one entry per checked chip, keyed by the chip's resource name. While it is non-empty
     * the submit button is enabled, and on submit its values go through CommonUtils.map2JsonArray.
     */
    public static HashMap<String, EvaluationInfo.EvaluationDetail> feedbackMap; // 用户点击了那个反馈

    static {
        // Runs once when the class loads. Later resets of the same shared state go through
        // setClearCurrentCheckedData().
        isNeedCloseReview = false;
        feedbackMap = new HashMap<>();
        currentStar = 0;
    }

    @Override
    protected void init() {
        evaluationInfo = ElvaServiceController.getInstance().getEvaluationInfo();
        // process() checks the same field and also returns, so neither method touches the view
        // fields that are left unbound here.
        if (evaluationInfo==null)
        {
            return;
        }
        details = evaluationInfo.getDetails();
        // The order matters: the views must be found before listeners are attached and before
        // texts are filled in.
        initLayoutView();
        initControlView();
        initShowNeedFeedbackText();
    }


    private void initLayoutView() {

        // Each view is found with the id that ResUtils.getId returns for its resource name.
        // onClick uses the same lookup to tell the chips apart.
        intro = (TextView) layout.findViewById(ResUtils.getId(context, "id", "garrimex_tv_evaluation"));
        hatedTv = (TextView) layout.findViewById(ResUtils.getId(context, "id", "garrimex_tv_evaluation_hated"));
        lovedTv = (TextView) layout.findViewById(ResUtils.getId(context, "id", "garrimex_tv_evaluation_loved"));
        ratingBar = (RatingBar) layout.findViewById(ResUtils.getId(context, "id", "garrimex_ratingBar1"));
        submitBtn = (ImageButton) layout.findViewById(ResUtils.getId(context, "id", "garrimex_rl_btn_evaluation"));
        rateBtn = (ImageButton) layout.findViewById(ResUtils.getId(context, "id", "garrimex_rl_btn_store_review"));

        ll_evaluation_feedback = (LinearLayout) layout.findViewById(ResUtils.getId(context, "id", "garrimex_ll_evaluation_feedback"));
        ctv_evaluation_suggest_one = (CheckedTextView) layout.findViewById(ResUtils.getId(context, "id", "garrimex_ctv_evaluation_suggest_one"));
        ctv_evaluation_suggest_two = (CheckedTextView) layout.findViewById(ResUtils.getId(context, "id", "garrimex_ctv_evaluation_suggest_two"));
        ctv_evaluation_suggest_three = (CheckedTextView) layout.findViewById(ResUtils.getId(context, "id", "garrimex_ctv_evaluation_suggest_three"));
        ctv_evaluation_suggest_four = (CheckedTextView) layout.findViewById(ResUtils.getId(context, "id", "garrimex_ctv_evaluation_suggest_four"));
        ctv_evaluation_suggest_five = (CheckedTextView) layout.findViewById(ResUtils.getId(context, "id", "garrimex_ctv_evaluation_suggest_five"));
        ctv_evaluation_suggest_six = (CheckedTextView) layout.findViewById(ResUtils.getId(context, "id", "garrimex_ctv_evaluation_suggest_six"));
        ctv_evaluation_suggest_seven = (CheckedTextView) layout.findViewById(ResUtils.getId(context, "id", "garrimex_ctv_evaluation_suggest_seven"));
        ctv_evaluation_suggest_eight = (CheckedTextView) layout.findViewById(ResUtils.getId(context, "id", "garrimex_ctv_evaluation_suggest_eight"));
        ctv_evaluation_suggest_nine = (CheckedTextView) layout.findViewById(ResUtils.getId(context, "id", "garrimex_ctv_evaluation_suggest_nine"));
        ctv_evaluation_suggest_ten = (CheckedTextView) layout.findViewById(ResUtils.getId(context, "id", "garrimex_ctv_evaluation_suggest_ten"));
        et_evaluation_suggest = (EditText) layout.findViewById(ResUtils.getId(context, "id", "garrimex_et_evaluation_suggest"));
    }

    private void initControlView() {

        // All ten chips share this class's onClick, which compares the clicked view's id with each
        // chip's id.
        ctv_evaluation_suggest_one.setOnClickListener(this);
        ctv_evaluation_suggest_two.setOnClickListener(this);
        ctv_evaluation_suggest_three.setOnClickListener(this);
        ctv_evaluation_suggest_four.setOnClickListener(this);
        ctv_evaluation_suggest_five.setOnClickListener(this);
        ctv_evaluation_suggest_six.setOnClickListener(this);
        ctv_evaluation_suggest_seven.setOnClickListener(this);
        ctv_evaluation_suggest_eight.setOnClickListener(this);
        ctv_evaluation_suggest_nine.setOnClickListener(this);
        ctv_evaluation_suggest_ten.setOnClickListener(this);

        // Keeps the static currentEvaluationSuggest in step with the box as the user types, so a
        // rebuilt view can put the text back.
        et_evaluation_suggest.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (!s.equals("")) {
                    currentEvaluationSuggest = s.toString();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    private void initShowNeedFeedbackText() {

        // The three header texts are filled whenever settings exist. The chips are filled only
        // when details has at least one entry.
        intro.setText(evaluationInfo.getTip());
        hatedTv.setText(evaluationInfo.getDisLike());
        lovedTv.setText(evaluationInfo.getLike());

        if (details != null && details.size() > 0) {
            showNeedFeedbackText(details.size());
        }
    }


    /**
     * Dispatches on the number of details: a count of N fills slots one through N, so a count of 3
     * fills slots one, two and three. A count above 10 matches no case, and then no chip text is
     * set.
     */
    private void showNeedFeedbackText(int number) {

        switch (number) {
            case 1:
                showNeedFeedbackTextOne();
                break;
            case 2:
                showNeedFeedbackTextTwo();
                break;
            case 3:
                showNeedFeedbackTextThree();
                break;
            case 4:
                showNeedFeedbackTextFour();
                break;
            case 5:
                showNeedFeedbackTextFive();
                break;
            case 6:
                showNeedFeedbackTextSix();
                break;
            case 7:
                showNeedFeedbackTextSeven();
                break;
            case 8:
                showNeedFeedbackTextEight();
                break;
            case 9:
                showNeedFeedbackTextNine();
                break;
            case 10:
                showNeedFeedbackTextTen();
                break;
        }
    }

    /**
     * With exactly one detail the loop runs once and binds it to slot one.
     */
    private void showNeedFeedbackTextOne() {
        if (details != null && details.size() > 0) {
            for (int index = 0; index < details.size(); index++) {
                setShowEvaluationTextOne(details.get(index));
            }
        }
    }


    /**
     * Each showNeedFeedbackText* variant walks details and sends index i to slot i+1; for example,
     * index 1 goes to setShowEvaluationTextTwo. The variants differ only in how many indexes they
     * handle.
     */
    private void showNeedFeedbackTextTwo() {
        if (details != null && details.size() > 0) {
            for (int index = 0; index < details.size(); index++) {
                EvaluationInfo.EvaluationDetail detail = details.get(index);
                switch (index) {
                    case 0:
                        setShowEvaluationTextOne(detail);
                        break;
                    case 1:
                        setShowEvaluationTextTwo(detail);
                        break;
                }
            }
        }
    }


    private void showNeedFeedbackTextThree() {
        if (details != null && details.size() > 0) {
            for (int index = 0; index < details.size(); index++) {
                EvaluationInfo.EvaluationDetail detail = details.get(index);
                switch (index) {
                    case 0:
                        setShowEvaluationTextOne(detail);
                        break;
                    case 1:
                        setShowEvaluationTextTwo(detail);
                        break;
                    case 2:
                        setShowEvaluationTextThree(detail);
                        break;
                }
            }
        }
    }

    private void showNeedFeedbackTextFour() {
        if (details != null && details.size() > 0) {
            for (int index = 0; index < details.size(); index++) {
                EvaluationInfo.EvaluationDetail detail = details.get(index);
                switch (index) {
                    case 0:
                        setShowEvaluationTextOne(detail);
                        break;
                    case 1:
                        setShowEvaluationTextTwo(detail);
                        break;
                    case 2:
                        setShowEvaluationTextThree(detail);
                        break;
                    case 3:
                        setShowEvaluationTextFour(detail);
                        break;
                }
            }
        }
    }

    private void showNeedFeedbackTextFive() {
        if (details != null && details.size() > 0) {
            for (int index = 0; index < details.size(); index++) {
                EvaluationInfo.EvaluationDetail detail = details.get(index);
                switch (index) {
                    case 0:
                        setShowEvaluationTextOne(detail);
                        break;
                    case 1:
                        setShowEvaluationTextTwo(detail);
                        break;
                    case 2:
                        setShowEvaluationTextThree(detail);
                        break;
                    case 3:
                        setShowEvaluationTextFour(detail);
                        break;
                    case 4:
                        setShowEvaluationTextFive(detail);
                        break;
                }
            }
        }
    }

    private void showNeedFeedbackTextSix() {
        if (details != null && details.size() > 0) {
            for (int index = 0; index < details.size(); index++) {
                EvaluationInfo.EvaluationDetail detail = details.get(index);
                switch (index) {
                    case 0:
                        setShowEvaluationTextOne(detail);
                        break;
                    case 1:
                        setShowEvaluationTextTwo(detail);
                        break;
                    case 2:
                        setShowEvaluationTextThree(detail);
                        break;
                    case 3:
                        setShowEvaluationTextFour(detail);
                        break;
                    case 4:
                        setShowEvaluationTextFive(detail);
                        break;
                    case 5:
                        setShowEvaluationTextSix(detail);
                        break;
                }
            }
        }
    }

    private void showNeedFeedbackTextSeven() {
        if (details != null && details.size() > 0) {
            for (int index = 0; index < details.size(); index++) {
                EvaluationInfo.EvaluationDetail detail = details.get(index);
                switch (index) {
                    case 0:
                        setShowEvaluationTextOne(detail);
                        break;
                    case 1:
                        setShowEvaluationTextTwo(detail);
                        break;
                    case 2:
                        setShowEvaluationTextThree(detail);
                        break;
                    case 3:
                        setShowEvaluationTextFour(detail);
                        break;
                    case 4:
                        setShowEvaluationTextFive(detail);
                        break;
                    case 5:
                        setShowEvaluationTextSix(detail);
                        break;
                    case 6:
                        setShowEvaluationTextSeven(detail);
                        break;
                }
            }
        }
    }

    private void showNeedFeedbackTextEight() {
        if (details != null && details.size() > 0) {
            for (int index = 0; index < details.size(); index++) {
                EvaluationInfo.EvaluationDetail detail = details.get(index);
                switch (index) {
                    case 0:
                        setShowEvaluationTextOne(detail);
                        break;
                    case 1:
                        setShowEvaluationTextTwo(detail);
                        break;
                    case 2:
                        setShowEvaluationTextThree(detail);
                        break;
                    case 3:
                        setShowEvaluationTextFour(detail);
                        break;
                    case 4:
                        setShowEvaluationTextFive(detail);
                        break;
                    case 5:
                        setShowEvaluationTextSix(detail);
                        break;
                    case 6:
                        setShowEvaluationTextSeven(detail);
                        break;
                    case 7:
                        setShowEvaluationTextEight(detail);
                        break;
                }
            }
        }
    }

    private void showNeedFeedbackTextNine() {
        if (details != null && details.size() > 0) {
            for (int index = 0; index < details.size(); index++) {
                EvaluationInfo.EvaluationDetail detail = details.get(index);
                switch (index) {
                    case 0:
                        setShowEvaluationTextOne(detail);
                        break;
                    case 1:
                        setShowEvaluationTextTwo(detail);
                        break;
                    case 2:
                        setShowEvaluationTextThree(detail);
                        break;
                    case 3:
                        setShowEvaluationTextFour(detail);
                        break;
                    case 4:
                        setShowEvaluationTextFive(detail);
                        break;
                    case 5:
                        setShowEvaluationTextSix(detail);
                        break;
                    case 6:
                        setShowEvaluationTextSeven(detail);
                        break;
                    case 7:
                        setShowEvaluationTextEight(detail);
                        break;
                    case 8:
                        setShowEvaluationTextNine(detail);
                        break;
                }
            }
        }
    }

    /**
     * The largest variant covers indexes 0 to 9, which matches the ten chip fields and the ten
     * names in feedbacks.
     */
    private void showNeedFeedbackTextTen() {
        if (details != null && details.size() > 0) {
            for (int index = 0; index < details.size(); index++) {
                EvaluationInfo.EvaluationDetail detail = details.get(index);
                switch (index) {
                    case 0:
                        setShowEvaluationTextOne(detail);
                        break;
                    case 1:
                        setShowEvaluationTextTwo(detail);
                        break;
                    case 2:
                        setShowEvaluationTextThree(detail);
                        break;
                    case 3:
                        setShowEvaluationTextFour(detail);
                        break;
                    case 4:
                        setShowEvaluationTextFive(detail);
                        break;
                    case 5:
                        setShowEvaluationTextSix(detail);
                        break;
                    case 6:
                        setShowEvaluationTextSeven(detail);
                        break;
                    case 7:
                        setShowEvaluationTextEight(detail);
                        break;
                    case 8:
                        setShowEvaluationTextNine(detail);
                        break;
                    case 9:
                        setShowEvaluationTextTen(detail);
                        break;
                }
            }
        }
    }

    /**
     * Binds a detail to slot one. It stores the detail's id for setClickTextOne, makes the chip
     * visible and shows the detail's message. Every other setShowEvaluationText* does the same for
     * its own slot.
     */
    private void setShowEvaluationTextOne(EvaluationInfo.EvaluationDetail detail) {
        feedback_id_one = detail.getId();
        ctv_evaluation_suggest_one.setVisibility(View.VISIBLE);
        ctv_evaluation_suggest_one.setText(detail.getMsg());
    }

    private void setShowEvaluationTextTwo(EvaluationInfo.EvaluationDetail detail) {
        feedback_id_two = detail.getId();
        ctv_evaluation_suggest_two.setVisibility(View.VISIBLE);
        ctv_evaluation_suggest_two.setText(detail.getMsg());
    }

    private void setShowEvaluationTextThree(EvaluationInfo.EvaluationDetail detail) {
        feedback_id_three = detail.getId();
        ctv_evaluation_suggest_three.setVisibility(View.VISIBLE);
        ctv_evaluation_suggest_three.setText(detail.getMsg());
    }

    private void setShowEvaluationTextFour(EvaluationInfo.EvaluationDetail detail) {
        feedback_id_four = detail.getId();
        ctv_evaluation_suggest_four.setVisibility(View.VISIBLE);
        ctv_evaluation_suggest_four.setText(detail.getMsg());
    }

    private void setShowEvaluationTextFive(EvaluationInfo.EvaluationDetail detail) {
        feedback_id_five = detail.getId();
        ctv_evaluation_suggest_five.setVisibility(View.VISIBLE);
        ctv_evaluation_suggest_five.setText(detail.getMsg());
    }

    private void setShowEvaluationTextSix(EvaluationInfo.EvaluationDetail detail) {
        feedback_id_six = detail.getId();
        ctv_evaluation_suggest_six.setVisibility(View.VISIBLE);
        ctv_evaluation_suggest_six.setText(detail.getMsg());
    }

    private void setShowEvaluationTextSeven(EvaluationInfo.EvaluationDetail detail) {
        feedback_id_seven = detail.getId();
        ctv_evaluation_suggest_seven.setVisibility(View.VISIBLE);
        ctv_evaluation_suggest_seven.setText(detail.getMsg());
    }

    private void setShowEvaluationTextEight(EvaluationInfo.EvaluationDetail detail) {
        feedback_id_eight = detail.getId();
        ctv_evaluation_suggest_eight.setVisibility(View.VISIBLE);
        ctv_evaluation_suggest_eight.setText(detail.getMsg());
    }

    private void setShowEvaluationTextNine(EvaluationInfo.EvaluationDetail detail) {
        feedback_id_nine = detail.getId();
        ctv_evaluation_suggest_nine.setVisibility(View.VISIBLE);
        ctv_evaluation_suggest_nine.setText(detail.getMsg());
    }

    private void setShowEvaluationTextTen(EvaluationInfo.EvaluationDetail detail) {
        feedback_id_ten = detail.getId();
        ctv_evaluation_suggest_ten.setVisibility(View.VISIBLE);
        ctv_evaluation_suggest_ten.setText(detail.getMsg());
    }

    /**
     * Decides how the message is shown and relies on the views bound in init(). On the first call
     * after a reset it claims the shared state. It then either shows the stored rating read-only
     * or opens an editable rating with the host's bottom area turned off. Later calls restore the
     * shared rating, text and chip styles first.
     */
    protected void process() {

        if (evaluationInfo ==null)
        {
            return;
        }
        if (!isNeedCloseReview) {
            // Set before anything else, so every later process() call takes the restore branch
            // until setClearCurrentCheckedData() runs.
            isNeedCloseReview = true;
            // Starting fresh means any star left from an earlier evaluation is dropped, and
            // EvaluationListener then picks the controller's default.
            currentStar = 0;
            // A star index above 0 means this message already carries a submitted rating, so it is
            // shown read-only instead of being wired for input.
            if (msg.getStarIndex() > 0) {
                setEvaluationView();
            } else {
                // Calls setBottomArena(false) on whichever host exists while the rating is
                // pending. EvaluationListener.onClick calls setBottomArena(true) after submit.
                ChatMainActivity mainActivity = ChatServiceActivity.getChatActivity();
                if (mainActivity != null) {
                    mainActivity.setBottomArena(false);
                }
                ChatMainFragment mainFragment = ChatServiceActivity.getChatFragment();
                if (mainFragment != null) {
                    mainFragment.setBottomArena(false);
                }

                setEvaluationViewListener();
            }
        } else {

            // Restores in this order: the rating bar, the text with the cursor at its end, the
            // chip styles, and then setStar, which shows or hides the chip panel and the submit
            // button for the restored star.
            this.ratingBar.setRating(currentStar);
            this.et_evaluation_suggest.setText(currentEvaluationSuggest);
            this.et_evaluation_suggest.setSelection(currentEvaluationSuggest.length());
            setCurrentFeedbackCheckedView();
            setStar(currentStar);
            if (msg.getStarIndex() > 0) {
                setEvaluationView();
            } else {
                setEvaluationViewListener();
            }
        }
        // Runs after every branch, but it changes the view only when the message has commentStatus
        // 2 and feedbackFlag 1.
        setShowCommentStatusView();
    }

    /**
     * Reapplies the checked style for each key saved in feedbackMap. The nested loop compares
     * every name in feedbacks with every key. The map itself is not changed, so its entries keep
     * the ids and texts recorded when the chips were clicked.
     */
    private void setCurrentFeedbackCheckedView() {

        if (feedbacks != null && feedbacks.length > 0 &&
                feedbackMap != null && feedbackMap.size() > 0) {
            for (String feedback : feedbacks) {
                for (String key : feedbackMap.keySet()) {

                    if (!CommonUtils.isEmpty(feedback) && !CommonUtils.isEmpty(key)) {

                        if (feedback.equals(key)) {
                            switch (key) {
                                case "garrimex_ctv_evaluation_suggest_one":
                                    setShowCheckedViewOne();
                                    break;
                                case "garrimex_ctv_evaluation_suggest_two":
                                    setShowCheckedViewTwo();
                                    break;
                                case "garrimex_ctv_evaluation_suggest_three":
                                    setShowCheckedViewThree();
                                    break;
                                case "garrimex_ctv_evaluation_suggest_four":
                                    setShowCheckedViewFour();
                                    break;
                                case "garrimex_ctv_evaluation_suggest_five":
                                    setShowCheckedViewFive();
                                    break;
                                case "garrimex_ctv_evaluation_suggest_six":
                                    setShowCheckedViewSix();
                                    break;
                                case "garrimex_ctv_evaluation_suggest_seven":
                                    setShowCheckedViewSeven();
                                    break;
                                case "garrimex_ctv_evaluation_suggest_eight":
                                    setShowCheckedViewEight();
                                    break;
                                case "garrimex_ctv_evaluation_suggest_nine":
                                    setShowCheckedViewNine();
                                    break;
                                case "garrimex_ctv_evaluation_suggest_ten":
                                    setShowCheckedViewTen();
                                    break;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Read-only display of a submitted rating. The bar becomes an indicator, so it cannot be
     * changed, and it shows the stored star index.
     */
    private void setEvaluationView() {

        ratingBar.setIsIndicator(true);
        // Hidden here. setShowCommentStatusView, which process() runs afterwards, may show it
        // again for a high star.
        rateBtn.setVisibility(View.GONE);
        ratingBar.setRating(msg.getStarIndex());
        //可能用户给的分数就是4分或者4分以上，未选择反馈就直接提交了
        if (msg.getChooseId() == 0) {
            ll_evaluation_feedback.setVisibility(View.GONE);
        }
    }

    /**
     * The chip panel is hidden before the listener is built because the EvaluationListener
     * constructor calls setStar, which shows the panel again when the star is at or below the
     * threshold. The constructor's setRating runs before the listener is registered on the bar, so
     * that call does not reach onRatingChanged.
     */
    private void setEvaluationViewListener() {

        ll_evaluation_feedback.setVisibility(View.GONE);
        EvaluationListener listener = new EvaluationListener();
        submitBtn.setOnClickListener(listener);
        ratingBar.setOnRatingBarChangeListener(listener);
    }

    private void setShowCommentStatusView() {

        // With commentStatus 2 and feedbackFlag 1, the chips and the submit button are hidden, and
        // msg.getFeedbackStr() is shown in black text of size 14 inside the
        // garrimex_msg_critic_result2 block.
        if (msg.getCommentStatus() == 2 && 1 == msg.getFeedbackFlag()) {
            //服务端返回情况

            ll_evaluation_feedback.setVisibility(View.GONE);
            RelativeLayout result = (RelativeLayout) layout.findViewById(ResUtils.getId(context, "id", "garrimex_msg_critic_result2"));
            TextView text = (TextView) layout.findViewById(ResUtils.getId(context, "id", "garrimex_critic_result2"));
            result.setVisibility(View.VISIBLE);
            text.setTextColor(Color.BLACK);
            text.setTextSize(14);
            text.setText(msg.getFeedbackStr());
            submitBtn.setVisibility(View.GONE);

            // The store prompt needs a star index above 4, for example 5. It also needs the
            // controller's isStoreReviewNeed() to be true; otherwise the store block and the store
            // button stay as they were.
            if (msg.getStarIndex() > 4) {

                if (ElvaServiceController.getInstance().isStoreReviewNeed()) {
                    //需要应用商店评价
                    RelativeLayout result1 = (RelativeLayout) layout.findViewById(ResUtils.getId(context, "id", "garrimex_msg_store_review"));
                    TextView text1 = (TextView) layout.findViewById(ResUtils.getId(context, "id", "garrimex_store_review"));
                    result1.setVisibility(View.VISIBLE);
                    text1.setTextColor(Color.BLACK);
                    text1.setTextSize(14);
                    text1.setText(msg.getStoreRateStr());
                    rateBtn.setVisibility(View.VISIBLE);
                    EvaluationView.StoreReviewListener listener = new EvaluationView.StoreReviewListener();
                    rateBtn.setOnClickListener(listener);
                }
            }
        }
    }

    /**
     * Finds each chip's id by name on every click and toggles the matching chip. A view matching
     * none of the ten ids changes nothing except the refresh. refreshSubmitBtnStatus then enables
     * submit exactly when at least one chip is checked.
     */
    @Override
    public void onClick(View v) {

        int id = v.getId();
        if (id == ResUtils.getId(context, "id", "garrimex_ctv_evaluation_suggest_one")) {
            setClickTextOne();
        } else if (id == ResUtils.getId(context, "id", "garrimex_ctv_evaluation_suggest_two")) {
            setClickTextTwo();
        } else if (id == ResUtils.getId(context, "id", "garrimex_ctv_evaluation_suggest_three")) {
            setClickTextThree();
        } else if (id == ResUtils.getId(context, "id", "garrimex_ctv_evaluation_suggest_four")) {
            setClickTextFour();
        } else if (id == ResUtils.getId(context, "id", "garrimex_ctv_evaluation_suggest_five")) {
            setClickTextFive();
        } else if (id == ResUtils.getId(context, "id", "garrimex_ctv_evaluation_suggest_six")) {
            setClickTextSix();
        } else if (id == ResUtils.getId(context, "id", "garrimex_ctv_evaluation_suggest_seven")) {
            setClickTextSeven();
        } else if (id == ResUtils.getId(context, "id", "garrimex_ctv_evaluation_suggest_eight")) {
            setClickTextEight();
        } else if (id == ResUtils.getId(context, "id", "garrimex_ctv_evaluation_suggest_nine")) {
            setClickTextNine();
        } else if (id == ResUtils.getId(context, "id", "garrimex_ctv_evaluation_suggest_ten")) {
            setClickTextTen();
        }

        refreshSubmitBtnStatus();
    }

    /**
     * Toggles chip one based on its current checked state. Checking applies the red style and
     * stores a new EvaluationDetail, holding feedback_id_one and the chip's visible text, under
     * the chip's resource name. Unchecking restores the black style and removes that key. Every
     * setClickText* method follows this pattern for its own slot.
     */
    private void setClickTextOne() {
        boolean checked = ctv_evaluation_suggest_one.isChecked();
        String msg = ctv_evaluation_suggest_one.getText().toString();
        if (!checked) {
            setShowCheckedViewOne();
            EvaluationInfo.EvaluationDetail detail = new EvaluationInfo.EvaluationDetail();
            detail.setId(feedback_id_one);
            detail.setMsg(msg);
            feedbackMap.put("garrimex_ctv_evaluation_suggest_one", detail);
        } else {
            ctv_evaluation_suggest_one.setChecked(false);
            ctv_evaluation_suggest_one.setTextColor(Color.BLACK);
            ctv_evaluation_suggest_one.setBackgroundResource(ResUtils.getId(context, "drawable", "garrimex_btn_black_shape"));
            feedbackMap.remove("garrimex_ctv_evaluation_suggest_one");
        }
    }

    /**
     * Changes only the checked look and leaves feedbackMap alone. That is why
     * setCurrentFeedbackCheckedView can reuse it to restore saved selections without adding
     * entries.
     */
    private void setShowCheckedViewOne() {
        ctv_evaluation_suggest_one.setChecked(true);
        ctv_evaluation_suggest_one.setTextColor(Color.RED);
        ctv_evaluation_suggest_one.setBackgroundResource(ResUtils.getId(context, "drawable", "garrimex_btn_red_shape"));
    }

    private void setClickTextTwo() {
        boolean checked = ctv_evaluation_suggest_two.isChecked();
        String msg = ctv_evaluation_suggest_two.getText().toString();
        if (!checked) {
            setShowCheckedViewTwo();
            EvaluationInfo.EvaluationDetail detail = new EvaluationInfo.EvaluationDetail();
            detail.setId(feedback_id_two);
            detail.setMsg(msg);
            feedbackMap.put("garrimex_ctv_evaluation_suggest_two", detail);
        } else {
            ctv_evaluation_suggest_two.setChecked(false);
            ctv_evaluation_suggest_two.setTextColor(Color.BLACK);
            ctv_evaluation_suggest_two.setBackgroundResource(ResUtils.getId(context, "drawable", "garrimex_btn_black_shape"));
            feedbackMap.remove("garrimex_ctv_evaluation_suggest_two");
        }
    }

    private void setShowCheckedViewTwo() {
        ctv_evaluation_suggest_two.setChecked(true);
        ctv_evaluation_suggest_two.setTextColor(Color.RED);
        ctv_evaluation_suggest_two.setBackgroundResource(ResUtils.getId(context, "drawable", "garrimex_btn_red_shape"));
    }

    /**
     * Same toggle for slot three, keyed by the third name in feedbacks, so a restore finds it
     * again.
     */
    private void setClickTextThree() {
        boolean checked = ctv_evaluation_suggest_three.isChecked();
        String msg = ctv_evaluation_suggest_three.getText().toString();
        if (!checked) {
            setShowCheckedViewThree();
            EvaluationInfo.EvaluationDetail detail = new EvaluationInfo.EvaluationDetail();
            detail.setId(feedback_id_three);
            detail.setMsg(msg);
            feedbackMap.put("garrimex_ctv_evaluation_suggest_three", detail);
        } else {
            ctv_evaluation_suggest_three.setChecked(false);
            ctv_evaluation_suggest_three.setTextColor(Color.BLACK);
            ctv_evaluation_suggest_three.setBackgroundResource(ResUtils.getId(context, "drawable", "garrimex_btn_black_shape"));
            feedbackMap.remove("garrimex_ctv_evaluation_suggest_three");
        }
    }

    private void setShowCheckedViewThree() {
        ctv_evaluation_suggest_three.setChecked(true);
        ctv_evaluation_suggest_three.setTextColor(Color.RED);
        ctv_evaluation_suggest_three.setBackgroundResource(ResUtils.getId(context, "drawable", "garrimex_btn_red_shape"));
    }

    private void setClickTextFour() {
        boolean checked = ctv_evaluation_suggest_four.isChecked();
        String msg = ctv_evaluation_suggest_four.getText().toString();
        if (!checked) {
            setShowCheckedViewFour();
            EvaluationInfo.EvaluationDetail detail = new EvaluationInfo.EvaluationDetail();
            detail.setId(feedback_id_four);
            detail.setMsg(msg);
            feedbackMap.put("garrimex_ctv_evaluation_suggest_four", detail);
        } else {
            ctv_evaluation_suggest_four.setChecked(false);
            ctv_evaluation_suggest_four.setTextColor(Color.BLACK);
            ctv_evaluation_suggest_four.setBackgroundResource(ResUtils.getId(context, "drawable", "garrimex_btn_black_shape"));
            feedbackMap.remove("garrimex_ctv_evaluation_suggest_four");
        }
    }

    private void setShowCheckedViewFour() {
        ctv_evaluation_suggest_four.setChecked(true);
        ctv_evaluation_suggest_four.setTextColor(Color.RED);
        ctv_evaluation_suggest_four.setBackgroundResource(ResUtils.getId(context, "drawable", "garrimex_btn_red_shape"));
    }

    private void setClickTextFive() {
        boolean checked = ctv_evaluation_suggest_five.isChecked();
        String msg = ctv_evaluation_suggest_five.getText().toString();
        if (!checked) {
            setShowCheckedViewFive();
            EvaluationInfo.EvaluationDetail detail = new EvaluationInfo.EvaluationDetail();
            detail.setId(feedback_id_five);
            detail.setMsg(msg);
            feedbackMap.put("garrimex_ctv_evaluation_suggest_five", detail);
        } else {
            ctv_evaluation_suggest_five.setChecked(false);
            ctv_evaluation_suggest_five.setTextColor(Color.BLACK);
            ctv_evaluation_suggest_five.setBackgroundResource(ResUtils.getId(context, "drawable", "garrimex_btn_black_shape"));
            feedbackMap.remove("garrimex_ctv_evaluation_suggest_five");
        }
    }

    private void setShowCheckedViewFive() {
        ctv_evaluation_suggest_five.setChecked(true);
        ctv_evaluation_suggest_five.setTextColor(Color.RED);
        ctv_evaluation_suggest_five.setBackgroundResource(ResUtils.getId(context, "drawable", "garrimex_btn_red_shape"));
    }

    private void setClickTextSix() {
        boolean checked = ctv_evaluation_suggest_six.isChecked();
        String msg = ctv_evaluation_suggest_six.getText().toString();
        if (!checked) {
            setShowCheckedViewSix();
            EvaluationInfo.EvaluationDetail detail = new EvaluationInfo.EvaluationDetail();
            detail.setId(feedback_id_six);
            detail.setMsg(msg);
            feedbackMap.put("garrimex_ctv_evaluation_suggest_six", detail);
        } else {
            ctv_evaluation_suggest_six.setChecked(false);
            ctv_evaluation_suggest_six.setTextColor(Color.BLACK);
            ctv_evaluation_suggest_six.setBackgroundResource(ResUtils.getId(context, "drawable", "garrimex_btn_black_shape"));
            feedbackMap.remove("garrimex_ctv_evaluation_suggest_six");
        }
    }

    private void setShowCheckedViewSix() {
        ctv_evaluation_suggest_six.setChecked(true);
        ctv_evaluation_suggest_six.setTextColor(Color.RED);
        ctv_evaluation_suggest_six.setBackgroundResource(ResUtils.getId(context, "drawable", "garrimex_btn_red_shape"));
    }

    private void setClickTextSeven() {
        boolean checked = ctv_evaluation_suggest_seven.isChecked();
        String msg = ctv_evaluation_suggest_seven.getText().toString();
        if (!checked) {
            setShowCheckedViewSeven();
            EvaluationInfo.EvaluationDetail detail = new EvaluationInfo.EvaluationDetail();
            detail.setId(feedback_id_seven);
            detail.setMsg(msg);
            feedbackMap.put("garrimex_ctv_evaluation_suggest_seven", detail);
        } else {
            ctv_evaluation_suggest_seven.setChecked(false);
            ctv_evaluation_suggest_seven.setTextColor(Color.BLACK);
            ctv_evaluation_suggest_seven.setBackgroundResource(ResUtils.getId(context, "drawable", "garrimex_btn_black_shape"));
            feedbackMap.remove("garrimex_ctv_evaluation_suggest_seven");
        }
    }

    private void setShowCheckedViewSeven() {
        ctv_evaluation_suggest_seven.setChecked(true);
        ctv_evaluation_suggest_seven.setTextColor(Color.RED);
        ctv_evaluation_suggest_seven.setBackgroundResource(ResUtils.getId(context, "drawable", "garrimex_btn_red_shape"));
    }

    private void setClickTextEight() {
        boolean checked = ctv_evaluation_suggest_eight.isChecked();
        String msg = ctv_evaluation_suggest_eight.getText().toString();
        if (!checked) {
            setShowCheckedViewEight();
            EvaluationInfo.EvaluationDetail detail = new EvaluationInfo.EvaluationDetail();
            detail.setId(feedback_id_eight);
            detail.setMsg(msg);
            feedbackMap.put("garrimex_ctv_evaluation_suggest_eight", detail);
        } else {
            ctv_evaluation_suggest_eight.setChecked(false);
            ctv_evaluation_suggest_eight.setTextColor(Color.BLACK);
            ctv_evaluation_suggest_eight.setBackgroundResource(ResUtils.getId(context, "drawable", "garrimex_btn_black_shape"));
            feedbackMap.remove("garrimex_ctv_evaluation_suggest_eight");
        }
    }

    private void setShowCheckedViewEight() {
        ctv_evaluation_suggest_eight.setChecked(true);
        ctv_evaluation_suggest_eight.setTextColor(Color.RED);
        ctv_evaluation_suggest_eight.setBackgroundResource(ResUtils.getId(context, "drawable", "garrimex_btn_red_shape"));
    }

    private void setClickTextNine() {
        boolean checked = ctv_evaluation_suggest_nine.isChecked();
        String msg = ctv_evaluation_suggest_nine.getText().toString();
        if (!checked) {
            setShowCheckedViewNine();
            EvaluationInfo.EvaluationDetail detail = new EvaluationInfo.EvaluationDetail();
            detail.setId(feedback_id_nine);
            detail.setMsg(msg);
            feedbackMap.put("garrimex_ctv_evaluation_suggest_nine", detail);
        } else {
            ctv_evaluation_suggest_nine.setChecked(false);
            ctv_evaluation_suggest_nine.setTextColor(Color.BLACK);
            ctv_evaluation_suggest_nine.setBackgroundResource(ResUtils.getId(context, "drawable", "garrimex_btn_black_shape"));
            feedbackMap.remove("garrimex_ctv_evaluation_suggest_nine");
        }
    }

    private void setShowCheckedViewNine() {
        ctv_evaluation_suggest_nine.setChecked(true);
        ctv_evaluation_suggest_nine.setTextColor(Color.RED);
        ctv_evaluation_suggest_nine.setBackgroundResource(ResUtils.getId(context, "drawable", "garrimex_btn_red_shape"));
    }

    /**
     * Same toggle for slot ten. Its key is the last entry of feedbacks.
     */
    private void setClickTextTen() {
        boolean checked = ctv_evaluation_suggest_ten.isChecked();
        String msg = ctv_evaluation_suggest_ten.getText().toString();
        if (!checked) {
            setShowCheckedViewTen();
            EvaluationInfo.EvaluationDetail detail = new EvaluationInfo.EvaluationDetail();
            detail.setId(feedback_id_ten);
            detail.setMsg(msg);
            feedbackMap.put("garrimex_ctv_evaluation_suggest_ten", detail);
        } else {
            ctv_evaluation_suggest_ten.setChecked(false);
            ctv_evaluation_suggest_ten.setTextColor(Color.BLACK);
            ctv_evaluation_suggest_ten.setBackgroundResource(ResUtils.getId(context, "drawable", "garrimex_btn_black_shape"));
            feedbackMap.remove("garrimex_ctv_evaluation_suggest_ten");
        }
    }

    private void setShowCheckedViewTen() {
        ctv_evaluation_suggest_ten.setChecked(true);
        ctv_evaluation_suggest_ten.setTextColor(Color.RED);
        ctv_evaluation_suggest_ten.setBackgroundResource(ResUtils.getId(context, "drawable", "garrimex_btn_red_shape"));
    }

    /**
     * One or more entries in feedbackMap enable the button at full background alpha 255. An empty
     * map disables it and dims the background to alpha 80 on the 0 to 255 scale.
     */
    private void refreshSubmitBtnStatus() {

        if (feedbackMap.size() > 0) {
            setClickableSubmitBtn();
        } else {
            setDisClickableSubmitBtn();
        }
    }

    private void setClickableSubmitBtn() {
        submitBtn.setEnabled(true);//可以点击
        submitBtn.getBackground().setAlpha(255);//不透明
    }

    private void setDisClickableSubmitBtn() {
        submitBtn.setEnabled(false);//禁用
        submitBtn.getBackground().setAlpha(80);//透明
    }

    /**
     * Resets the look of all ten chips but leaves feedbackMap unchanged. setStar clears the map
     * itself right before calling this, so the views and the map agree again.
     */
    private void setUncheckedFeedbackViews() {
        CheckedTextView[] views = {ctv_evaluation_suggest_one, ctv_evaluation_suggest_two,
                ctv_evaluation_suggest_three, ctv_evaluation_suggest_four,
                ctv_evaluation_suggest_five, ctv_evaluation_suggest_six,
                ctv_evaluation_suggest_seven, ctv_evaluation_suggest_eight,
                ctv_evaluation_suggest_nine, ctv_evaluation_suggest_ten};
        for (CheckedTextView view : views) {
            view.setChecked(false);
            view.setTextColor(Color.BLACK);
            view.setBackgroundResource(ResUtils.getId(context, "drawable", "garrimex_btn_black_shape"));
        }
    }

    /**
     * 当关闭评价页面应清空上次的点击，上次评分的全部数据
     */
    public static void setClearCurrentCheckedData() {

        // With the flag false, the next process() takes the first-time branch. With currentStar at
        // 0, the next EvaluationListener reads the controller's evaluateStar.
        isNeedCloseReview = false;
        if (feedbackMap != null) {
            feedbackMap.clear();
        }
        currentStar = 0;
        currentEvaluationSuggest = "";
    }


    /**
     * Handles both rating changes and the submit click of an editable evaluation. star holds this
     * listener's rating and is mirrored into the static currentStar. chooseId is written to the
     * message on submit.
     */
    class EvaluationListener implements RatingBar.OnRatingBarChangeListener,
            View.OnClickListener {

        private int star;
        private int chooseId;

        public EvaluationListener() {

            // Picks the starting star: a saved currentStar wins, then the controller's
            // evaluateStar, then 5. For example, an evaluateStar of 0 gives 5 and an evaluateStar
            // of 3 gives 3, and either result is also saved into currentStar.
            if (currentStar > 0) {
                star = currentStar;
            } else {
                int starNumber = ElvaServiceController.getInstance().evaluateStar;
                if (starNumber < 1) {
                    star = 5;
                    currentStar = 5;
                } else {
                    star = starNumber;
                    currentStar = starNumber;
                }
            }
            // setStar then shows the panel and the submit button that fit this starting star.
            ratingBar.setRating(star);
            setStar(star);
        }

        @Override
        public void onClick(View v) {

            // Takes the id of the first non-null detail in feedbackMap's iteration order. HashMap
            // does not keep insertion order, so with several chips checked, any of them may be
            // chosen. With an empty map, chooseId keeps its current value, which is 0 on a new
            // listener.
            for (EvaluationInfo.EvaluationDetail detail : feedbackMap.values()) {
                if (null != detail) {
                    chooseId = detail.getId();
                    break;
                }
            }

            // Locks the bar and records the star and chooseId on the message before sending. A
            // later process() then sees a star index above 0 and shows the message read-only.
            ratingBar.setIsIndicator(true);
            msg.setStarIndex(star);
            msg.setChooseId(chooseId);

            // The activity and the fragment are checked separately, and each one that exists gets
            // its own sendEvaluation call, followed by setBottomArena(true) to undo the call made
            // in process().
            if (ChatServiceActivity.getChatActivity() != null) {

                // Ratings above the threshold in getDetailStar() are sent without feedback items
                // or text. At or below it, every selected chip and the current EditText content
                // are sent.
                if (star > evaluationInfo.getDetailStar()) {
                    ChatServiceActivity.getChatActivity().sendEvaluation(star, null, "");
                } else {
                    // Below or at the threshold, the serialized feedbackMap values and the box's
                    // live text are sent. The box's live text is used here rather than the static
                    // copy.
                    ChatServiceActivity.getChatActivity().sendEvaluation(star,
                            CommonUtils.map2JsonArray(feedbackMap),
                            et_evaluation_suggest.getText().toString());
                }
                ChatServiceActivity.getChatActivity().setBottomArena(true);
            }

            // The fragment path applies the same threshold rule as the activity path above it.
            if (ChatServiceActivity.getChatFragment() != null) {

                if (star > evaluationInfo.getDetailStar()) {
                    ChatServiceActivity.getChatFragment().sendEvaluation(star, null, "");
                } else {
                    ChatServiceActivity.getChatFragment().sendEvaluation(star,
                            CommonUtils.map2JsonArray(feedbackMap),
                            et_evaluation_suggest.getText().toString());
                }
                ChatServiceActivity.getChatFragment().setBottomArena(true);
            }
        }

        @Override
        public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
            // The float rating is truncated to an int; a value of 3.5 would become 3. The result
            // is stored both in this listener and in currentStar, so a rebuilt view restores it.
            star = (int) rating;
            currentStar = (int) rating;
            setStar(star);
        }
    }

    /**
     * Shows the controls that fit a star value. A star of 0 hides both the chip panel and the
     * submit button, then returns without scrolling. Any other value makes the submit button
     * visible and scrolls the message lists.
     */
    private void setStar(final int star) {
        if (star == 0) {
            ll_evaluation_feedback.setVisibility(View.GONE);
            submitBtn.setVisibility(View.GONE);
            return;
        }

        // At or below the threshold, for example star 2 with getDetailStar() 3, the panel shows
        // and submit starts disabled. refreshSubmitBtnStatus then enables it if a chip is already
        // checked.
        if (star<=evaluationInfo.getDetailStar()) {
            ll_evaluation_feedback.setVisibility(View.VISIBLE);
            setDisClickableSubmitBtn();
            refreshSubmitBtnStatus();

        } else {
            // Above the threshold, for example star 4 with threshold 3, the checked chips, their
            // styles and the saved text are all dropped, and submit is enabled at once because
            // nothing more is required.
            ll_evaluation_feedback.setVisibility(View.GONE);
            if (feedbackMap != null) {
                feedbackMap.clear();
            }
            setUncheckedFeedbackViews();
            currentEvaluationSuggest = "";
            setClickableSubmitBtn();
        }

        // Brings back the button after an earlier star of 0 hid it.
        if (submitBtn.getVisibility() != View.VISIBLE) {
            submitBtn.setVisibility(View.VISIBLE);
        }
        // Scrolls each existing host's message list to its last item after the controls change
        // size.
        if (ChatServiceActivity.getChatActivity() != null) {
            ListView lv = ChatServiceActivity.getChatActivity().msgListView;
            lv.setSelection(lv.getCount() - 1);
        }
        if (ChatServiceActivity.getChatFragment() != null) {
            ListView lv = ChatServiceActivity.getChatFragment().msgListView;
            lv.setSelection(lv.getCount() - 1);
        }
    }

    /**
     * Handles the store review button. One tap hides the button and asks ABMobileUtil to start a
     * store review on the chat activity, and also on the fragment's activity when one is attached.
     */
    class StoreReviewListener implements View.OnClickListener {
        StoreReviewListener() {

        }

        public void onClick(View view) {
            rateBtn.setVisibility(View.GONE);

            if (ChatServiceActivity.getChatActivity() != null) {
                ABMobileUtil.triggerStoreReview(ChatServiceActivity.getChatActivity());
            }

            if (ChatServiceActivity.getChatFragment() != null) {
                // A fragment's getActivity() returns null while it is not attached, so the review
                // is only triggered when an activity is present.
                Activity mainFragmentActivity = ChatServiceActivity.getChatFragment().getActivity();
                if (mainFragmentActivity != null) {
                    ABMobileUtil.triggerStoreReview(mainFragmentActivity);
                }
            }
        }
    }

}
