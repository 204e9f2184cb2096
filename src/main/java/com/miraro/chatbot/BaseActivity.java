package com.miraro.chatbot;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.widget.TextView;

/**
 * Common base of the SDK screens (chat, FAQ, web page, Q&A).
 */
public abstract class BaseActivity extends Activity {

	/**
	 * Closes this screen; called on every close or exit path.
	 */
	protected void closeSelf() {
		finish();
	}

	/**
	 * Shows or removes a small red dot (unread agent messages) at the end of a text view.
	 */
	protected void setRedDotView(TextView textView, boolean show) {
		ShapeDrawable redDot = null;
		if (show) {
			int size = (int) (8 * getResources().getDisplayMetrics().density);
			redDot = new ShapeDrawable(new OvalShape());
			redDot.setIntrinsicWidth(size);
			redDot.setIntrinsicHeight(size);
			redDot.getPaint().setColor(Color.RED);
		}
		textView.setCompoundDrawablesWithIntrinsicBounds(null, null, redDot, null);
	}
}
