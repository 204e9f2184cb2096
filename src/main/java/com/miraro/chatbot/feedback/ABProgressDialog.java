/*
 * A transparent, vertically centred loading dialog that ignores taps outside it. Pressing back
 * while it shows dismisses it and also finishes the FAQ activity held by ChatServiceActivity, if
 * one exists.
 */
package com.miraro.chatbot.feedback;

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
        // Applies the dialog style resolved by name at runtime through ResUtils.
        this(context, ResUtils.getStyleId(context, "garrimex_WinDialog"));
    }

    public ABProgressDialog(Context context, int theme) {
        super(context, theme);
        this.mContext = context;
        initProgressDialogView();
    }

    private void initProgressDialogView() {
        LayoutInflater layoutInflater = LayoutInflater.from(mContext);
        View progressDialogView = layoutInflater.inflate(ResUtils.getLayoutId(mContext, "garrimex_progress_loading_view"), null);
        if (getWindow() != null) {
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            getWindow().setGravity(Gravity.CENTER_VERTICAL);
        }
        setCanceledOnTouchOutside(false);
        setContentView(progressDialogView);
    }

    public void show(String msg) {
        show();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only back while showing is intercepted. Every other key, and back while hidden, goes
        // straight to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && isShowing()) {
            dismiss();

            FAQActivity faqActivity = ChatServiceActivity.getFaqActivity();
            if (faqActivity != null) {
                faqActivity.finish();
            }
        }
        // Default back handling still runs after the dismissal and the activity finish.
        return super.onKeyDown(keyCode, event);
    }
}
