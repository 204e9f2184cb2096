/*
 * A pop-up dialog that shows a points balance, up to four point amounts and an OK button, and
 * sends the picked amount to a server. The constructor builds every view at once, so
 * refreshRewardDialog can fill the dialog before or after showRewardDialog shows it.
 * refreshRewardDialog stores the balance and the four level values in fields, and the selection
 * helpers read those fields again when an option is clicked. A click stores the option's text in
 * currentBalancePayStr, marks that option red and recolours the others. OK then wraps that text in
 * a CBSendRewardCommand for NetController. refreshShowPayRewardDialog handles the reply's status
 * code and closes the dialog only on success.
 */
package com.miraro.chatbot.reward;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import bitoflife.chatterbean.json.JSONArray;
import bitoflife.chatterbean.json.JSONObject;

import com.miraro.chatbot.controller.ABPopManager;
import com.miraro.chatbot.controller.ElvaServiceController;
import com.miraro.chatbot.controller.NetController;
import com.miraro.chatbot.core.mqtt.ResponseData;
import com.miraro.chatbot.sdk.ELvaChatServiceSdk;
import com.miraro.chatbot.utils.CommonUtils;
import com.miraro.chatbot.utils.ResUtils;

/**
 * Offers four point amounts. An option is enabled only when the balance is at least its amount.
 * Picking one enables the OK button, which sends that amount.
 */
public class ABRewardDialog extends Dialog implements View.OnClickListener{
	
	/**
	 * Used to inflate the layout, to look up every view, drawable and string id by name through
	 * ResUtils, and to build the toasts.
	 */
	private Context mContext;
	
	/**
	 * Shows the balance string exactly as received, so a balance of "25.0" is displayed as "25.0"
	 * while being compared as the number 25.0.
	 */
	private TextView tv_reward_balance;
	private TextView tv_reward_qa;
	/**
	 * Holds either the earn-points hint or an empty text, depending on the balance seen at the
	 * last options refresh.
	 */
	private TextView tv_reward_action;
	/**
	 * Each option's visible text is both the amount the user sees and the exact string sent on OK.
	 * The text is not the parsed double, so an option of "10" is sent as "10" even though it is
	 * compared as 10.0.
	 */
	private TextView tv_reward_one,tv_reward_two,tv_reward_three,tv_reward_four;
	/**
	 * The state before any pick comes from the layout; after a pick, resetPayBtnStatus enables it
	 * and swaps its drawable.
	 */
	private ImageButton ib_reward_ok;
	private ImageView iv_reward_close;
	
	//BalanceDouble
	private double balanceDouble;
	//选中不同等级余额之后
	private String currentBalancePayStr;
	//一级积分的余额
	private double oneLevel;
	//二级积分的余额
	private double twoLevel;
	//三级积分的余额
	private double threeLevel;
	//四级积分的余额
	private double fourLevel;
	
	/**
	 * All views are found and wired in init during construction, so refresh calls are safe on a
	 * dialog that has not been shown yet.
	 */
	public ABRewardDialog(Context context) {
		super(context);
		mContext = context;
		init();
	}
	
	/**
	 * Views are found by resource name at run time rather than through generated constants.
	 * onClick repeats the same name lookups to tell the clicked view apart, so a renamed layout id
	 * must be changed in both places.
	 */
	private void init() {
        LayoutInflater inflater = LayoutInflater.from(mContext);
        // Inflating with a null parent means layout_* attributes on the root view of
        // ab_reward_view are not applied.
        View _dialogView = inflater.inflate(ResUtils.getLayoutId(mContext,"ab_reward_view"), null);
        tv_reward_balance = (TextView)_dialogView.findViewById(ResUtils.getId(mContext, "id", "tv_reward_balance"));
        tv_reward_qa = (TextView)_dialogView.findViewById(ResUtils.getId(mContext, "id", "tv_reward_qa"));
        tv_reward_action = (TextView)_dialogView.findViewById(ResUtils.getId(mContext, "id", "tv_reward_action"));
        
        tv_reward_one = (TextView)_dialogView.findViewById(ResUtils.getId(mContext, "id", "tv_reward_one"));
        tv_reward_two = (TextView)_dialogView.findViewById(ResUtils.getId(mContext, "id", "tv_reward_two"));
        tv_reward_three = (TextView)_dialogView.findViewById(ResUtils.getId(mContext, "id", "tv_reward_three"));
        tv_reward_four = (TextView)_dialogView.findViewById(ResUtils.getId(mContext, "id", "tv_reward_four"));
        
        ib_reward_ok = (ImageButton)_dialogView.findViewById(ResUtils.getId(mContext, "id", "ib_reward_ok"));
        
        iv_reward_close = (ImageView)_dialogView.findViewById(ResUtils.getId(mContext, "id", "iv_reward_close"));
        
        //设置监听事件
        tv_reward_qa.setOnClickListener(this);
        // All clickable views share this dialog as their one listener; onClick tells them apart by
        // view id.
        tv_reward_one.setOnClickListener(this);
        tv_reward_two.setOnClickListener(this);
        tv_reward_three.setOnClickListener(this);
        tv_reward_four.setOnClickListener(this);
        
        ib_reward_ok.setOnClickListener(this);
        iv_reward_close.setOnClickListener(this);
        
		// This must come before setContentView, because Dialog refuses window features once
		// content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);//隐藏标题栏
		// getWindow() can be null, so the background change is skipped in that case and the dialog
		// still gets its content.
		if(getWindow() != null){
			// A transparent window background leaves only the inflated layout's own drawing
			// visible instead of the default dialog frame.
			getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		}
		setContentView(_dialogView);
	}
	
	/**
	 * Only shows the dialog; the content is whatever the last refresh set, or the layout's
	 * defaults if there has been none.
	 */
	public void showRewardDialog() {
		show();
	}

	/**
	 * 填充余额积分等信息
	 */
	public void refreshRewardDialog(ResponseData params) {
		// A non-numeric balance or option, or malformed JSON, stops the refresh here. Views
		// already updated keep their new values.
		try {
			// The balance is read first; a balance that appears without reward_options still
			// updates the number but leaves the options and the hint unchanged.
			String balance = params.getUtfString("balance");
			// The balance is stored before the options are read because each option is compared
			// against it. When the balance is empty, the previous value is kept, which starts at
			// 0.
			if(!CommonUtils.isEmpty(balance)){
				balanceDouble = Double.valueOf(balance);
				//设置余额信息
				tv_reward_balance.setText(balance);
			} 
			// Expected shape, e.g. [{"id":"1","option":"10"}]. Ids other than "1" to "4" are
			// ignored, and a repeated id overwrites the earlier one.
			String reward_options = params.getUtfString("reward_options");
			// With no reward_options, the earn-points hint is not recomputed either, even when the
			// balance above has just changed.
			if(!CommonUtils.isEmpty(reward_options)){
				JSONArray jsonarray;
				// A malformed string makes the constructor throw, which jumps to the catch below
				// before any option is touched.
				jsonarray = new JSONArray(reward_options);
				for (int i = 0; i < jsonarray.length(); i++) {
					JSONObject obj = jsonarray.getJSONObject(i);
					String id = obj.optString("id");
					String option = obj.optString("option");
					// setInitShowTextStatus does its own null and empty checks, so entries lacking
					// "id" or "option" fall through it without effect.
					setInitShowTextStatus(id,option);
				}
				//设置Custom按钮的显示文本
				setInitShowCustomTextStatus();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sends each id to one of four branches that follow the same rule: store the parsed level,
	 * show the option text, then enable and colour the view against the balance stored at that
	 * moment. A refresh does not clear currentBalancePayStr or the OK button, so an amount picked
	 * before the refresh stays stored for OK.
	 */
	private void setInitShowTextStatus(String id,String option) {
		if(id != null && id.equals("1") && !CommonUtils.isEmpty(option)){
			// Parsed before the text is set, so a non-numeric option throws here and leaves this
			// view's old text and colour in place.
			oneLevel = Double.valueOf(option);
			tv_reward_one.setText(option);
			// The check uses >=, so an exact balance can pay. With balance 25, an option of 20 is
			// enabled in black and an option of 30 is disabled in grey.
			if(balanceDouble >= oneLevel){
				tv_reward_one.setEnabled(true);
				tv_reward_one.setBackgroundResource(ResUtils.getId(mContext, "drawable", "ab_btn_black_shape"));
				tv_reward_one.setTextColor(0xff000000);
			}else{
				tv_reward_one.setEnabled(false);
				tv_reward_one.setBackgroundResource(ResUtils.getId(mContext, "drawable", "ab_btn_gray_shape"));
				tv_reward_one.setTextColor(Color.GRAY);
			}
		} else if(id != null && id.equals("2") && !CommonUtils.isEmpty(option)){
			twoLevel = Double.valueOf(option);
			tv_reward_two.setText(option);
			if(balanceDouble >= twoLevel){
				tv_reward_two.setEnabled(true);
				tv_reward_two.setBackgroundResource(ResUtils.getId(mContext, "drawable", "ab_btn_black_shape"));
				tv_reward_two.setTextColor(0xff000000);
			}else{
				tv_reward_two.setEnabled(false);
				tv_reward_two.setBackgroundResource(ResUtils.getId(mContext, "drawable", "ab_btn_gray_shape"));
				tv_reward_two.setTextColor(Color.GRAY);
			}
		} else if(id != null && id.equals("3") && !CommonUtils.isEmpty(option)){
			threeLevel = Double.valueOf(option);
			tv_reward_three.setText(option);
			if(balanceDouble >= threeLevel){
				tv_reward_three.setEnabled(true);
				tv_reward_three.setBackgroundResource(ResUtils.getId(mContext, "drawable", "ab_btn_black_shape"));
				tv_reward_three.setTextColor(0xff000000);
			}else{
				tv_reward_three.setEnabled(false);
				tv_reward_three.setBackgroundResource(ResUtils.getId(mContext, "drawable", "ab_btn_gray_shape"));
				tv_reward_three.setTextColor(Color.GRAY);
			}
		} else if(id != null && id.equals("4") && !CommonUtils.isEmpty(option)){
			fourLevel = Double.valueOf(option);
			tv_reward_four.setText(option);
			if(balanceDouble >= fourLevel){
				tv_reward_four.setEnabled(true);
				tv_reward_four.setBackgroundResource(ResUtils.getId(mContext, "drawable", "ab_btn_black_shape"));
				tv_reward_four.setTextColor(0xff000000);
			}else{
				tv_reward_four.setEnabled(false);
				tv_reward_four.setBackgroundResource(ResUtils.getId(mContext, "drawable", "ab_btn_gray_shape"));
				tv_reward_four.setTextColor(Color.GRAY);
			}
		}
	}
	
	/**
	 * Runs only after the options loop, so it sees the balance from this refresh when one was
	 * given. The string resource id is passed to TextView.setText(int), which shows the string
	 * rather than the number.
	 */
	private void setInitShowCustomTextStatus() {
		// A balance of exactly 0, or below 0, shows the earn-points hint. Any positive balance
		// clears the hint.
		if(balanceDouble > 0){
			//设置Custom按钮显示文本为空
			tv_reward_action.setText("");
		} else {
			//设置Custom按钮显示文本
			tv_reward_action.setText(ResUtils.getId(mContext, "string", "ab_reward_earn_points"));
		}
	}

	/**
	 * 设置支付积分时候的选择状态
	 * @param id
	 */
	private void setCheckRewardPointStatus(int id) {
		// The clicked option turns red. The other three are recoloured from the balance, which
		// drops the red mark from any earlier pick.
		if(id == ResUtils.getId(mContext, "id", "tv_reward_one")){
			// The picked view's enabled state is left alone; it must already be enabled, since it
			// received the click.
			tv_reward_one.setTextColor(Color.RED);
			tv_reward_one.setBackgroundResource(ResUtils.getId(mContext, "drawable", "ab_btn_red_shape"));
			// Example with balance 25 and levels 10, 20, 30, 40: picking option one turns it red,
			// enables option two in black, and greys options three and four.
			setNotOneShowStatus();
		} else if(id == ResUtils.getId(mContext, "id", "tv_reward_two")){
			tv_reward_two.setTextColor(Color.RED);
			tv_reward_two.setBackgroundResource(ResUtils.getId(mContext, "drawable", "ab_btn_red_shape"));
			// Example with balance 25 and levels 10, 20, 30, 40: option two turns red, option one
			// is black, and options three and four stay grey.
			setNotTwoShowStatus();
		} else if(id == ResUtils.getId(mContext, "id", "tv_reward_three")){
			tv_reward_three.setTextColor(Color.RED);
			tv_reward_three.setBackgroundResource(ResUtils.getId(mContext, "drawable", "ab_btn_red_shape"));
			// Recolours options one, two and four from the stored levels, leaving option three
			// red.
			setNotThreeShowStatus();
		} else if(id == ResUtils.getId(mContext, "id", "tv_reward_four")){
			tv_reward_four.setTextColor(Color.RED);
			tv_reward_four.setBackgroundResource(ResUtils.getId(mContext, "drawable", "ab_btn_red_shape"));
			// The fourth option uses the "Custom" helper, which restores options one to three.
			setNotCustomShowStatus();
		}
	}
	
	/**
	 * A level that was never loaded stays 0.0, so any non-negative balance enables it.
	 */
	private void setNotOneShowStatus(){
		// Each of the other three views goes through the same >= test as in setInitShowTextStatus,
		// so its colour matches what a fresh refresh would give it.
		if(balanceDouble >= twoLevel){
			tv_reward_two.setEnabled(true);
			tv_reward_two.setBackgroundResource(ResUtils.getId(mContext, "drawable", "ab_btn_black_shape"));
			tv_reward_two.setTextColor(0xff000000);
		}else{
			tv_reward_two.setEnabled(false);
			tv_reward_two.setBackgroundResource(ResUtils.getId(mContext, "drawable", "ab_btn_gray_shape"));
			tv_reward_two.setTextColor(Color.GRAY);
		}
		if(balanceDouble >= threeLevel){
			tv_reward_three.setEnabled(true);
			tv_reward_three.setBackgroundResource(ResUtils.getId(mContext, "drawable", "ab_btn_black_shape"));
			tv_reward_three.setTextColor(0xff000000);
		}else{
			tv_reward_three.setEnabled(false);
			tv_reward_three.setBackgroundResource(ResUtils.getId(mContext, "drawable", "ab_btn_gray_shape"));
			tv_reward_three.setTextColor(Color.GRAY);
		}
		if(balanceDouble >= fourLevel){
			tv_reward_four.setEnabled(true);
			tv_reward_four.setBackgroundResource(ResUtils.getId(mContext, "drawable", "ab_btn_black_shape"));
			tv_reward_four.setTextColor(0xff000000);
		}else{
			tv_reward_four.setEnabled(false);
			tv_reward_four.setBackgroundResource(ResUtils.getId(mContext, "drawable", "ab_btn_gray_shape"));
			tv_reward_four.setTextColor(Color.GRAY);
		}
	}

	/**
	 * Recolours options one, three and four and leaves option two as the caller set it. The levels
	 * are read from fields rather than from the view texts, so they reflect the last successful
	 * parse.
	 */
	private void setNotTwoShowStatus(){
		if(balanceDouble >= oneLevel){
			tv_reward_one.setEnabled(true);
			tv_reward_one.setBackgroundResource(ResUtils.getId(mContext, "drawable", "ab_btn_black_shape"));
			tv_reward_one.setTextColor(0xff000000);
		}else{
			tv_reward_one.setEnabled(false);
			tv_reward_one.setBackgroundResource(ResUtils.getId(mContext, "drawable", "ab_btn_gray_shape"));
			tv_reward_one.setTextColor(Color.GRAY);
		}

		if(balanceDouble >= threeLevel){
			tv_reward_three.setEnabled(true);
			tv_reward_three.setBackgroundResource(ResUtils.getId(mContext, "drawable", "ab_btn_black_shape"));
			tv_reward_three.setTextColor(0xff000000);
		}else{
			tv_reward_three.setEnabled(false);
			tv_reward_three.setBackgroundResource(ResUtils.getId(mContext, "drawable", "ab_btn_gray_shape"));
			tv_reward_three.setTextColor(Color.GRAY);
		}
		if(balanceDouble >= fourLevel){
			tv_reward_four.setEnabled(true);
			tv_reward_four.setBackgroundResource(ResUtils.getId(mContext, "drawable", "ab_btn_black_shape"));
			tv_reward_four.setTextColor(0xff000000);
		}else{
			tv_reward_four.setEnabled(false);
			tv_reward_four.setBackgroundResource(ResUtils.getId(mContext, "drawable", "ab_btn_gray_shape"));
			tv_reward_four.setTextColor(Color.GRAY);
		}
	}
	
	/**
	 * Recolours options one, two and four and leaves option three as the caller set it.
	 */
	private void setNotThreeShowStatus(){
		if(balanceDouble >= oneLevel){
			tv_reward_one.setEnabled(true);
			tv_reward_one.setBackgroundResource(ResUtils.getId(mContext, "drawable", "ab_btn_black_shape"));
			tv_reward_one.setTextColor(0xff000000);
		}else{
			tv_reward_one.setEnabled(false);
			tv_reward_one.setBackgroundResource(ResUtils.getId(mContext, "drawable", "ab_btn_gray_shape"));
			tv_reward_one.setTextColor(Color.GRAY);
		}
		if(balanceDouble >= twoLevel){
			tv_reward_two.setEnabled(true);
			tv_reward_two.setBackgroundResource(ResUtils.getId(mContext, "drawable", "ab_btn_black_shape"));
			tv_reward_two.setTextColor(0xff000000);
		}else{
			tv_reward_two.setEnabled(false);
			tv_reward_two.setBackgroundResource(ResUtils.getId(mContext, "drawable", "ab_btn_gray_shape"));
			tv_reward_two.setTextColor(Color.GRAY);
		}
		if(balanceDouble >= fourLevel){
			tv_reward_four.setEnabled(true);
			tv_reward_four.setBackgroundResource(ResUtils.getId(mContext, "drawable", "ab_btn_black_shape"));
			tv_reward_four.setTextColor(0xff000000);
		}else{
			tv_reward_four.setEnabled(false);
			tv_reward_four.setBackgroundResource(ResUtils.getId(mContext, "drawable", "ab_btn_gray_shape"));
			tv_reward_four.setTextColor(Color.GRAY);
		}
	}

	/**
	 * Recolours options one, two and three and leaves the red fourth option as the caller set it.
	 */
	private void setNotCustomShowStatus(){
		if(balanceDouble >= oneLevel){
			tv_reward_one.setEnabled(true);
			tv_reward_one.setBackgroundResource(ResUtils.getId(mContext, "drawable", "ab_btn_black_shape"));
			tv_reward_one.setTextColor(0xff000000);
		}else{
			tv_reward_one.setEnabled(false);
			tv_reward_one.setBackgroundResource(ResUtils.getId(mContext, "drawable", "ab_btn_gray_shape"));
			tv_reward_one.setTextColor(Color.GRAY);
		}
		if(balanceDouble >= twoLevel){
			tv_reward_two.setEnabled(true);
			tv_reward_two.setBackgroundResource(ResUtils.getId(mContext, "drawable", "ab_btn_black_shape"));
			tv_reward_two.setTextColor(0xff000000);
		}else{
			tv_reward_two.setEnabled(false);
			tv_reward_two.setBackgroundResource(ResUtils.getId(mContext, "drawable", "ab_btn_gray_shape"));
			tv_reward_two.setTextColor(Color.GRAY);
		}
		if(balanceDouble >= threeLevel){
			tv_reward_three.setEnabled(true);
			tv_reward_three.setBackgroundResource(ResUtils.getId(mContext, "drawable", "ab_btn_black_shape"));
			tv_reward_three.setTextColor(0xff000000);
		}else{
			tv_reward_three.setEnabled(false);
			tv_reward_three.setBackgroundResource(ResUtils.getId(mContext, "drawable", "ab_btn_gray_shape"));
			tv_reward_three.setTextColor(Color.GRAY);
		}
	}

	/**
	 *  payReward积分支付之后，根据status_code提示结果
	 */
	public void refreshShowPayRewardDialog(ResponseData params) {
		// Only "200" closes the dialog. "400" means too few points. Any other code, or no code at
		// all, shows the generic failure and leaves the dialog open.
		String status_code = params.getUtfString("status_code");
		// Closing on success goes through ABPopManager, the same path as the close icon, rather
		// than calling dismiss() here.
		if(status_code != null && status_code.equals("200")){
			ABPopManager.getInstance().dismissRewardDialog();
			// Every toast in this method is centred on screen and uses a string looked up by name
			// through ResUtils.
			Toast toast = Toast.makeText(mContext, mContext.getString(ResUtils.getId(mContext, "string", "ab_reward_success")), Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		} else if(status_code != null && status_code.equals("400")){
			// The dialog stays open with the current pick still stored, so the user can choose a
			// smaller amount and press OK again.
			Toast toast = Toast.makeText(mContext, mContext.getString(ResUtils.getId(mContext, "string", "ab_reward_your_points_is_insufficient")), Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		} else {
			// Covers a null code as well as any unknown one.
			Toast toast = Toast.makeText(mContext, mContext.getString(ResUtils.getId(mContext, "string", "ab_reward_failed")), Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		}
	}

	/**
	 *  重置Pay按钮的状态
	 */
	private void resetPayBtnStatus() {
		// OK is enabled only once an option text has been stored.
		if(!CommonUtils.isEmpty(currentBalancePayStr)){
			// Uses the enabled drawable only when an amount is stored; the other branch shows the
			// grey drawable and blocks taps.
			ib_reward_ok.setEnabled(true);
			ib_reward_ok.setBackgroundResource(ResUtils.getId(mContext, "drawable", "evaluate_submit"));
		} else { 
			ib_reward_ok.setEnabled(false);
			ib_reward_ok.setBackgroundResource(ResUtils.getId(mContext, "drawable", "evaluate_submit_gray"));
		}
	}
	
	@Override
    public void onClick(View v) {
        // ResUtils ids are not compile-time constants, so the dispatch below uses an if/else
        // chain, because Java switch labels must be constants.
        int id = v.getId();
        if(id == ResUtils.getId(mContext, "id", "tv_reward_qa")){
        	// Opens the QA community for the user currently held by ElvaServiceController.
        	ELvaChatServiceSdk.showQACommunity(ElvaServiceController.getInstance().getUserInfo().getUserId(), ElvaServiceController.getInstance().getUserInfo().getUserName());
        }  else if(id == ResUtils.getId(mContext, "id", "iv_reward_close")){
        	// Closing discards nothing; currentBalancePayStr and the colours stay set on this
        	// instance.
        	ABPopManager.getInstance().dismissRewardDialog();
        }  else if(id == ResUtils.getId(mContext, "id", "tv_reward_one")){
        	// The stored value is the option's displayed text, and that text is what gets sent.
        	// Disabled options get no clicks, so only affordable amounts reach here.
        	String optionStr = tv_reward_one.getText().toString();
        	// Empty and "0" texts do not change the selection colours or the OK button.
        	if(!CommonUtils.isEmpty(optionStr) && !optionStr.equals("0")){
        		// A new pick replaces any earlier one, so only the last clicked amount is sent.
        		currentBalancePayStr = optionStr;
        		setCheckRewardPointStatus(id);
        		resetPayBtnStatus();
        	}
		} else if(id == ResUtils.getId(mContext, "id", "tv_reward_two")){
			// Same handling as option one, for option two.
			String optionStr = tv_reward_two.getText().toString();
			if(!CommonUtils.isEmpty(optionStr) && !optionStr.equals("0")){
				currentBalancePayStr = optionStr;
				setCheckRewardPointStatus(id);
				resetPayBtnStatus();
			}
		} else if(id == ResUtils.getId(mContext, "id", "tv_reward_three")){
			// Same handling as option one, for option three.
			String optionStr = tv_reward_three.getText().toString();
			if(!CommonUtils.isEmpty(optionStr) && !optionStr.equals("0")){
				currentBalancePayStr = optionStr;
				setCheckRewardPointStatus(id);
				resetPayBtnStatus();
			}
		} else if(id == ResUtils.getId(mContext, "id", "tv_reward_four")){
			// Same handling as option one, for option four.
			String optionStr = tv_reward_four.getText().toString();
			if(!CommonUtils.isEmpty(optionStr) && !optionStr.equals("0")){
				currentBalancePayStr = optionStr;
				setCheckRewardPointStatus(id);
				resetPayBtnStatus();
			}
	    } else if(id == ResUtils.getId(mContext, "id", "ib_reward_ok")){
	    	// Sends the last clicked option's text as the reward points. Nothing is sent before
	    	// any option has been clicked.
	    	if(!CommonUtils.isEmpty(currentBalancePayStr)){
	    		//给积分，到后台
	    		//send.reward指令
		    	 CBSendRewardCommand cmd = new CBSendRewardCommand(currentBalancePayStr);
		         // The dialog is not closed here, and OK stays enabled, so each further tap builds
		         // and sends another command. Closing waits for refreshShowPayRewardDialog to see
		         // a "200" code.
		         NetController.getInstance().sendClientRequest(cmd);
	    	}
	    }
    }
}
