/*
 * Launch screen that initializes ELvaChatServiceSdk with fixed key, domain and app id, goes
 * fullscreen and loads the layout named "ab__begin". It then posts message 111 to its own handler,
 * which starts ChatMainActivity from the chatbot package with showType 0 and showConversationFlag
 * "0". Finally it finishes itself so it leaves the back stack.
 */
package com.daltelio.qidong;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.WindowManager;

import com.miraro.chatbot.ChatMainActivity;
import com.miraro.chatbot.sdk.ELvaChatServiceSdk;
import com.miraro.chatbot.utils.ResUtils;

public class BeginActivity extends Activity {

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		ELvaChatServiceSdk.init(this,"YOUR_APP_KEY", "support.example",
				"YOUR_APP_ID");
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);//设置全屏
		setContentView(ResUtils.getId(this, "layout", "ab__begin" ));
		super.onCreate(savedInstanceState);
		// The message is handled on the main looper after onCreate returns, so the layout is set
		// before the hand-off.
		handler.sendEmptyMessage(111);
	}
	
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 111:
				Intent intent = new Intent(BeginActivity.this, ChatMainActivity.class);
				intent.putExtra("showType", 0);
				intent.putExtra("showConversationFlag", "0");
				startActivity(intent);
				BeginActivity.this.finish();
				break;

			default:
				break;
			}
		};
	};

}
