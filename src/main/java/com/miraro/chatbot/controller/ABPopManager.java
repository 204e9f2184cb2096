/*
 * Shows and updates the feedback and reward dialogs through one shared singleton. The public
 * methods store a dialog or its data in fields and post a numbered message to a static Handler.
 * The Handler then calls the matching private method, which checks whether the dialog exists and
 * whether it is showing. A show or refresh therefore takes effect on the Handler's thread, after
 * the public call returns. A dialog must be created with showFeedbackDialog or showRewardDialog
 * before refreshes or dismissals have any effect.
 */
package com.miraro.chatbot.controller;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

import com.miraro.chatbot.core.mqtt.ResponseData;
import com.miraro.chatbot.feedback.ABFeedbackDialog;
import com.miraro.chatbot.reward.ABRewardDialog;

public class ABPopManager {

    private static ABPopManager mABPopManager = null;

    private ABFeedbackDialog feedbackDialog;

    /**
     * Static data read when message 2 is handled, so if two refreshes are posted before it runs,
     * both show the later data; paramsPay plays the same part for message 3.
     */
    private static ResponseData params;

    private static ResponseData paramsPay;

    private ABRewardDialog rewardDialog;

    private ABPopManager() {

    }

    public static ABPopManager getInstance() {
        if (null == mABPopManager) {
            mABPopManager = new ABPopManager();
        }

        return mABPopManager;
    }


    /**
     * Created without a Looper argument, so it is bound to the Looper of the thread that first
     * initializes this class, and handleMessage runs there. Message codes: 0 show feedback, 1 show
     * reward, 2 refresh reward, 3 refresh pay reward, 4 refresh feedback with a Boolean in obj.
     */
    private static Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    ABPopManager.getInstance().showFeedbackDialog();
                    break;
                case 1:
                    ABPopManager.getInstance().showRewardDialog();
                    break;
                case 2:
                    ABPopManager.getInstance().refreshShowRewardDialog();
                    break;
                case 3:
                    ABPopManager.getInstance().refreshShowPayRewardDialog();
                    break;
                case 4:
                    ABPopManager.getInstance().refreshFeedbackDialog((Boolean)msg.obj);
                    break;
            }
        }

    };

    public void showFeedbackDialog(Activity act, String faqId, String question) {
        // Replaces any earlier feedback dialog reference before the show request is queued.
        feedbackDialog = new ABFeedbackDialog(act, faqId, question);
        Message msg = Message.obtain();
        msg.what = 0;
        mHandler.sendMessage(msg);
    }

    public void showRewardDialog(Activity act) {
        rewardDialog = new ABRewardDialog(act);
        Message msg = Message.obtain();
        msg.what = 1;
        mHandler.sendMessage(msg);
    }

    public void refreshRewardDialog(ResponseData responseData) {
        params = responseData;
        Message msg = Message.obtain();
        msg.what = 2;
        mHandler.sendMessage(msg);
    }

    public void refreshPayRewardDialog(ResponseData responseData) {
        paramsPay = responseData;
        Message msg = Message.obtain();
        msg.what = 3;
        mHandler.sendMessage(msg);
    }

    public void refreshShowFeedbackDialog(boolean showFeedback) {
        Message msg = Message.obtain();
        msg.what = 4;
        // The boolean is boxed into obj, and message 4 unboxes it with a Boolean cast.
        msg.obj = showFeedback;
        mHandler.sendMessage(msg);
    }

    private void refreshShowRewardDialog() {
        // A refresh is dropped when the dialog is missing or not showing; it is not kept for a
        // later show.
        if (rewardDialog != null && rewardDialog.isShowing()) {
            rewardDialog.refreshRewardDialog(params);
        }
    }

    private void refreshShowPayRewardDialog() {
        if (rewardDialog != null && rewardDialog.isShowing()) {
            rewardDialog.refreshShowPayRewardDialog(paramsPay);
        }
    }

    private void showRewardDialog() {
        // The showing check keeps a repeated show request from opening the dialog twice.
        if (rewardDialog != null && !rewardDialog.isShowing()) {
            rewardDialog.showRewardDialog();
        }
    }

    public void dismissRewardDialog() {
        if (rewardDialog != null && rewardDialog.isShowing()) {
            rewardDialog.dismiss();
        }
    }

    private void showFeedbackDialog() {
        if (feedbackDialog != null && !feedbackDialog.isShowing()) {
            feedbackDialog.showFeedbackDialog();
        }
    }


    public void dismissFeedbackDialog() {
        if (feedbackDialog != null && feedbackDialog.isShowing()) {
            feedbackDialog.dismiss();
        }
    }

    private void refreshFeedbackDialog(boolean showFeedback) {
        if (feedbackDialog != null && feedbackDialog.isShowing()) {
            feedbackDialog.refreshFeedbackDialog(showFeedback);
        }
    }
}
