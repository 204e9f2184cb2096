/*
 * Shows a dialog that collects free-text feedback on an FAQ answer and sends it on a background
 * thread. The constructor inflates the layout, wires both buttons and a text watcher, and sizes
 * the window to the screen orientation. Tapping send starts a SendFeedbackMsgTask with the FAQ id,
 * the text and the chat message. The result comes back through refreshFeedbackDialog, which shows
 * a toast and, on success, refreshes that message's feedback view in the chat activity and
 * fragment. Cancelling goes through ABPopManager rather than calling dismiss() here.
 */
package com.miraro.chatbot.feedback;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.miraro.chatbot.controller.ABPopManager;
import com.miraro.chatbot.model.ChatMsg;
import com.miraro.chatbot.utils.CommonUtils;
import com.miraro.chatbot.utils.DensityUtil;
import com.miraro.chatbot.utils.ResUtils;
import com.miraro.chatbot.view.ChatServiceActivity;

public class ABFeedbackDialog extends Dialog implements View.OnClickListener {
    private Context mContext;
    private String faqId;
    private EditText et_feedback_msg;
    private TextView tv_feedback_no;
    private TextView tv_feedback_yes;
    private ChatMsg chatMsg;

    public ABFeedbackDialog(Context context, String mFaqId, ChatMsg mChatMsg) {
        super(context);
        this.mContext = context;
        this.faqId = mFaqId;
        this.chatMsg = mChatMsg;
        init();
        // The edit text starts empty and the watcher only fires on later edits, so the send button
        // must be disabled and dimmed here explicitly.
        refreshYesBtnStatus("");
    }

    private void init() {
        LayoutInflater inflater = LayoutInflater.from(mContext);
        View dialogView = inflater.inflate(ResUtils.getLayoutId(mContext, "garrimex_feedback_view"), null);
        et_feedback_msg = (EditText) dialogView.findViewById(ResUtils.getId(mContext, "id", "garrimex_et_feedback_msg"));
        tv_feedback_no = (TextView) dialogView.findViewById(ResUtils.getId(mContext, "id", "garrimex_tv_feedback_no"));
        tv_feedback_yes = (TextView) dialogView.findViewById(ResUtils.getId(mContext, "id", "garrimex_tv_feedback_yes"));
        tv_feedback_no.setOnClickListener(this);
        tv_feedback_yes.setOnClickListener(this);
        initSetEditTextListener();
        // 透明背景
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (getWindow() != null) {
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        setContentView(dialogView);
        Window dialogWindow = getWindow();
        WindowManager windowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        if (windowManager != null) {
            Display display = windowManager.getDefaultDisplay();
            WindowManager.LayoutParams params = dialogWindow.getAttributes();

            // The cast requires an Activity context. Landscape gets 80% height by 40% width, and
            // portrait swaps them: a 1080x1920 portrait display gives height 768 and width 864.
            if (DensityUtil.isLandscapeScreenChange((Activity) mContext)) {
                params.height = (int) (display.getHeight() * 0.8);
                params.width = (int) (display.getWidth() * 0.4);
            } else {
                params.height = (int) (display.getHeight() * 0.4);
                params.width = (int) (display.getWidth() * 0.8);
            }
            dialogWindow.setAttributes(params);
        }
    }

    private void initSetEditTextListener() {
        et_feedback_msg.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Re-checks the send button on every edit, so it is enabled exactly while
                // CommonUtils.isEmpty reports the text as non-empty.
                refreshYesBtnStatus(s.toString());
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    public void showFeedbackDialog() {
        show();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Ids are looked up by name through ResUtils at runtime instead of R constants, so they
        // are compared with if/else rather than a switch.
        if (id == ResUtils.getId(mContext, "id", "garrimex_tv_feedback_yes")) {
            String feedback_msg = et_feedback_msg.getText().toString();
            // Re-syncs the button with the current text before sending. Empty text leaves it
            // disabled and sends nothing.
            refreshYesBtnStatus(feedback_msg);

            if (!CommonUtils.isEmpty(feedback_msg)) {
                // Each accepted tap starts its own thread. The outcome reaches this dialog only
                // through ABPopManager.
                new Thread(new SendFeedbackMsgTask(faqId, feedback_msg, chatMsg)).start();
            }
        } else if (id == ResUtils.getId(mContext, "id", "garrimex_tv_feedback_no")) {
            ABPopManager.getInstance().dismissFeedbackDialog();
        }

    }

    private void refreshYesBtnStatus(String msg) {
        if (!CommonUtils.isEmpty(msg)) {
            tv_feedback_yes.setEnabled(true);
            tv_feedback_yes.setTextColor(Color.BLACK);
            tv_feedback_yes.getBackground().setAlpha(255);
        } else {
            tv_feedback_yes.setEnabled(false);
            tv_feedback_yes.setTextColor(Color.GRAY);
            tv_feedback_yes.getBackground().setAlpha(80);
        }
    }

    /**
     * Receives the server's flag from the task. True refreshes the message's feedback view and
     * toasts success; false only toasts failure and leaves the dialog open.
     */
    public void refreshFeedbackDialog(boolean isflagStr) {
        if (isflagStr) {
            refreshFeedbackView();
            Toast.makeText(mContext, mContext.getString(ResUtils.getId(mContext, "string", "garrimex_alert_success")), Toast
                    .LENGTH_SHORT).show();
        } else {
            Toast.makeText(mContext, mContext.getString(ResUtils.getId(mContext, "string", "garrimex_alert_fail")), Toast
                    .LENGTH_SHORT).show();
        }
    }

    private void refreshFeedbackView() {
        // The activity and the fragment are refreshed independently, each only when it exists. The
        // chat message is identified by its date stamp.
        if (ChatServiceActivity.getChatActivity() != null && chatMsg != null) {
            ChatServiceActivity.getChatActivity().setRefreshFeedbackView(chatMsg.getDateStamp());
        }
        if (ChatServiceActivity.getChatFragment() != null && chatMsg != null) {
            ChatServiceActivity.getChatFragment().setRefreshFeedbackView(chatMsg.getDateStamp());
        }
    }
}
