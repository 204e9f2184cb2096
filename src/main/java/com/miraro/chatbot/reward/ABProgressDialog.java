/*
 * Shows a centered loading dialog with a transparent background. Its layout and theme are looked
 * up by resource name at runtime, and touching outside the dialog does not close it. Pressing back
 * while it is showing closes it and also finishes the FAQ activity held by ChatServiceActivity,
 * when one exists.
 */
package com.miraro.chatbot.reward;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;

import com.miraro.chatbot.FAQActivity;
import com.miraro.chatbot.utils.ResUtils;
import com.miraro.chatbot.view.ChatServiceActivity;

public class ABProgressDialog extends Dialog {

	private Context mContext;

	public ABProgressDialog(Context context) {
		// The default theme id is found by the style name "WinDialog", so that style must exist in
		// the app's resources.
		this(context, ResUtils.getStyleId(context,"WinDialog"));
	}

	public ABProgressDialog(Context context, int theme) {
		super(context, theme);
		mContext = context;
		initProgressDialogView();// 初始化自定义的View
	}

	private void initProgressDialogView() {
		LayoutInflater inflater = LayoutInflater.from(mContext);
		View progressDialogView = inflater.inflate(ResUtils.getLayoutId(mContext,"ab_progress_loading_view"), null);
		// When there is no window, the transparent background and gravity are skipped, but the
		// content view is still set.
		if(getWindow() != null){
			getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			getWindow().setGravity(Gravity.CENTER_VERTICAL);
		}
		setCanceledOnTouchOutside(false);// 设置外部点击是否可以 Dialog消失
		setContentView(progressDialogView);
	}

	public void show(String progressDialogText) {
		// 显示Dialog
		show();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && isShowing()) {
			dismiss();
			FAQActivity activity = ChatServiceActivity.getFaqActivity();
			if (activity != null) {
				activity.finish();
			}
		}
		// After the dialog is dismissed, the back key is still passed on to Dialog's own handling.
		return super.onKeyDown(keyCode, event);
	}
}
