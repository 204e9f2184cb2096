package com.miraro.chatbot.view.view;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.Display;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.miraro.chatbot.ChatMainActivity;
import com.miraro.chatbot.bot.AIBotManager;
import com.miraro.chatbot.controller.ABPopManager;
import com.miraro.chatbot.controller.NetController;
import com.miraro.chatbot.model.ChatMsg;
import com.miraro.chatbot.net.command.CBCommentCommand;
import com.miraro.chatbot.op.ChatMainFragment;
import com.miraro.chatbot.utils.ABImageUtil;
import com.miraro.chatbot.utils.ABLogoutCommentTypeUtil;
import com.miraro.chatbot.utils.ABMqttUtil;
import com.miraro.chatbot.utils.ABPopWindowUtil;
import com.miraro.chatbot.utils.CommonUtils;
import com.miraro.chatbot.utils.ResUtils;
import com.miraro.chatbot.view.ChatClickListener;
import com.miraro.chatbot.view.ChatServiceActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

/**
 * Left-hand chat row: a message received from the bot or an agent. It shows the text or picture,
 * the links (url, url2), the action buttons and, for a bot FAQ answer, the helpful/unhelpful
 * rating.
 */
public class LeftView extends AbstractMsgView {

	/**
	 * Source type of the FAQ pop-up for links in chat rows (bot FAQ).
	 */
	private static final int SHOW_SOURCE_TYPE_BOT = 1;

	private TextView tvName;
	private TextView tvText;
	private ImageView img;
	private TextView tvUrl;
	private TextView tvUrl2;
	private LinearLayout llActions;
	private LinearLayout llComment;
	private TextView tvComment;
	private TextView tvHelpful;
	private TextView tvUnhelpful;

	public LeftView(Activity context, ChatMsg msg) {
		super(context, msg, "ab__msg_left");
	}

	@Override
	protected void init() {
		tvName = (TextView) layout.findViewById(ResUtils.getId(context, "id", "ab__msg_left_name"));
		tvText = (TextView) layout.findViewById(ResUtils.getId(context, "id", "ab__msg_left_content"));
		img = (ImageView) layout.findViewById(ResUtils.getId(context, "id", "ab__msg_left_img"));
		tvUrl = (TextView) layout.findViewById(ResUtils.getId(context, "id", "ab__msg_left_url"));
		tvUrl2 = (TextView) layout.findViewById(ResUtils.getId(context, "id", "ab__msg_left_url2"));
		llActions = (LinearLayout) layout.findViewById(ResUtils.getId(context, "id", "ab__msg_left_actions"));
		llComment = (LinearLayout) layout.findViewById(ResUtils.getId(context, "id", "ab__msg_left_comment"));
		tvComment = (TextView) layout.findViewById(ResUtils.getId(context, "id", "ab__msg_left_comment_text"));
		tvHelpful = (TextView) layout.findViewById(ResUtils.getId(context, "id", "ab__msg_left_helpful"));
		tvUnhelpful = (TextView) layout.findViewById(ResUtils.getId(context, "id", "ab__msg_left_unhelpful"));
	}

	@Override
	protected void process() {
		tvName.setText(msg.getName());
		if ("1".equals(msg.getImgFlag())) {
			tvText.setVisibility(View.GONE);
			img.setVisibility(View.VISIBLE);
			showImage();
		} else {
			tvText.setText(msg.getContents());
			if ("2".equals(msg.getImgFlag())) {
				// A video link plays in the screen's video view.
				tvText.setOnClickListener(new ChatClickListener(null, 0, 0, msg));
			}
		}
		setUrlView();
		setActionView();
		setCommentView();
	}

	/**
	 * Loads the picture at contents as a thumbnail; once loaded, a tap shows it full screen.
	 */
	private void showImage() {
		final Display dp = context.getWindowManager().getDefaultDisplay();
		// Thumbnails get the same width as in RightView, a 3.3th of the display.
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.preProcessor(new ABImageUtil(msg.getContents(), dp.getWidth() / 3.3f,
						context.getFilesDir().getAbsolutePath())).build();
		ImageLoader.getInstance().displayImage(msg.getContents(), img, options, new SimpleImageLoadingListener() {
			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				img.setOnClickListener(new ChatClickListener(loadedImage, dp.getWidth(), dp.getHeight(), msg));
			}
		});
	}

	/**
	 * url opens in the FAQ pop-up (the FAQ itself when the answer is a FAQ), url2 (a form) as well.
	 */
	private void setUrlView() {
		if (1 == msg.getUrlFlag()) {
			tvUrl.setVisibility(View.VISIBLE);
			tvUrl.setText(msg.getUrlTitle());
			tvUrl.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ABLogoutCommentTypeUtil.logoutCommentType_url_click = "7";
					String faqId = "faq".equals(msg.getAlicekmType()) ? msg.getAlicekmId() : "";
					ABPopWindowUtil.getInstance().showURL(msg.getUrlContent(), faqId, "", 0, SHOW_SOURCE_TYPE_BOT, v);
				}
			});
		}
		if (1 == msg.getUrl2Flag()) {
			tvUrl2.setVisibility(View.VISIBLE);
			tvUrl2.setText(msg.getUrl2Title());
			tvUrl2.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ABLogoutCommentTypeUtil.logoutCommentType_url_click = "7";
					ABPopWindowUtil.getInstance().showURL(msg.getUrl2Content(), "", "", 0, SHOW_SOURCE_TYPE_BOT, v);
				}
			});
		}
	}

	/**
	 * One button per action. actionStr and replyStr are "|"-joined in the same order: a button
	 * shows the action and asks the bot its reply (the action itself when the reply is empty).
	 */
	private void setActionView() {
		if (1 != msg.getActionFlag()) {
			return;
		}
		String[] actions = msg.getActionStr().split("\\|");
		String[] replies = msg.getReplyStr().split("\\|");
		llActions.setVisibility(View.VISIBLE);
		for (int i = 0; i < actions.length; i++) {
			final String ask = (i < replies.length && !CommonUtils.isEmpty(replies[i])) ? replies[i] : actions[i];
			Button button = new Button(context);
			button.setText(actions[i]);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					sendAction(ask);
				}
			});
			llActions.addView(button);
		}
	}

	/**
	 * The local bot answers in local mode, the server otherwise.
	 */
	private void sendAction(String ask) {
		ChatMainActivity chatActivity = ChatServiceActivity.getChatActivity();
		ChatMainFragment chatFragment = ChatServiceActivity.getChatFragment();
		if (AIBotManager.isLocalGetData) {
			if (null != chatActivity) {
				chatActivity.replyActionMsg(ask);
			}
			if (null != chatFragment) {
				chatFragment.replyActionMsg(ask);
			}
		} else {
			if (null != chatActivity) {
				chatActivity.sendActionMsg(ask);
			}
			if (null != chatFragment) {
				chatFragment.sendActionMsg(ask);
			}
		}
	}

	/**
	 * Comment status 1 asks "was this helpful?", 2 and 3 show the rating given, or the server's
	 * feedback text when there is one. 0 shows nothing.
	 */
	private void setCommentView() {
		int status = msg.getCommentStatus();
		if (status < 1 || status > 3) {
			return;
		}
		llComment.setVisibility(View.VISIBLE);
		if (1 == msg.getFeedbackFlag()) {
			tvComment.setText(msg.getFeedbackStr());
		} else if (2 == status) {
			tvComment.setText(getString("mark_helpful_toast"));
		} else if (3 == status) {
			tvComment.setText(getString("mark_unhelpful_toast"));
		} else {
			tvComment.setText(getString("mark_yes_no_question"));
		}
		// The rating names the answer by its time stamp, so an answer without one cannot be rated.
		if (1 == status && !CommonUtils.isEmpty(msg.getMsgId())) {
			tvHelpful.setVisibility(View.VISIBLE);
			tvUnhelpful.setVisibility(View.VISIBLE);
			tvHelpful.setText(getString("mark_yes"));
			tvUnhelpful.setText(getString("mark_no"));
			tvHelpful.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					sendComment("1");
				}
			});
			tvUnhelpful.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A disliked answer also asks for written feedback on the FAQ.
					if (sendComment("2")) {
						ABPopManager.getInstance().showFeedbackDialog(context, msg.getAlicekmId(), msg.getQuestion());
					}
				}
			});
		}
	}

	/**
	 * Sends the like ("1") or dislike ("2"); the reply updates the row's comment status. The
	 * buttons go at once so that an answer is rated only once.
	 *
	 * @return false when there is no connection
	 */
	private boolean sendComment(String isLike) {
		if (!ABMqttUtil.checkDisConnect(context)) {
			return false;
		}
		tvHelpful.setVisibility(View.GONE);
		tvUnhelpful.setVisibility(View.GONE);
		NetController.getInstance().sendClientRequest(new CBCommentCommand(isLike, msg.getMsgId()));
		return true;
	}

	private String getString(String name) {
		return context.getString(ResUtils.getId(context, "string", name));
	}
}
