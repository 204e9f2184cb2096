/*
 * Launch screen that starts the chat SDK and hands off at once to the chat screen. onCreate calls
 * ELvaChatServiceSdk.init with fixed key, domain and app id, goes fullscreen, and loads the layout
 * found by name through ResUtils. It then posts message 111 to its handler, which opens
 * ChatMainActivity with showType 0 and showConversationFlag "0" and finishes this activity so it
 * leaves the back stack.
 */
package com.miraro.chatbot;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.WindowManager;

import com.miraro.chatbot.sdk.ELvaChatServiceSdk;
import com.miraro.chatbot.utils.ResUtils;

public class BeginActivity extends Activity {

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		ELvaChatServiceSdk.init(this,"YOUR_APP_KEY", "support.example",
				"YOUR_APP_ID");
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);//设置全屏
		setContentView(ResUtils.getId(this, "layout", "ab__begin"));
		super.onCreate(savedInstanceState);
		// The message is queued on the main looper, so the switch to the chat screen runs only
		// after onCreate has returned.
		handler.sendEmptyMessage(111);
	}
	
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 111:
				Intent toActivity = new Intent(BeginActivity.this, ChatMainActivity.class);
				toActivity.putExtra("showType", 0);
				toActivity.putExtra("showConversationFlag", "0");
				startActivity(toActivity);
				BeginActivity.this.finish();
				break;

			default:
				break;
			}
		};
	};

}
