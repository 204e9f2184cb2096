/*
 * Renders one right-side chat message, which is text or, by its image flag, an image ("1") or a
 * video ("2"). init must run before process, because process uses the views that init looks up.
 * process then sizes the text or shows the media view, sets the send-status indicator, loads the
 * media through Universal Image Loader and applies an optional drawable named by the message.
 * ChatImageLoadingListener handles load events: it starts a ProcessTask thread while the message
 * is uploading, otherwise sets progress 101, and on completion attaches ChatClickListener.
 */
package com.miraro.chatbot.view.view;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.miraro.chatbot.controller.ElvaServiceController;
import com.miraro.chatbot.core.mqtt.ProcessTask;
import com.miraro.chatbot.model.ChatMsg;
import com.miraro.chatbot.utils.ABImageUtil;
import com.miraro.chatbot.utils.ABMediaUtil;
import com.miraro.chatbot.utils.ABMqttUtil;
import com.miraro.chatbot.utils.ABUploadFileUtil;
import com.miraro.chatbot.utils.Constants;
import com.miraro.chatbot.utils.DensityUtil;
import com.miraro.chatbot.utils.ElvaChatServiceSDKUtil;
import com.miraro.chatbot.utils.Log;
import com.miraro.chatbot.utils.ResUtils;
import com.miraro.chatbot.view.ChatClickListener;
import com.miraro.chatbot.view.ProcessImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.File;
import java.util.Locale;

public class RightView extends AbstractMsgView {
	private TextView tvText;
	private ImageView img;
	private LinearLayout tvLinearLayout;
	private ProgressBar pb_loading_content;
	private ImageView iv_gantanhao_content;
	private ProcessImageView upLoadImage;
	private ImageView upload_image_prog;
	private WindowManager wm;
	/**
	 * Screen width in pixels. init sets it only for image and video messages; for text messages it
	 * stays 0.
	 */
	private float winWidth;

	public static final String VIDEO = "video";
	public static final String VIDEO_FILE_NAME = "videoinfo";

	public RightView(Activity context, ChatMsg msg) {
		super(context, msg, "garrimex_msg_right");
	}

	protected void init() {

		tvLinearLayout = (LinearLayout) layout.findViewById(ResUtils.getId(context,
				"id", "ab__msg_right_area"));
		tvText = (TextView) layout.findViewById(ResUtils.getId(context,
				"id", "ab__msg_right_content"));
		img = (ImageView) layout.findViewById(ResUtils.getId(context,
				"id", "imageView1"));
		pb_loading_content = (ProgressBar) layout.findViewById(ResUtils
				.getId(context, "id", "pb_loading_content"));
		iv_gantanhao_content = (ImageView) layout.findViewById(ResUtils
				.getId(context, "id", "iv_gantanhao_content"));

		// Only media messages look up the upload view, its spinner and the window manager. For
		// text messages upLoadImage and upload_image_prog stay null, so the media methods must not
		// run for them.
		if ("1".equals(msg.getImgFlag())) {
			upLoadImage = (ProcessImageView) layout.findViewById(ResUtils.getId(
					context, "id", "ab__upload_img"));
			upload_image_prog = (ImageView) layout.findViewById(ResUtils.getId(
					context, "id", "upload_image_prog"));
			wm = context.getWindowManager();
		} else if ("2".equals(msg.getImgFlag())) {
			upLoadImage = (ProcessImageView) layout.findViewById(ResUtils.getId(
					context, "id", "ab__upload_img"));
			upload_image_prog = (ImageView) layout.findViewById(ResUtils.getId(
					context, "id", "upload_image_prog"));
			wm = context.getWindowManager();
		}
		if (wm != null) {
			Display theDisplay = wm.getDefaultDisplay();
			if (theDisplay != null) {
				winWidth = theDisplay.getWidth();
			}
		}
		applyToSupportRTL();
	}
	
	/**
	 * Swaps the bubble background for the Arabic-locale variant. It returns early below API 21
	 * because Context.getDrawable requires API 21.
	 */
	private void applyToSupportRTL() {
		//below API level 21 don't deal with RTL
		if(android.os.Build.VERSION.SDK_INT < 21) {
			return;
		}

		if (Locale.getDefault().getLanguage() != null
				&& Locale.getDefault().getLanguage().trim().equals("ar")) {
			tvLinearLayout.setBackground(context.getDrawable(ResUtils.getId(context,
					"drawable", "garrimex_chat_bot_msg_bg_right_ar")));
		}
	}

	protected void process() {
		if ("1".equals(msg.getImgFlag()) || "2".equals(msg.getImgFlag())) {
			tvText.setVisibility(View.GONE);
			upLoadImage.setVisibility(View.VISIBLE);
			// View.setBackground needs API 16; dropping the bubble background shows the media
			// without it.
			if (Build.VERSION.SDK_INT >= 16) {
				tvLinearLayout.setBackground(null);
			}
		} else {
			int mScreenWidth = DensityUtil.getWindowsWidth(context);
			// Landscape reserves 220 dp of margin instead of 130 dp. For example, on a 1080 px
			// screen where 130 dp converts to 390 px, portrait text is capped at 690 px.
			if (DensityUtil.isLandscapeScreenChange(context)) {
				tvText.setMaxWidth(mScreenWidth - DensityUtil.dp2px(context, 220));
			} else {
				tvText.setMaxWidth(mScreenWidth - DensityUtil.dp2px(context, 130));
			}
			tvText.setText(msg.getContents());
		}
		setMsgStatusView();
		setImgFlag();
		setImgDrawable();
	}

	/**
	 * On status 2, a tap re-sends the message with its flag, contents, date stamp and local path,
	 * unless the controller's evaluation flag is set.
	 */
	private void setMsgStatusView() {
		if (msg.getMsgStatus() == Constants.MSG_STATUS_LOADING) {
			pb_loading_content.setVisibility(View.VISIBLE);
			iv_gantanhao_content.setVisibility(View.GONE);
		} else if (msg.getMsgStatus() == Constants.MSG_STATUS_GANTANHAO) {
			pb_loading_content.setVisibility(View.GONE);
			iv_gantanhao_content.setVisibility(View.VISIBLE);
			iv_gantanhao_content.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (!ElvaServiceController.getInstance().isEvaluationFlag()) {
						ElvaChatServiceSDKUtil.doAgainSendConversationMsg(context,
								msg.getImgFlag(), msg.getContents(), msg.getDateStamp(), msg.getLocalFilePath());
					}
				}
			});
		} else {
			pb_loading_content.setVisibility(View.GONE);
			iv_gantanhao_content.setVisibility(View.GONE);
		}
	}

	private void setImgFlag() {
		if ("1".equals(msg.getImgFlag())) {
			String localFilePath = msg.getLocalFilePath();
			// A non-empty local file path takes priority; otherwise the cache path derived from
			// the contents is displayed.
			String path = TextUtils.isEmpty(localFilePath) ? ABMediaUtil
					.getCahcePath(context, msg.getContents(),
							Constants.TypeImage) : localFilePath;
			startLoadAnimationDrawable();
			startImageLoaderCache(path);
			
      
		} else if ("2".equals(msg.getImgFlag())) {
			String path = msg.getContents();
			String localFilePath = msg.getLocalFilePath();
			startLoadAnimationDrawable();
			// Looks up a cached copy by the content path first and falls back to the local file
			// path.
			String cache_path = ABMediaUtil.getCahcePath(context, path,
					Constants.TypeVedio);
			if (TextUtils.isEmpty(cache_path)) {
				cache_path = ABMediaUtil.getCahcePath(context, localFilePath,
						Constants.TypeVedio);
			}
			String upload_finish = ABUploadFileUtil.getUploadUrl(path);
			if (TextUtils.isEmpty(upload_finish) && !TextUtils.isEmpty(localFilePath)) {
				upload_finish = ABUploadFileUtil.getUploadUrl(localFilePath);
			}
			if ((TextUtils.isEmpty(upload_finish) && path.startsWith("file://")) || path.equals(cache_path)) {
				if (!TextUtils.isEmpty(localFilePath)) {
					File vedioFile = new File(localFilePath.substring(7));
					if (vedioFile.exists()) {
						startImageLoaderCache(localFilePath);
						playVideo();
					}
				} else {
					// Without a network the content path is displayed directly; with one,
					// loadImageFromVedio produces the preview.
					if (ABMqttUtil.isNetworkAvailable(context)) {
						loadImageFromVedio(upload_image_prog, path);
					} else {
						startImageLoaderCache(path);
						playVideo();
					}
				}
			} else {
				startImageLoaderCache(cache_path);
			}
		}
	}

	private void startLoadAnimationDrawable() {
		// The spinner's drawable must be an AnimationDrawable or this cast throws. The start call
		// is posted to the view's queue 100 ms later rather than run at once.
		final AnimationDrawable ad = (AnimationDrawable) upload_image_prog
				.getDrawable();
		upload_image_prog.postDelayed(new Runnable() {
			@Override
			public void run() {
				ad.start();
			}
		}, 100);
	}

	class ChatImageLoadingListener extends SimpleImageLoadingListener {
		private ImageView upload_image_prog;

		public ChatImageLoadingListener(ImageView upload_image_prog) {
			super();
			this.upload_image_prog = upload_image_prog;
		}

		@Override
		public void onLoadingStarted(String imageUri, View view) {
			upload_image_prog.setVisibility(View.VISIBLE);
			// While uploading and online, a new thread runs a ProcessTask given the view and the
			// message. Progress 101 is used for a message that is not uploading.
			if (msg.isUploading()) {
				if (ABMqttUtil.isNetworkAvailable(context)) {
					Log.debug("获取上传进度[2]："+msg.getContents());
					new Thread(new ProcessTask(upLoadImage, msg)).start();
				}
			} else {
				upLoadImage.setProgress(101, msg.getImgFlag());
			}
		}
		
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			upload_image_prog.setVisibility(View.GONE);
			// Clearing the flag means a later bind of the same message goes straight to progress
			// 101 instead of starting another ProcessTask.
			if(msg.isUploading()){
				msg.setUploading(false);
			}
			upLoadImage.setOnClickListener(new ChatClickListener(msg));
			upLoadImage.setProgress(101, msg.getImgFlag());
		}
	}

	private void startImageLoaderCache(String path) {
		DisplayImageOptions options = new DisplayImageOptions.Builder().
				cacheInMemory(true).
				cacheOnDisk(true).
				build();
		ImageLoader.getInstance().displayImage(path, upLoadImage, options, new ChatImageLoadingListener(upload_image_prog));
	}

	private void loadImageFromVedio(final ImageView loadAnimCtrl, final String path) {
		if (path.startsWith("file://")) {
			startImageLoaderCache(path);
		} else {
			upload_image_prog.setVisibility(View.VISIBLE);
			new Thread(new Runnable() {

				@Override
				public void run() {
					startNetUpload(loadAnimCtrl, path);

				}
			}).start();
	    }
		playVideo();
	}

    private void startNetUpload(final ImageView loadAnimCtrl, final String path) {
		String cache_path = ABMediaUtil.getCahcePath(context, path, Constants.TypeVedio);
		// Runs on the background thread. A thumbnail is made only when the path equals its cache
		// path, and every view update is posted back with runOnUiThread.
		msg.setUploading(false);
		if (path.equals(cache_path)) {
			 final Bitmap thumbnail = ABMediaUtil.createVideoThumbnail(path);
			if (thumbnail != null) {
				context.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						// Scales the thumbnail to about 1/3.3 of the screen width. For example,
						// winWidth 1080 and a 640 × 360 thumbnail give a ratio of about 0.511, so
						// a 327 × 184 bitmap is passed to roundBitmapByShader with 12.
						float ratio = (winWidth / (float)3.3) / (float)thumbnail.getWidth();
						loadAnimCtrl.setVisibility(View.GONE);
					    upLoadImage.setVisibility(View.VISIBLE);
						upLoadImage.setImageBitmap(
			                  ABImageUtil.roundBitmapByShader(
			                		thumbnail, (int)(thumbnail.getWidth() * ratio),
			                		(int)(thumbnail.getHeight() * ratio), 12));
						ABMediaUtil.saveBitmapToCache(thumbnail, path,
								context.getFilesDir().getAbsolutePath());
						 upLoadImage.setProgress(101, Constants.TypeVedio);
					}
				});
			}
		}
	}

	private void playVideo() {
		// Only attaches ChatClickListener to the media view, via runOnUiThread. It does nothing
		// when there is no window manager or display.
		WindowManager wm = context.getWindowManager();
		if (wm != null) {
			final Display dp = wm.getDefaultDisplay();
			if(dp != null) {
				context.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						if (dp != null && upLoadImage != null) {
							upLoadImage.setOnClickListener(new ChatClickListener(msg));
						}
					}
				});
			}
		}
	}

	private void setImgDrawable() {
		if (!TextUtils.isEmpty(msg.getPic())) {
			// Treats the message's pic as a drawable resource name. An id of 0 means no such
			// resource and leaves the image unchanged.
			int defaultId = ResUtils.getId(context, "drawable", msg.getPic());
			try {
				Drawable drawable = null;
				if (defaultId != 0) {
					drawable = context.getResources().getDrawable(defaultId);
					img.setImageDrawable(drawable);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

}
