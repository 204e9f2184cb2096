/*
 * Shows a dialog where the player types feedback about one FAQ and sends it. The constructor keeps
 * the context, FAQ id and player question and builds the view in init, then disables the send
 * button because the box starts empty; a text watcher enables it again once the text is non-empty.
 * Tapping send with text starts a background thread running SendFeedbackMsgTask with the stored
 * FAQ id and question, and tapping cancel asks ABPopManager to dismiss the dialog.
 * refreshFeedbackDialog shows a success or failure toast based on a result flag.
 */
package com.miraro.chatbot.feedback;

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
import com.miraro.chatbot.utils.CommonUtils;
import com.miraro.chatbot.utils.ResUtils;

public class ABFeedbackDialog extends Dialog implements View.OnClickListener {
    private Context mContext;
    private EditText et_feedback_msg;
    private TextView tv_feedback_no;
    private TextView tv_feedback_yes;
    private String faqId;

    private String playerQuestion;//Question entered by the player

    public ABFeedbackDialog(Context context, String faqId, String playerQuestion) {
        super(context);
        this.mContext = context;
        this.faqId = faqId;
        this.playerQuestion = playerQuestion;
        init();
        // This call must come after init, because tv_feedback_yes is only assigned there and would
        // be null before it.
        refreshYesBtnStatus("");
    }

    //initialize
    private void init() {
        LayoutInflater inflater = LayoutInflater.from(mContext);
        // The layout and view ids are looked up by resource name at run time through ResUtils, not
        // through generated R constants.
        View _dialogView = inflater.inflate(ResUtils.getLayoutId(mContext,"ab_feedback_view"), null);

        //locate control
        et_feedback_msg = _dialogView.findViewById(ResUtils.getId(mContext, "id", "et_feedback_msg"));
        tv_feedback_no = _dialogView.findViewById(ResUtils.getId(mContext, "id", "tv_feedback_no"));
        tv_feedback_yes = _dialogView.findViewById(ResUtils.getId(mContext, "id", "tv_feedback_yes"));

        // set listener
        tv_feedback_no.setOnClickListener(this);
        tv_feedback_yes.setOnClickListener(this);

        initSetEditTextListener();

        //No title, transparent background
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (getWindow() != null) {
            getWindow().setBackgroundDrawable(new ColorDrawable(0));
        }

        // requestWindowFeature above has to come before setContentView, because Android throws if
        // a window feature is requested after content has been added.
        setContentView(_dialogView);
        Window dialogWindow = getWindow();
        WindowManager m = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);// Get window manager
        if (m != null) {
            Display d = m.getDefaultDisplay();// Get screen width and height
            WindowManager.LayoutParams p = dialogWindow.getAttributes();// get window parameter
            // The dialog is sized from the display: on a 1080 by 1920 screen, the width becomes
            // (int)(1080*0.8)=864 and the height (int)(1920*0.4)=768.
            p.height = (int) (d.getHeight() * 0.4);// set Height
            p.width = (int) (d.getWidth() * 0.8);// set Width
            dialogWindow.setAttributes(p);
        }
    }

    private void initSetEditTextListener() {
        //input text change
        et_feedback_msg.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // s holds the whole current text, so the send button follows every edit, including
                // deleting back to empty.
                refreshYesBtnStatus(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }


    //show the dialog
    public void showFeedbackDialog() {
        this.show();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == ResUtils.getId(mContext, "id", "tv_feedback_yes")) {//send feedback
            String feedback_msg = et_feedback_msg.getText().toString();
            // The button is refreshed from the text actually read at tap time, before deciding
            // whether to send.
            refreshYesBtnStatus(feedback_msg);

            if (!CommonUtils.isEmpty(feedback_msg)) {
                // Sending runs off the UI thread; each tap with non-empty text starts its own
                // thread and request, and the dialog does not wait for the result.
                Thread networkThread = new Thread(new SendFeedbackMsgTask(faqId, feedback_msg, playerQuestion));
                networkThread.start();
            }

        } else if (id == ResUtils.getId(mContext, "id", "tv_feedback_no")) {
            ABPopManager.getInstance().dismissFeedbackDialog();//close dialog
        }
    }

    private void refreshYesBtnStatus(String msg) {
        if (!CommonUtils.isEmpty(msg)) {
            tv_feedback_yes.setEnabled(true);
            tv_feedback_yes.setTextColor(Color.BLACK);
            // Alpha 255 is fully opaque; the disabled state below uses 80 of 255, about a third,
            // so the button looks faded.
            tv_feedback_yes.getBackground().setAlpha(255);
        } else {
            tv_feedback_yes.setEnabled(false);
            tv_feedback_yes.setTextColor(Color.GRAY);
            tv_feedback_yes.getBackground().setAlpha(80);
        }
    }

    //Show a toast according to the server return status
    public void refreshFeedbackDialog(boolean flag) {
        // This method only shows a toast; it neither closes the dialog nor changes the input.
        if (flag) {
            Toast.makeText(mContext, mContext.getString(ResUtils.getId(mContext, "string", "ab_alert_success")), Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(mContext, mContext.getString(ResUtils.getId(mContext, "string", "ab_alert_fail")), Toast.LENGTH_SHORT).show();
        }
    }

}
