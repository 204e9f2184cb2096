package com.miraro.chatbot;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.view.View;
import android.widget.TextView;

import com.miraro.chatbot.controller.ElvaServiceController;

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
	 * Called by the FAQ push channel when an agent message arrives: shows the "contact us" view
	 * (unless the host hides it) with a small red dot at its end while there are unread messages.
	 */
	protected void showContactRedDot(final TextView contact, final boolean hidden) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (hidden) {
					return;
				}
				contact.setVisibility(View.VISIBLE);
				ShapeDrawable redDot = null;
				if (ElvaServiceController.getInstance().getUnReadMsgAmount() > 0) {
					int size = (int) (8 * getResources().getDisplayMetrics().density);
					redDot = new ShapeDrawable(new OvalShape());
					redDot.setIntrinsicWidth(size);
					redDot.setIntrinsicHeight(size);
					redDot.getPaint().setColor(Color.RED);
				}
				contact.setCompoundDrawablesWithIntrinsicBounds(null, null, redDot, null);
			}
		});
	}
}
