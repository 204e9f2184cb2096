/*
 * Renders a chat message that asks the user to rate the conversation with a star bar, up to ten
 * selectable feedback chips and a free-text box, and sends the result to the chat screen. init()
 * reads the evaluation config from the controller and fills the chips. process() then picks either
 * a read-only view for an already rated message or an interactive one wired to EvaluationListener.
 * The star, the typed text, the selected chips and a first-bind flag are static fields, so they
 * outlast one view instance and are restored when the row is rebuilt, until
 * setClearCurrentCheckedData() resets them. Ratings at or below the configured detail star open
 * the chips and need at least one selection before submit is enabled.
 */
package com.miraro.chatbot.view.view;

import android.app.Activity;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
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
 * Listens for clicks on the ten chips only; the submit and store buttons get their own inner
 * listener classes.
 */
public class EvaluationView extends AbstractMsgView implements OnClickListener {

	/**
	 * Star input; it becomes a read-only indicator once a rating is shown as final or has been
	 * submitted.
	 */
	private RatingBar ratingBar;
	private TextView intro;
	/**
	 * submitBtn sends the rating; rateBtn appears only for a high rating when the controller asks
	 * for a store review.
	 */
	private ImageButton submitBtn,rateBtn;
	/**
	 * Holds the chips and the text box; it is shown only for ratings from 1 up to the detail star.
	 */
	private LinearLayout ll_evaluation_feedback;
	/**
	 * Ten fixed chip slots, filled in list order from the evaluation details; slots past the
	 * detail count are left as the layout defines them.
	 */
	private CheckedTextView ctv_evaluation_suggest_one,ctv_evaluation_suggest_two,ctv_evaluation_suggest_three,
		ctv_evaluation_suggest_four,ctv_evaluation_suggest_five,ctv_evaluation_suggest_six,ctv_evaluation_suggest_seven,
		ctv_evaluation_suggest_eight,ctv_evaluation_suggest_nine,ctv_evaluation_suggest_ten;
	/**
	 * Free-text suggestion; its text is sent only for ratings at or below the detail star.
	 */
	private EditText et_evaluation_suggest;
	/**
	 * Labels for the two ends of the bar, filled from the config's dislike and like texts.
	 */
	private TextView lovedTv,hatedTv;
	/**
	 * Server id of the detail shown in each matching chip, copied into the EvaluationDetail stored
	 * in feedbackMap when that chip is selected; it stays 0 for a slot that was never filled.
	 */
	private int feedback_id_one,feedback_id_two,feedback_id_three,feedback_id_four,feedback_id_five,feedback_id_six
	,feedback_id_seven,feedback_id_eight,feedback_id_nine,feedback_id_ten;
	/**
	 * Static first-bind flag: false means no EvaluationView has run process() since the last
	 * reset, so the next one starts fresh and sets it true; later binds restore the saved state
	 * instead.
	 */
	public static boolean isNeedCloseReview = false;
	/**
	 * Chip id names, used both as feedbackMap keys and to match saved keys back to chips; the
	 * order matches slots one to ten.
	 */
	public static final String[] feedbacks = {"ctv_evaluation_suggest_one", "ctv_evaluation_suggest_two", "ctv_evaluation_suggest_three",
		 "ctv_evaluation_suggest_four", "ctv_evaluation_suggest_five", "ctv_evaluation_suggest_six",
		 "ctv_evaluation_suggest_seven", "ctv_evaluation_suggest_eight", "ctv_evaluation_suggest_nine",
		"ctv_evaluation_suggest_ten"};

	// 保存点击过的提示语
	public static HashMap<String, EvaluationInfo.EvaluationDetail> feedbackMap = new HashMap<String, EvaluationInfo.EvaluationDetail>();
	// 保存当前星级和输入的建议
	public static int currentStar = 0;
	/**
	 * Like feedbackMap and currentStar, this is static, so every EvaluationView instance reads and
	 * writes the same value until setClearCurrentCheckedData() clears it.
	 */
	public static String currentEvaluationSuggest = "";

	/**
	 * Shared config from the controller; when it is null no widget field is ever assigned, which
	 * is why process() checks it too.
	 */
	private EvaluationInfo evaluationInfo;

	/**
	 * Replaced by the config's list in init(); that list may be null, which
	 * initShowNeedFeedbackText() guards against.
	 */
	private List<EvaluationInfo.EvaluationDetail> details = new ArrayList<>();

	/**
	 * Passes the layout resource name to the base class; process() depends on the fields that
	 * init() fills from that layout.
	 */
	public EvaluationView(Activity context, ChatMsg msg) {
		super(context, msg, "ab__evaluation");
	}

	@Override
	protected void init() {
		// Returns before any findViewById call when the controller has no config, so every widget
		// field stays null; process() stops on the same check.
		evaluationInfo = ElvaServiceController.getInstance().getEvaluationInfo();
		if(null == evaluationInfo) return;
		details = evaluationInfo.getDetails();

		// The order matters: views must be found before listeners are attached to them and before
		// texts are set on them.
		initLayoutView();
		initControlView();
		initShowNeedFeedbackText();

	}

	/**
	 * 初始化组件
	 */
	private void initLayoutView() {

		// Ids are looked up by resource name through ResUtils rather than generated constants, so
		// each name used here must exist in the layout.
		intro = (TextView) layout.findViewById(ResUtils.getId(context, "id", "tv_evaluation"));
		hatedTv = (TextView) layout.findViewById(ResUtils.getId(context, "id", "tv_evaluation_hated"));
		lovedTv = (TextView) layout.findViewById(ResUtils.getId(context, "id", "tv_evaluation_loved"));
		ratingBar = (RatingBar) layout.findViewById(ResUtils.getId(context, "id", "ratingBar1"));
		submitBtn = (ImageButton) layout.findViewById(ResUtils.getId(context, "id", "rl_btn_evaluation"));
		rateBtn = (ImageButton) layout.findViewById(ResUtils.getId(context, "id", "rl_btn_store_review"));
		ll_evaluation_feedback = (LinearLayout) layout.findViewById(ResUtils.getId(context, "id", "ll_evaluation_feedback"));
		ctv_evaluation_suggest_one = (CheckedTextView) layout.findViewById(ResUtils.getId(context, "id", "ctv_evaluation_suggest_one"));
		ctv_evaluation_suggest_two = (CheckedTextView) layout.findViewById(ResUtils.getId(context, "id", "ctv_evaluation_suggest_two"));
		ctv_evaluation_suggest_three = (CheckedTextView) layout.findViewById(ResUtils.getId(context, "id", "ctv_evaluation_suggest_three"));
		ctv_evaluation_suggest_four = (CheckedTextView) layout.findViewById(ResUtils.getId(context, "id", "ctv_evaluation_suggest_four"));
		ctv_evaluation_suggest_five = (CheckedTextView) layout.findViewById(ResUtils.getId(context, "id", "ctv_evaluation_suggest_five"));
		ctv_evaluation_suggest_six = (CheckedTextView) layout.findViewById(ResUtils.getId(context, "id", "ctv_evaluation_suggest_six"));
		ctv_evaluation_suggest_seven = (CheckedTextView) layout.findViewById(ResUtils.getId(context, "id", "ctv_evaluation_suggest_seven"));
		ctv_evaluation_suggest_eight = (CheckedTextView) layout.findViewById(ResUtils.getId(context, "id", "ctv_evaluation_suggest_eight"));
		ctv_evaluation_suggest_nine = (CheckedTextView) layout.findViewById(ResUtils.getId(context, "id", "ctv_evaluation_suggest_nine"));
		ctv_evaluation_suggest_ten = (CheckedTextView) layout.findViewById(ResUtils.getId(context, "id", "ctv_evaluation_suggest_ten"));
		et_evaluation_suggest = (EditText) layout.findViewById(ResUtils.getId(context, "id", "et_evaluation_suggest"));
	}

	/**
	 * 初始化控制器中的组件
	 */
	private void initControlView() {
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
		// Mirrors typing into the static suggestion so that a rebuilt row can restore it in
		// process().
		et_evaluation_suggest.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
				// When the guard passes, the whole current text replaces the saved suggestion, not
				// just the changed span.
				if (!charSequence.equals("")) {
					currentEvaluationSuggest = charSequence.toString();
				}
			}

			@Override
			public void afterTextChanged(Editable editable) {

			}
		});
	}

	private void initShowNeedFeedbackText() {
		// Header, low-end and high-end labels come straight from the config.
		intro.setText(evaluationInfo.getTip());
		hatedTv.setText(evaluationInfo.getDisLike());
		lovedTv.setText(evaluationInfo.getLike());
		// The chips stay hidden when the config has no details.
		if (null != details && details.size() > 0) {
			showNeedFeedbackText(details.size());
		}
	}

	/**
	 * 显示评分要填写的意见的文字
	 */
	private void showNeedFeedbackText(int size) {
		// Chooses the helper that fills exactly as many slots as there are details; for example, a
		// size of 3 fills slots one to three. A size above ten falls to default, so no chip is
		// filled at all.
		switch (size) {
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
		default:
			break;
		}
	}

	/**
	 * With one detail the loop runs once and fills slot one.
	 */
	private void showNeedFeedbackTextOne() {
		if (null != details && details.size() > 0) {
			for (int i = 0; i < details.size(); i++) {
				EvaluationInfo.EvaluationDetail info = details.get(i);
				setShowEvaluationTextOne(info);
			}
		}
	}

	private void showNeedFeedbackTextTwo() {
		if (null != details && details.size() > 0) {
			for (int i = 0; i < details.size(); i++) {
				EvaluationInfo.EvaluationDetail info = details.get(i);
				// Index i maps to slot i+1; indexes past this helper's slot count would be
				// skipped, but showNeedFeedbackText() only calls it when the size matches.
				switch (i) {
					case 0:
						setShowEvaluationTextOne(info);
						break;
					case 1:
						setShowEvaluationTextTwo(info);
						break;
					default:
						break;
				}
			}
		}
	}

	private void showNeedFeedbackTextThree() {
		if (null != details && details.size() > 0) {
			for (int i = 0; i < details.size(); i++) {
				EvaluationInfo.EvaluationDetail info = details.get(i);
				switch (i) {
					case 0:
						setShowEvaluationTextOne(info);
						break;
					case 1:
						setShowEvaluationTextTwo(info);
						break;
					case 2:
						setShowEvaluationTextThree(info);
						break;
					default:
						break;
				}
			}
		}
	}

	private void showNeedFeedbackTextFour() {
		if (null != details && details.size() > 0) {
			for (int i = 0; i < details.size(); i++) {
				EvaluationInfo.EvaluationDetail info = details.get(i);
				switch (i) {
					case 0:
						setShowEvaluationTextOne(info);
						break;
					case 1:
						setShowEvaluationTextTwo(info);
						break;
					case 2:
						setShowEvaluationTextThree(info);
						break;
					case 3:
						setShowEvaluationTextFour(info);
						break;
					default:
						break;
				}
			}
		}
	}

	private void showNeedFeedbackTextFive() {
		if (null != details && details.size() > 0) {
			for (int i = 0; i < details.size(); i++) {
				EvaluationInfo.EvaluationDetail info = details.get(i);
				switch (i) {
					case 0:
						setShowEvaluationTextOne(info);
						break;
					case 1:
						setShowEvaluationTextTwo(info);
						break;
					case 2:
						setShowEvaluationTextThree(info);
						break;
					case 3:
						setShowEvaluationTextFour(info);
						break;
					case 4:
						setShowEvaluationTextFive(info);
						break;
					default:
						break;
				}
			}
		}
	}

	private void showNeedFeedbackTextSix() {
		if (null != details && details.size() > 0) {
			for (int i = 0; i < details.size(); i++) {
				EvaluationInfo.EvaluationDetail info = details.get(i);
				switch (i) {
					case 0:
						setShowEvaluationTextOne(info);
						break;
					case 1:
						setShowEvaluationTextTwo(info);
						break;
					case 2:
						setShowEvaluationTextThree(info);
						break;
					case 3:
						setShowEvaluationTextFour(info);
						break;
					case 4:
						setShowEvaluationTextFive(info);
						break;
					case 5:
						setShowEvaluationTextSix(info);
						break;
					default:
						break;
				}
			}
		}
	}

	private void showNeedFeedbackTextSeven() {
		if (null != details && details.size() > 0) {
			for (int i = 0; i < details.size(); i++) {
				EvaluationInfo.EvaluationDetail info = details.get(i);
				switch (i) {
					case 0:
						setShowEvaluationTextOne(info);
						break;
					case 1:
						setShowEvaluationTextTwo(info);
						break;
					case 2:
						setShowEvaluationTextThree(info);
						break;
					case 3:
						setShowEvaluationTextFour(info);
						break;
					case 4:
						setShowEvaluationTextFive(info);
						break;
					case 5:
						setShowEvaluationTextSix(info);
						break;
					case 6:
						setShowEvaluationTextSeven(info);
						break;
					default:
						break;
				}
			}
		}
	}

	private void showNeedFeedbackTextEight() {
		if (null != details && details.size() > 0) {
			for (int i = 0; i < details.size(); i++) {
				EvaluationInfo.EvaluationDetail info = details.get(i);
				switch (i) {
					case 0:
						setShowEvaluationTextOne(info);
						break;
					case 1:
						setShowEvaluationTextTwo(info);
						break;
					case 2:
						setShowEvaluationTextThree(info);
						break;
					case 3:
						setShowEvaluationTextFour(info);
						break;
					case 4:
						setShowEvaluationTextFive(info);
						break;
					case 5:
						setShowEvaluationTextSix(info);
						break;
					case 6:
						setShowEvaluationTextSeven(info);
						break;
					case 7:
						setShowEvaluationTextEight(info);
						break;
					default:
						break;
				}
			}
		}
	}

	private void showNeedFeedbackTextNine() {
		if (null != details && details.size() > 0) {
			for (int i = 0; i < details.size(); i++) {
				EvaluationInfo.EvaluationDetail info = details.get(i);
				switch (i) {
					case 0:
						setShowEvaluationTextOne(info);
						break;
					case 1:
						setShowEvaluationTextTwo(info);
						break;
					case 2:
						setShowEvaluationTextThree(info);
						break;
					case 3:
						setShowEvaluationTextFour(info);
						break;
					case 4:
						setShowEvaluationTextFive(info);
						break;
					case 5:
						setShowEvaluationTextSix(info);
						break;
					case 6:
						setShowEvaluationTextSeven(info);
						break;
					case 7:
						setShowEvaluationTextEight(info);
						break;
					case 8:
						setShowEvaluationTextNine(info);
						break;
					default:
						break;
				}
			}
		}
	}

	/**
	 * The largest case: indexes 0 to 9 fill all ten slots.
	 */
	private void showNeedFeedbackTextTen() {
		if (null != details && details.size() > 0) {
			for (int i = 0; i < details.size(); i++) {
				EvaluationInfo.EvaluationDetail info = details.get(i);
				switch (i) {
					case 0:
						setShowEvaluationTextOne(info);
						break;
					case 1:
						setShowEvaluationTextTwo(info);
						break;
					case 2:
						setShowEvaluationTextThree(info);
						break;
					case 3:
						setShowEvaluationTextFour(info);
						break;
					case 4:
						setShowEvaluationTextFive(info);
						break;
					case 5:
						setShowEvaluationTextSix(info);
						break;
					case 6:
						setShowEvaluationTextSeven(info);
						break;
					case 7:
						setShowEvaluationTextEight(info);
						break;
					case 8:
						setShowEvaluationTextNine(info);
						break;
					case 9:
						setShowEvaluationTextTen(info);
						break;
					default:
						break;
				}
			}
		}
	}

	/**
	 * Records the detail id for the slot, makes the chip visible and shows its message; the other
	 * nine setters do the same for their own slot.
	 */
	private void setShowEvaluationTextOne(EvaluationInfo.EvaluationDetail detailMsg) {
		feedback_id_one = detailMsg.getId();
		ctv_evaluation_suggest_one.setVisibility(View.VISIBLE);
		ctv_evaluation_suggest_one.setText(detailMsg.getMsg());
	}

	private void setShowEvaluationTextTwo(EvaluationInfo.EvaluationDetail detailMsg) {
		feedback_id_two = detailMsg.getId();
		ctv_evaluation_suggest_two.setVisibility(View.VISIBLE);
		ctv_evaluation_suggest_two.setText(detailMsg.getMsg());
	}

	private void setShowEvaluationTextThree(EvaluationInfo.EvaluationDetail detailMsg) {
		feedback_id_three = detailMsg.getId();
		ctv_evaluation_suggest_three.setVisibility(View.VISIBLE);
		ctv_evaluation_suggest_three.setText(detailMsg.getMsg());
	}

	private void setShowEvaluationTextFour(EvaluationInfo.EvaluationDetail detailMsg) {
		feedback_id_four = detailMsg.getId();
		ctv_evaluation_suggest_four.setVisibility(View.VISIBLE);
		ctv_evaluation_suggest_four.setText(detailMsg.getMsg());
	}

	private void setShowEvaluationTextFive(EvaluationInfo.EvaluationDetail detailMsg) {
		feedback_id_five = detailMsg.getId();
		ctv_evaluation_suggest_five.setVisibility(View.VISIBLE);
		ctv_evaluation_suggest_five.setText(detailMsg.getMsg());
	}

	private void setShowEvaluationTextSix(EvaluationInfo.EvaluationDetail detailMsg) {
		feedback_id_six = detailMsg.getId();
		ctv_evaluation_suggest_six.setVisibility(View.VISIBLE);
		ctv_evaluation_suggest_six.setText(detailMsg.getMsg());
	}

	private void setShowEvaluationTextSeven(EvaluationInfo.EvaluationDetail detailMsg) {
		feedback_id_seven = detailMsg.getId();
		ctv_evaluation_suggest_seven.setVisibility(View.VISIBLE);
		ctv_evaluation_suggest_seven.setText(detailMsg.getMsg());
	}

	private void setShowEvaluationTextEight(EvaluationInfo.EvaluationDetail detailMsg) {
		feedback_id_eight = detailMsg.getId();
		ctv_evaluation_suggest_eight.setVisibility(View.VISIBLE);
		ctv_evaluation_suggest_eight.setText(detailMsg.getMsg());
	}

	private void setShowEvaluationTextNine(EvaluationInfo.EvaluationDetail detailMsg) {
		feedback_id_nine = detailMsg.getId();
		ctv_evaluation_suggest_nine.setVisibility(View.VISIBLE);
		ctv_evaluation_suggest_nine.setText(detailMsg.getMsg());
	}

	private void setShowEvaluationTextTen(EvaluationInfo.EvaluationDetail detailMsg) {
		feedback_id_ten = detailMsg.getId();
		ctv_evaluation_suggest_ten.setVisibility(View.VISIBLE);
		ctv_evaluation_suggest_ten.setText(detailMsg.getMsg());
	}

	/**
	 * 控制选中模式星级和提示语，非选中模式
	 */
	@Override
	protected void process() {
		if(null == evaluationInfo) return;
		// First bind since the last reset: start from 0 stars and set the flag, so later binds of
		// any EvaluationView take the restore branch.
		if (!isNeedCloseReview) {
			isNeedCloseReview = true;
			currentStar = 0;//保存默认0星
			// A positive star index on the message means it was already rated, so it is shown
			// read-only.
			if (msg.getStarIndex() > 0) {
				setEvaluationView();
			} else {
				// Unrated: hide the bottom area of each chat host that exists, activity or
				// fragment, until submission gives it back.
				ChatMainActivity chatActivity = ChatServiceActivity.getChatActivity();
				if (null != chatActivity) {
					chatActivity.setBottomArena(false);
				}

				ChatMainFragment fragment = ChatServiceActivity.getChatFragment();
				if (null != fragment) {
					fragment.setBottomArena(false);
				}
				// Attaches listeners. Because currentStar was just reset to 0, the listener
				// constructor falls back to the controller default, or to 5.
				setEvaluationViewListener();
			}
		} else {
			// Restore branch: puts back the saved star, the typed text with the cursor at its end,
			// and the chip highlights.
			ratingBar.setRating(currentStar);
			et_evaluation_suggest.setText(currentEvaluationSuggest);
			et_evaluation_suggest.setSelection(currentEvaluationSuggest.length());
			//设置点击过的星级的提示语
			setCurrentFeedbackCheckedView();

			// Recomputes the chip area and submit state for the restored star; for example, a
			// currentStar of 0 hides both.
			setStar(currentStar);
			if (msg.getStarIndex() > 0) {//星级>0
				setEvaluationView();
			} else {//星级=0
				setEvaluationViewListener();
			}
		}
		// Runs on every path once the config is present, so a commented message can override the
		// visibility chosen above.
		setShowCommentStatusView();
	}

	/**
	 * Re-highlights each chip whose name is a key in feedbackMap. Only the look changes and the
	 * map is left as it is; the nested loop amounts to a membership test for each of the ten
	 * names.
	 */
	private void setCurrentFeedbackCheckedView() {
		if(null != feedbacks && feedbacks.length > 0 && null != feedbackMap && feedbackMap.size() > 0){
			int length = feedbacks.length;
			for(int i = 0; i < length; i++){
				String temp = feedbacks[i];
				for (String key: feedbackMap.keySet()) {
					// Empty names or keys are skipped before comparing.
					if (CommonUtils.isEmpty(temp) || CommonUtils.isEmpty(key)) {
						continue;
					}
					if (temp.equals(key)) {
						switch (key){
							case "ctv_evaluation_suggest_one":
								setShowCheckedViewOne();
								break;
							case "ctv_evaluation_suggest_two":
								setShowCheckedViewTwo();
								break;
							case "ctv_evaluation_suggest_three":
								setShowCheckedViewThree();
								break;
							case "ctv_evaluation_suggest_four":
								setShowCheckedViewFour();
								break;
							case "ctv_evaluation_suggest_five":
								setShowCheckedViewFive();
								break;
							case "ctv_evaluation_suggest_six":
								setShowCheckedViewSix();
								break;
							case "ctv_evaluation_suggest_seven":
								setShowCheckedViewSeven();
								break;
							case "ctv_evaluation_suggest_eight":
								setShowCheckedViewEight();
								break;
							case "ctv_evaluation_suggest_nine":
								setShowCheckedViewNine();
								break;
							case "ctv_evaluation_suggest_ten":
								setShowCheckedViewTen();
								break;
							default:
								break;
						}
					}
				}
			}
		}
	}

	/**
	 * Read-only mode: locks the bar at the message's stored star and hides the store button. The
	 * chips are hidden when the message recorded no chosen id (0).
	 */
	private void setEvaluationView() {
		ratingBar.setIsIndicator(true);
		rateBtn.setVisibility(View.GONE);
		ratingBar.setRating(msg.getStarIndex());
		if(msg.getChooseId() == 0){
			ll_evaluation_feedback.setVisibility(View.GONE);
		}
	}

	/**
	 * Hides the chips first; the EvaluationListener constructor then calls setStar(), which shows
	 * them again when the starting star is at or below the detail star.
	 */
	private void setEvaluationViewListener() {
		ll_evaluation_feedback.setVisibility(View.GONE);
		EvaluationListener eListener = new EvaluationListener();
		submitBtn.setOnClickListener(eListener);
		ratingBar.setOnRatingBarChangeListener(eListener);
	}

	// 显示评分状态
	private void setShowCommentStatusView() {
		// Only for messages with comment status 2 and feedback flag 1: replaces the chips and the
		// submit button with the feedback result text.
		if (msg.getCommentStatus() == 2 && 1 == msg.getFeedbackFlag()) {
			ll_evaluation_feedback.setVisibility(View.GONE);
			RelativeLayout ll_msg_critic_result2 = (RelativeLayout) layout
					.findViewById(ResUtils.getId(context, "id", "ab__msg_critic_result2"));
			TextView critic_result2 = (TextView) layout.findViewById(ResUtils.getId(context, "id", "ab__critic_result2"));
			ll_msg_critic_result2.setVisibility(View.VISIBLE);
			critic_result2.setTextColor(Color.BLACK);
			critic_result2.setTextSize(14);
			critic_result2.setText(msg.getFeedbackStr());
			submitBtn.setVisibility(View.GONE);
			// A store-review prompt is added only for a star index above 4, and only when the
			// controller reports that it is needed.
			if (msg.getStarIndex() > 4 && ElvaServiceController.getInstance().isStoreReviewNeed()) {
				RelativeLayout ll_msg_store_review = (RelativeLayout) layout
						.findViewById(ResUtils.getId(context, "id", "ab__msg_store_review"));
				TextView store_review = (TextView) layout.findViewById(ResUtils.getId(context, "id", "ab__store_review"));
				ll_msg_store_review.setVisibility(View.VISIBLE);
				store_review.setTextColor(Color.BLACK);
				store_review.setTextSize(14);
				store_review.setText(msg.getStoreRateStr());
				rateBtn.setVisibility(View.VISIBLE);
				StoreReviewListener srListener = new StoreReviewListener();
				// A new StoreReviewListener is created on every call.
				rateBtn.setOnClickListener(srListener);
			}
		}
	}

	@Override
	public void onClick(View v) {
		// Each chip id is resolved by name and compared in turn; a click on any other view still
		// refreshes the submit button.
		int id = v.getId();
		if(id == ResUtils.getId(context, "id", "ctv_evaluation_suggest_one")){
			setClickTextOne();
		} else if(id == ResUtils.getId(context, "id", "ctv_evaluation_suggest_two")){
			setClickTextTwo();
		} else if(id == ResUtils.getId(context, "id", "ctv_evaluation_suggest_three")){
			setClickTextThree();
		} else if(id == ResUtils.getId(context, "id", "ctv_evaluation_suggest_four")){
			setClickTextFour();
		} else if(id == ResUtils.getId(context, "id", "ctv_evaluation_suggest_five")){
			setClickTextFive();
		} else if(id == ResUtils.getId(context, "id", "ctv_evaluation_suggest_six")){
			setClickTextSix();
		} else if(id == ResUtils.getId(context, "id", "ctv_evaluation_suggest_seven")){
			setClickTextSeven();
		} else if(id == ResUtils.getId(context, "id", "ctv_evaluation_suggest_eight")){
			setClickTextEight();
		} else if(id == ResUtils.getId(context, "id", "ctv_evaluation_suggest_nine")){
			setClickTextNine();
		} else if(id == ResUtils.getId(context, "id", "ctv_evaluation_suggest_ten")){
			setClickTextTen();
		}
		// Runs after every toggle, so the submit button follows whether any chip is selected.
		refreshSubmitBtnStatus();
	}

	/**
	 * Toggles chip one. An unchecked chip turns red and adds an EvaluationDetail with its id and
	 * current text under its name; a checked one turns black and its key is removed. The other
	 * nine toggles differ only in slot.
	 */
	private void setClickTextOne() {
		boolean flag = ctv_evaluation_suggest_one.isChecked();
		String message = ctv_evaluation_suggest_one.getText().toString();
		if (!flag) {
			setShowCheckedViewOne();
			EvaluationInfo.EvaluationDetail detailBean = new EvaluationInfo.EvaluationDetail();
			detailBean.setId(feedback_id_one);
			detailBean.setMsg(message);
			// Because the key is fixed per chip, selecting it again replaces the entry instead of
			// duplicating it.
			feedbackMap.put("ctv_evaluation_suggest_one", detailBean);
		} else {
			ctv_evaluation_suggest_one.setChecked(false);
			ctv_evaluation_suggest_one.setTextColor(Color.BLACK);
			ctv_evaluation_suggest_one
					.setBackgroundResource(ResUtils.getId(context, "drawable", "ab_btn_black_shape"));
			feedbackMap.remove("ctv_evaluation_suggest_one");
		}
	}

	/**
	 * Only sets the checked look and does not touch feedbackMap, which lets
	 * setCurrentFeedbackCheckedView() reuse it when restoring.
	 */
	private void setShowCheckedViewOne() {
		ctv_evaluation_suggest_one.setChecked(true);
		ctv_evaluation_suggest_one.setTextColor(Color.RED);
		ctv_evaluation_suggest_one.setBackgroundResource(ResUtils.getId(context, "drawable", "ab_btn_red_shape"));
	}

	private void setClickTextTwo() {
		boolean flag = ctv_evaluation_suggest_two.isChecked();
		String message = ctv_evaluation_suggest_two.getText().toString();
		if (!flag) {
			setShowCheckedViewTwo();
			EvaluationInfo.EvaluationDetail detailBean = new EvaluationInfo.EvaluationDetail();
			detailBean.setId(feedback_id_two);
			detailBean.setMsg(message);
			feedbackMap.put("ctv_evaluation_suggest_two", detailBean);
		} else {
			ctv_evaluation_suggest_two.setChecked(false);
			ctv_evaluation_suggest_two.setTextColor(Color.BLACK);
			ctv_evaluation_suggest_two
					.setBackgroundResource(ResUtils.getId(context, "drawable", "ab_btn_black_shape"));
			feedbackMap.remove("ctv_evaluation_suggest_two");
		}
	}

	private void setShowCheckedViewTwo() {
		ctv_evaluation_suggest_two.setChecked(true);
		ctv_evaluation_suggest_two.setTextColor(Color.RED);
		ctv_evaluation_suggest_two.setBackgroundResource(ResUtils.getId(context, "drawable", "ab_btn_red_shape"));
	}

	private void setClickTextThree() {
		boolean flag = ctv_evaluation_suggest_three.isChecked();
		String message = ctv_evaluation_suggest_three.getText().toString();
		if (!flag) {
			setShowCheckedViewThree();
			EvaluationInfo.EvaluationDetail detailBean = new EvaluationInfo.EvaluationDetail();
			detailBean.setId(feedback_id_three);
			detailBean.setMsg(message);
			feedbackMap.put("ctv_evaluation_suggest_three", detailBean);
		} else {
			ctv_evaluation_suggest_three.setChecked(false);
			ctv_evaluation_suggest_three.setTextColor(Color.BLACK);
			ctv_evaluation_suggest_three
					.setBackgroundResource(ResUtils.getId(context, "drawable", "ab_btn_black_shape"));
			feedbackMap.remove("ctv_evaluation_suggest_three");
		}
	}

	private void setShowCheckedViewThree() {
		ctv_evaluation_suggest_three.setChecked(true);
		ctv_evaluation_suggest_three.setTextColor(Color.RED);
		ctv_evaluation_suggest_three.setBackgroundResource(ResUtils.getId(context, "drawable", "ab_btn_red_shape"));
	}

	private void setClickTextFour() {
		boolean flag = ctv_evaluation_suggest_four.isChecked();
		String message = ctv_evaluation_suggest_four.getText().toString();
		if (!flag) {
			setShowCheckedViewFour();
			EvaluationInfo.EvaluationDetail detailBean = new EvaluationInfo.EvaluationDetail();
			detailBean.setId(feedback_id_four);
			detailBean.setMsg(message);
			feedbackMap.put("ctv_evaluation_suggest_four", detailBean);
		} else {
			ctv_evaluation_suggest_four.setChecked(false);
			ctv_evaluation_suggest_four.setTextColor(Color.BLACK);
			ctv_evaluation_suggest_four
					.setBackgroundResource(ResUtils.getId(context, "drawable", "ab_btn_black_shape"));
			feedbackMap.remove("ctv_evaluation_suggest_four");
		}
	}

	private void setShowCheckedViewFour() {
		ctv_evaluation_suggest_four.setChecked(true);
		ctv_evaluation_suggest_four.setTextColor(Color.RED);
		ctv_evaluation_suggest_four.setBackgroundResource(ResUtils.getId(context, "drawable", "ab_btn_red_shape"));
	}

	private void setClickTextFive() {
		boolean flag = ctv_evaluation_suggest_five.isChecked();
		String message = ctv_evaluation_suggest_five.getText().toString();
		if (!flag) {
			setShowCheckedViewFive();
			EvaluationInfo.EvaluationDetail detailBean = new EvaluationInfo.EvaluationDetail();
			detailBean.setId(feedback_id_five);
			detailBean.setMsg(message);
			feedbackMap.put("ctv_evaluation_suggest_five", detailBean);
		} else {
			ctv_evaluation_suggest_five.setChecked(false);
			ctv_evaluation_suggest_five.setTextColor(Color.BLACK);
			ctv_evaluation_suggest_five
					.setBackgroundResource(ResUtils.getId(context, "drawable", "ab_btn_black_shape"));
			feedbackMap.remove("ctv_evaluation_suggest_five");
		}
	}

	private void setShowCheckedViewFive() {
		ctv_evaluation_suggest_five.setChecked(true);
		ctv_evaluation_suggest_five.setTextColor(Color.RED);
		ctv_evaluation_suggest_five.setBackgroundResource(ResUtils.getId(context, "drawable", "ab_btn_red_shape"));
	}

	private void setClickTextSix() {
		boolean flag = ctv_evaluation_suggest_six.isChecked();
		String message = ctv_evaluation_suggest_six.getText().toString();
		if (!flag) {
			setShowCheckedViewSix();
			EvaluationInfo.EvaluationDetail detailBean = new EvaluationInfo.EvaluationDetail();
			detailBean.setId(feedback_id_six);
			detailBean.setMsg(message);
			feedbackMap.put("ctv_evaluation_suggest_six", detailBean);
		} else {
			ctv_evaluation_suggest_six.setChecked(false);
			ctv_evaluation_suggest_six.setTextColor(Color.BLACK);
			ctv_evaluation_suggest_six
					.setBackgroundResource(ResUtils.getId(context, "drawable", "ab_btn_black_shape"));
			feedbackMap.remove("ctv_evaluation_suggest_six");
		}
	}

	private void setShowCheckedViewSix() {
		ctv_evaluation_suggest_six.setChecked(true);
		ctv_evaluation_suggest_six.setTextColor(Color.RED);
		ctv_evaluation_suggest_six.setBackgroundResource(ResUtils.getId(context, "drawable", "ab_btn_red_shape"));
	}

	private void setClickTextSeven() {
		boolean flag = ctv_evaluation_suggest_seven.isChecked();
		String message = ctv_evaluation_suggest_seven.getText().toString();
		if (!flag) {
			setShowCheckedViewSeven();
			EvaluationInfo.EvaluationDetail detailBean = new EvaluationInfo.EvaluationDetail();
			detailBean.setId(feedback_id_seven);
			detailBean.setMsg(message);
			feedbackMap.put("ctv_evaluation_suggest_seven", detailBean);
		} else {
			ctv_evaluation_suggest_seven.setChecked(false);
			ctv_evaluation_suggest_seven.setTextColor(Color.BLACK);
			ctv_evaluation_suggest_seven
					.setBackgroundResource(ResUtils.getId(context, "drawable", "ab_btn_black_shape"));
			feedbackMap.remove("ctv_evaluation_suggest_seven");
		}
	}

	private void setShowCheckedViewSeven() {
		ctv_evaluation_suggest_seven.setChecked(true);
		ctv_evaluation_suggest_seven.setTextColor(Color.RED);
		ctv_evaluation_suggest_seven.setBackgroundResource(ResUtils.getId(context, "drawable", "ab_btn_red_shape"));
	}

	private void setClickTextEight() {
		boolean flag = ctv_evaluation_suggest_eight.isChecked();
		String message = ctv_evaluation_suggest_eight.getText().toString();
		if (!flag) {
			setShowCheckedViewEight();
			EvaluationInfo.EvaluationDetail detailBean = new EvaluationInfo.EvaluationDetail();
			detailBean.setId(feedback_id_eight);
			detailBean.setMsg(message);
			feedbackMap.put("ctv_evaluation_suggest_eight", detailBean);
		} else {
			ctv_evaluation_suggest_eight.setChecked(false);
			ctv_evaluation_suggest_eight.setTextColor(Color.BLACK);
			ctv_evaluation_suggest_eight
					.setBackgroundResource(ResUtils.getId(context, "drawable", "ab_btn_black_shape"));
			feedbackMap.remove("ctv_evaluation_suggest_eight");
		}
	}

	private void setShowCheckedViewEight() {
		ctv_evaluation_suggest_eight.setChecked(true);
		ctv_evaluation_suggest_eight.setTextColor(Color.RED);
		ctv_evaluation_suggest_eight.setBackgroundResource(ResUtils.getId(context, "drawable", "ab_btn_red_shape"));
	}

	private void setClickTextNine() {
		boolean flag = ctv_evaluation_suggest_nine.isChecked();
		String message = ctv_evaluation_suggest_nine.getText().toString();
		if (!flag) {
			setShowCheckedViewNine();
			EvaluationInfo.EvaluationDetail detailBean = new EvaluationInfo.EvaluationDetail();
			detailBean.setId(feedback_id_nine);
			detailBean.setMsg(message);
			feedbackMap.put("ctv_evaluation_suggest_nine", detailBean);
		} else {
			ctv_evaluation_suggest_nine.setChecked(false);
			ctv_evaluation_suggest_nine.setTextColor(Color.BLACK);
			ctv_evaluation_suggest_nine
					.setBackgroundResource(ResUtils.getId(context, "drawable", "ab_btn_black_shape"));
			feedbackMap.remove("ctv_evaluation_suggest_nine");
		}
	}

	private void setShowCheckedViewNine() {
		ctv_evaluation_suggest_nine.setChecked(true);
		ctv_evaluation_suggest_nine.setTextColor(Color.RED);
		ctv_evaluation_suggest_nine.setBackgroundResource(ResUtils.getId(context, "drawable", "ab_btn_red_shape"));
	}

	private void setClickTextTen() {
		boolean flag = ctv_evaluation_suggest_ten.isChecked();
		String message = ctv_evaluation_suggest_ten.getText().toString();
		if (!flag) {
			setShowCheckedViewTen();
			EvaluationInfo.EvaluationDetail detailBean = new EvaluationInfo.EvaluationDetail();
			detailBean.setId(feedback_id_ten);
			detailBean.setMsg(message);
			feedbackMap.put("ctv_evaluation_suggest_ten", detailBean);
		} else {
			ctv_evaluation_suggest_ten.setChecked(false);
			ctv_evaluation_suggest_ten.setTextColor(Color.BLACK);
			ctv_evaluation_suggest_ten.setBackgroundResource(ResUtils.getId(context, "drawable", "ab_btn_black_shape"));
			feedbackMap.remove("ctv_evaluation_suggest_ten");
		}
	}

	private void setShowCheckedViewTen() {
		ctv_evaluation_suggest_ten.setChecked(true);
		ctv_evaluation_suggest_ten.setTextColor(Color.RED);
		ctv_evaluation_suggest_ten.setBackgroundResource(ResUtils.getId(context, "drawable", "ab_btn_red_shape"));
	}

	/**
	 * Enables submit when at least one chip is in feedbackMap, otherwise disables it.
	 */
	private void refreshSubmitBtnStatus() {
		if (feedbackMap.size() > 0) {
			setClickableSubmitBtn();
		} else {
			setDisClickableSubmitBtn();
		}
	}

	private void setClickableSubmitBtn() {
		submitBtn.setEnabled(true);
		// Full alpha gives the enabled look; the disabled look uses alpha 80 out of 255.
		submitBtn.getBackground().setAlpha(255);
	}

	private void setDisClickableSubmitBtn() {
		submitBtn.setEnabled(false);
		submitBtn.getBackground().setAlpha(80);
	}

	/**
	 * 星级变化和点击提交评分按钮
	 */
	class EvaluationListener implements RatingBar.OnRatingBarChangeListener, OnClickListener {
		/**
		 * Id of one selected chip, sent with the message; it stays 0 when nothing is selected.
		 */
		private int chooseId;
		private int star;

		/**
		 * Starting star: a saved positive currentStar wins; otherwise the controller's
		 * evaluateStar is used, with any value below 1 replaced by 5. For example, an evaluateStar
		 * of 0 gives 5 and also stores 5 in currentStar.
		 */
		public EvaluationListener() {
			if (currentStar > 0) {
				star = currentStar;
			} else {
				star = ElvaServiceController.getInstance().evaluateStar;
				if (star < 1) {
					star = 5;
					currentStar = 5;
				} else {
					currentStar = star;
				}
			}
			// The bar listener is attached only after this constructor returns, so setStar() is
			// called directly here to sync the chip area and the submit button.
			ratingBar.setRating(star);
			setStar(star);
		}

		@Override
		public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
			// The float rating is truncated to an int, so 3.5 becomes 3; currentStar follows, so a
			// rebuilt row keeps it.
			star = (int) rating;
			currentStar = (int) rating;//更新当前星级
			setStar(star);
		}

		@Override
		public void onClick(View v) {
			// Takes the first non-null value in HashMap iteration order, which is not tied to
			// selection order. With several chips selected only one id goes into chooseId, while
			// all of them go into the JSON array below.
			for (EvaluationInfo.EvaluationDetail id : feedbackMap.values()) {
				if (id != null) {
					chooseId = id.getId();
					break;
				}
			}
			// Locks the bar and stores the submitted star and id on the message, so a later bind
			// with a positive star takes the read-only path.
			ratingBar.setIsIndicator(true);
			msg.setStarIndex(star);
			msg.setChooseId(chooseId);
			if (null != ChatServiceActivity.getChatActivity()) {
				// This threshold follows getDetailStar(), as setStar() does. A rating above it
				// sends no chip list and an empty suggestion. At or below it, the chips go as a
				// JSON array together with the typed text.
				if (star > evaluationInfo.getDetailStar()) {
					ChatServiceActivity.getChatActivity().sendEvaluation(star, null, "");
				} else {// 不高于反馈星级，上传反馈信息
					ChatServiceActivity.getChatActivity().sendEvaluation(star, CommonUtils.map2JsonArray(feedbackMap),
							et_evaluation_suggest.getText().toString());
				}
				// Submission gives the bottom area back to the host that process() hid it on.
				ChatServiceActivity.getChatActivity().setBottomArena(true);
			}
			// The fragment is checked separately, so when both hosts exist each one receives the
			// evaluation.
			if (null != ChatServiceActivity.getChatFragment()) {
				if (star > evaluationInfo.getDetailStar()) {
					ChatServiceActivity.getChatFragment().sendEvaluation(star, null, "");
				} else {// 不高于反馈星级，上传反馈信息
					ChatServiceActivity.getChatFragment().sendEvaluation(star, CommonUtils.map2JsonArray(feedbackMap),
							et_evaluation_suggest.getText().toString());
				}
				ChatServiceActivity.getChatFragment().setBottomArena(true);
			}
		}
	}

	/**
	 * Applies a star to the chip area and the submit button. A star of 0 hides both. At or below
	 * the detail star the chips show and submit is enabled only with a chip selected; above it the
	 * chips hide and submit is enabled. For example, with a detail star of 3, star 2 and no chip
	 * selected gives a disabled button, and star 4 an enabled one.
	 */
	private void setStar(int star) {
		if(star == 0){
			ll_evaluation_feedback.setVisibility(View.GONE);
			submitBtn.setVisibility(View.GONE);
			return;
		}
		if (star <= evaluationInfo.getDetailStar()) {
			ll_evaluation_feedback.setVisibility(View.VISIBLE);

			// The disable call is followed by a refresh, which enables the button again when
			// feedbackMap already holds a selection.
			setDisClickableSubmitBtn();

			refreshSubmitBtnStatus();
		} else {
			ll_evaluation_feedback.setVisibility(View.GONE);
			setClickableSubmitBtn();
		}
		// Makes submit visible again after a 0-star call hid it.
		if (submitBtn.getVisibility() != View.VISIBLE) {
			submitBtn.setVisibility(View.VISIBLE);
		}
		// Scrolls each existing host's message list to its last row after the layout has changed.
		if (null != ChatServiceActivity.getChatActivity()) {
			ListView listView1 = ChatServiceActivity.getChatActivity().msgListView;
			listView1.setSelection(listView1.getCount() - 1);
		}
		if (null != ChatServiceActivity.getChatFragment()) {
			ListView listView2 = ChatServiceActivity.getChatFragment().msgListView;
			listView2.setSelection(listView2.getCount() - 1);
		}
	}

	/**
	 * Hides the store button on tap and asks ABMobileUtil to start a store review from the
	 * activity, or from the fragment's activity, whichever is available.
	 */
	class StoreReviewListener implements OnClickListener {
		@Override
		public void onClick(View v) {
			rateBtn.setVisibility(View.GONE);
			if (null != ChatServiceActivity.getChatActivity()) {
				ABMobileUtil.triggerStoreReview(ChatServiceActivity.getChatActivity());
			}
			if (null != ChatServiceActivity.getChatFragment()) {
				Activity activity1 = ChatServiceActivity.getChatFragment().getActivity();
				// A fragment that is not attached to an activity returns null here, so no review
				// is started for it.
				if(null != activity1){
					ABMobileUtil.triggerStoreReview(activity1);
				}
			}
		}
	}

	/**
	 * Resets all static evaluation state, so the next EvaluationView to run process() takes the
	 * first-bind branch with 0 stars, no chips and empty text.
	 */
	public static void setClearCurrentCheckedData() {
		isNeedCloseReview = false;
		if (null != feedbackMap) {
			feedbackMap.clear();
		}
		currentStar = 0;
		currentEvaluationSuggest = "";
	}

}
