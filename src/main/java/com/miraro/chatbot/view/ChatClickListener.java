/*
 * Handles a click on a chat message by showing its picture full screen or playing its video in the
 * host screen. The host is looked up through ChatServiceActivity as either a ChatMainActivity or a
 * ChatMainFragment. Pictures need a bitmap and image flag "1" and are scaled to the stored width
 * and height. Flag "2" switches to the host's video layout and plays the local file or the message
 * contents. BigImageLoadingListener replaces the bitmap once an image loader finishes, so later
 * clicks use the loaded image.
 */
package com.miraro.chatbot.view;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.VideoView;

import com.miraro.chatbot.ChatMainActivity;
import com.miraro.chatbot.model.ChatMsg;
import com.miraro.chatbot.op.ChatMainFragment;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

/**
 * Chat bubble, picture, click event
 */
public class ChatClickListener implements View.OnClickListener {

	private ChatMsg msg;
	/**
	 * Source picture. While it is null the image branches are skipped and only the video branch
	 * can act.
	 */
	private Bitmap bt;
	/**
	 * Target size in pixels for the enlarged picture.
	 */
	private float height, width;

	public ChatClickListener(Bitmap bt, float width, float height, ChatMsg msg) {
		super();
		this.bt = bt;
		this.width = width;
		this.height = height;
		this.msg = msg;
	}

	@Override
	public void onClick(View v) {
		// Bubble or picture
		ChatMainActivity activity = ChatServiceActivity.getChatActivity();
		// The activity is tried first. If the full image is already showing or the flag is not
		// "1", control falls to the fragment check and then to the video check, so a repeat click
		// on a shown picture does nothing.
		if (null != activity && bt != null && "1".equals(msg.getImgFlag())
				&& activity.fullImage.getVisibility() != View.VISIBLE) {
			Matrix matrix = new Matrix();
			// Calculate zoom scale
			matrix.postScale(width / bt.getWidth(), height / bt.getHeight());
			// The scale factors map the bitmap onto the target size. For example, a 200x100 bitmap
			// with width 400 and height 300 gets factors 2 and 3 and yields a 400x300 copy.
			Bitmap newBit = Bitmap.createBitmap(bt, 0, 0, bt.getWidth(),
					bt.getHeight(), matrix, true);
			activity.fullImage.setImageBitmap(newBit);

			// The chat layout is hidden while the full-image layout and view are shown, so the
			// picture replaces the conversation.
			activity.mainLayout.setVisibility(View.GONE);
			activity.fullImageLayout.setVisibility(View.VISIBLE);
			activity.fullImage.setVisibility(View.VISIBLE);

		} else {
			ChatMainFragment fragment = ChatServiceActivity.getChatFragment();
			if (null != fragment && bt != null && "1".equals(msg.getImgFlag())
					&& fragment.fullImage.getVisibility() != View.VISIBLE) {
				Matrix matrix = new Matrix();
				matrix.postScale(width / bt.getWidth(), height / bt.getHeight());
				Bitmap newBit = Bitmap.createBitmap(bt, 0, 0, bt.getWidth(),
						bt.getHeight(), matrix, true);
				fragment.fullImage.setImageBitmap(newBit);

				fragment.mainLayout.setVisibility(View.GONE);
				fragment.fullImageLayout.setVisibility(View.VISIBLE);
				fragment.fullImage.setVisibility(View.VISIBLE);
			} else {

				// video messages
				if ("2".equals(msg.getImgFlag())) {

					VideoView view = null;
					ImageView load_vedio_anim = null;
					// The activity wins when both exist; if neither has videoLayout, the click does
					// nothing.
					if (activity != null && activity.videoLayout != null) {
						activity.mainLayout.setVisibility(View.GONE);
						activity.fullImageLayout.setVisibility(View.GONE);
						activity.videoLayout.setVisibility(View.VISIBLE);
						view = activity.mVideoView;
						load_vedio_anim = activity.load_vedio_anim;

					} else {
						// Enlarge or leave
						if (fragment != null && fragment.videoLayout != null) {
							// Enlarge
							fragment.mainLayout.setVisibility(View.GONE);
							fragment.fullImageLayout.setVisibility(View.GONE);
							fragment.videoLayout.setVisibility(View.VISIBLE);
							view = fragment.mVideoView;
							load_vedio_anim = fragment.load_vedio_anim;
						} else {
							return;
						}
					}

					if (view != null) {
						view.setVisibility(View.VISIBLE);

						if (load_vedio_anim != null) {

							load_vedio_anim.setVisibility(View.VISIBLE);
							// 播放buffering动画
							final AnimationDrawable ad = (AnimationDrawable) (load_vedio_anim
									.getDrawable());
							// Starting the buffering animation is posted to the view's queue with
							// a 100 ms delay rather than done directly.
							load_vedio_anim.postDelayed(new Runnable() {

								@Override
								public void run() {
									ad.start();
								}
							}, 100);

						}

						// A local copy is preferred; the message contents are used only when no
						// local path is set.
						String contents = msg.getLocalFilePath();
						if (TextUtils.isEmpty(contents)) {
							contents = msg.getContents();
						}

						if (contents.startsWith("file://")) {
							contents = contents.substring("file://".length());
							view.setVideoPath(contents);
						} else {
							view.setVideoURI(Uri.parse(contents));
						}

						// Copied into a final local so the prepared callback can hide the
						// animation shown above.
						final ImageView the_load_vedio_anim = load_vedio_anim;

						view.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

							@Override
							public void onPrepared(MediaPlayer mp) {
								if (the_load_vedio_anim != null) {
									// 消除buffering动画
									the_load_vedio_anim
											.setVisibility(View.GONE);
								}
							}
						});
						view.start();
					}
				}
			}

		}
	}

	/**
	 * A non-static inner class: it writes the enclosing listener's bt, so the next click scales
	 * the loaded image instead of the earlier one.
	 */
	class BigImageLoadingListener extends SimpleImageLoadingListener {

		private ImageView fullImage;

		public BigImageLoadingListener(ImageView vi) {
			this.fullImage = vi;
		}

		@Override
		public void onLoadingStarted(String imageUri, View view) {
		}

		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			// bt is replaced even when the loaded image is null, which turns the picture branches
			// off again. The view is updated only when both the bitmap and the target view exist.
			bt = loadedImage;
			if (loadedImage != null && fullImage != null) {
				fullImage.setImageBitmap(loadedImage);
			}
		}
	}

}
