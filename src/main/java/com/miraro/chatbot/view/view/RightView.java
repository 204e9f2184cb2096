/*
 * Fills a chat message row inflated from ab__msg_right. init binds the child views and, only for
 * image flags "1" and "2", also takes the window manager and screen width. process then sets the
 * name, either the text or a media preview, the send-status indicator and an optional drawable.
 * Flag "1" media is loaded with Universal Image Loader from a local or cached path. Flag "2" media
 * either loads a cached preview or builds a thumbnail with createVideoThumbnail on a worker
 * thread. The inner loading listener drives progress on the ProcessImageView, passing 101 once
 * loading is done, and attaches a ChatClickListener to the preview.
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
import com.miraro.chatbot.utils.ElvaChatServiceSDKUtil;
import com.miraro.chatbot.utils.Log;
import com.miraro.chatbot.utils.ResUtils;
import com.miraro.chatbot.view.ChatClickListener;
import com.miraro.chatbot.view.ProcessImageView;
import com.miraro.chatbot.utils.Constants;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.File;

public class RightView extends AbstractMsgView {

	private TextView tvName;
	private TextView tvText;
	private LinearLayout tvLinearLayout;
	private ImageView img;
	private ImageView iv_gantanhao_content;
	private ProgressBar pb_loading_content;

	private ProcessImageView upLoadImage;
	private ImageView upload_image_prog;
	private WindowManager wm;

	/**
	 * Screen width in pixels, read only when wm is set (flags "1" and "2"); otherwise it stays 0.
	 * Previews target winWidth / 3.3, so a 1080 px screen gives about 327 px.
	 */
	private float winWidth;

	public RightView(Activity context, ChatMsg msg) {
		super(context, msg, "ab__msg_right");
	}

	@Override
	protected void init() {
		this.tvLinearLayout = (LinearLayout) layout.findViewById(ResUtils.getId(context, "id", "ab__msg_right_area"));
		this.tvName = (TextView) layout.findViewById(ResUtils.getId(context, "id", "ab__msg_right_name"));
		this.tvText = (TextView) layout.findViewById(ResUtils.getId(context, "id", "ab__msg_right_content"));
		this.img = (ImageView) layout.findViewById(ResUtils.getId(context, "id", "imageView1"));
		this.pb_loading_content = (ProgressBar)layout
				.findViewById(ResUtils.getId (context, "id",
						"pb_loading_content"));
		this.iv_gantanhao_content = (ImageView)layout.findViewById(ResUtils.getId(context, "id", "iv_gantanhao_content"));

		// Both flags bind the same views. For any other flag, upLoadImage, upload_image_prog and
		// wm stay null, so the media methods below rely on being reached only for these flags.
		if ("1".equals(msg.getImgFlag())) {
			upLoadImage = (ProcessImageView) layout.findViewById(ResUtils.getId(context, "id", "ab__upload_img"));
			upload_image_prog = (ImageView) layout.findViewById(ResUtils.getId(context, "id", "upload_image_prog"));
			wm = context.getWindowManager();

		} else if ("2".equals(msg.getImgFlag())) {
			upLoadImage = (ProcessImageView) layout.findViewById(ResUtils.getId(context, "id", "ab__upload_img"));
			upload_image_prog = (ImageView) layout.findViewById(ResUtils.getId(context, "id", "upload_image_prog"));
			wm = context.getWindowManager();
		}

		if(wm!=null){
			Display theDisplay = wm.getDefaultDisplay();
			if (theDisplay != null) {
				winWidth = theDisplay.getWidth();
			}
		}
	}

	@Override
	protected void process() {
		this.tvName.setText(msg.getName());
		// Media messages hide the text and clear the bubble background. The version check exists
		// because View.setBackground is only available from API 16.
		if ("1".equals(msg.getImgFlag()) || "2".equals(msg.getImgFlag())) {
			this.tvText.setVisibility(View.GONE);
			this.upLoadImage.setVisibility(View.VISIBLE);
			int api_level = Build.VERSION.SDK_INT;
			if (api_level >= 16) {
				this.tvLinearLayout.setBackground(null);
			}
		} else {
			this.tvText.setText(msg.getContents());
		}

		setMsgStatusView();
		setImgFlag();

		setImgDrawable();
	}
	
	private void setMsgStatusView(){
        // There are three states: sending shows the spinner, failed shows the tappable warning
        // icon, and anything else hides both.
        if (msg.getMsgStatus() == Constants.MSG_STATUS_LOADING) {//消息发送中
        	pb_loading_content.setVisibility(View.VISIBLE);
        	iv_gantanhao_content.setVisibility(View.GONE);
        } else if (msg.getMsgStatus() == Constants.MSG_STATUS_GANTANHAO) {//消息发送失败
        	pb_loading_content.setVisibility(View.GONE);
        	iv_gantanhao_content.setVisibility(View.VISIBLE);
        	// Tapping the warning icon resends using the message's flag, contents, timestamp and
        	// local file, unless the controller's evaluation flag is set.
        	iv_gantanhao_content.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if (!ElvaServiceController.getInstance().isEvaluationFlag()) {
						ElvaChatServiceSDKUtil.doAgainSendConversationMsg(context, msg.getImgFlag(), msg.getContents(), msg.getDateStamp(), msg.getLocalFilePath());
					}
				}
			});
        } else {//消息发送成功
        	pb_loading_content.setVisibility(View.GONE);
        	iv_gantanhao_content.setVisibility(View.GONE);
        }
	}
	
	private void setImgFlag(){
	      if ("1".equals(msg.getImgFlag())) {
	            // loading from  path
	        	String localFilePath = msg.getLocalFilePath();
	        	// The local file path is preferred; when it is empty, the cache path derived from
	        	// the contents is used instead.
	        	String path = TextUtils.isEmpty(localFilePath) ? ABMediaUtil
	                    .getCahcePath(context, msg.getContents(), "1") : localFilePath;
	            startLoadAnimationDrawable();
	            startImageLoaderCache(path);

	        } else if ("2".equals(msg.getImgFlag())) {
	            String path = msg.getContents();
	            String localFilePath = msg.getLocalFilePath();
	            startLoadAnimationDrawable();

	            // The cache lookup tries the contents first, then the local file path.
	            String cache_path = ABMediaUtil.getCahcePath(context, path, "2");
	            if (TextUtils.isEmpty(cache_path)) {
	            	cache_path = ABMediaUtil.getCahcePath(context, localFilePath, "2");
	            }
	            // The upload URL is looked up by contents, then by local path when that path is
	            // non-empty.
	            String upload_finish = ABUploadFileUtil.getUploadUrl(path);
	            if (TextUtils.isEmpty(upload_finish) && !TextUtils.isEmpty(localFilePath)) {
	            	upload_finish = ABUploadFileUtil.getUploadUrl(localFilePath);
                }

	            if ((TextUtils.isEmpty(upload_finish) && path.startsWith("file://"))
	                    ||  (path.equals(cache_path))) {
	            	if (!TextUtils.isEmpty(localFilePath)) {
	            		File vedioFile = new File(localFilePath.substring(7));
	            		if (vedioFile.exists()) {
	            			startImageLoaderCache(localFilePath);
	                    	playVideo();
	            		}
	            	} else {
	            		// When there is no local file, network availability decides between
	            		// loadImageFromVedio and loading the path directly.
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

	/**
	 * One listener is created per load. It shows and hides the loading animation view and sets
	 * upload progress on upLoadImage.
	 */
	class ChatImageLoadingListener extends SimpleImageLoadingListener {
		private ImageView upload_image_prog;
		private Bitmap bt;

		public ChatImageLoadingListener(ImageView upload_image_prog) {
			super();
			this.upload_image_prog = upload_image_prog;
		}

		@Override
		public void onLoadingStarted(String imageUri, View view) {
			this.upload_image_prog.setVisibility(View.VISIBLE);
			// While the message is uploading and the network is up, a ProcessTask thread reports
			// progress; when not uploading, progress jumps straight to 101.
			if (msg.isUploading()) {
				if (ABMqttUtil.isNetworkAvailable(context)) {
					Log.debug("获取上传进度[2]：" + msg.getContents());
					new Thread(new ProcessTask(upLoadImage, msg)).start();
				}
			} else {
				upLoadImage.setProgress(101, msg.getImgFlag());
			}

		}

		@Override
		public void onLoadingComplete(String imageUri, View view,
				Bitmap loadedImage) {
			this.upload_image_prog.setVisibility(View.GONE);
			this.bt = loadedImage;
			if (msg.isUploading())
				msg.setUploading(false);
			// The loaded bitmap and the screen size go into the click listener. wm was set in init
			// for the flags whose loads reach this callback.
			Display dp = wm.getDefaultDisplay();
			upLoadImage.setOnClickListener(new ChatClickListener(bt, dp
					.getWidth(), dp.getHeight(), msg));
			upLoadImage.setProgress(101, msg.getImgFlag());

		}
	}

	private void startLoadAnimationDrawable() {
		// The cast requires the view's drawable to be an AnimationDrawable, and starting it is
		// posted to the view with a 100 ms delay.
		final AnimationDrawable ad = (AnimationDrawable) this.upload_image_prog
				.getDrawable();
		this.upload_image_prog.postDelayed(new Runnable() {
			@Override
			public void run() {
				// 开始
				ad.start();
			}
		}, 100);
	}

	private void startImageLoaderCache(String cache_path) {

		// Loads are cached in memory, and each one passes through an ABImageUtil preprocessor
		// given the path, the winWidth / 3.3 target width and the app's files directory.
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.cacheInMemory(true)
				.preProcessor(
						new ABImageUtil(cache_path, winWidth / 3.3f, context
								.getFilesDir().getAbsolutePath())).build();

		ImageLoader.getInstance().displayImage(cache_path, upLoadImage,
				options, new ChatImageLoadingListener(upload_image_prog));

	}

	private void loadImageFromVedio(final ImageView loadAnimCtrl,
			final String path) {
		if (path.startsWith("file://")) {
			startImageLoaderCache(path);
		} else {
			// 显示加载动画
			this.upload_image_prog.setVisibility(View.VISIBLE);
			new Thread(new Runnable() {
				public void run() {
					startNetUpload(loadAnimCtrl, path);
				}
			}).start();
		}
		playVideo();
	}

	private void startNetUpload(final ImageView loadAnimCtrl, final String path) {
		// This runs on the worker thread, so every view change is posted through runOnUiThread.
		String cache_path = ABMediaUtil.getCahcePath(context, path, "2");
		msg.setUploading(false);
		// A thumbnail is made only when the path equals its own cache path; otherwise the method
		// only clears the uploading flag.
		if (path.equals(cache_path)) {
			final Bitmap thumbnail = ABMediaUtil.createVideoThumbnail(path);
			if (thumbnail != null) {
				RightView.this.context.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// The scale factor makes the thumbnail's width winWidth / 3.3. For
						// example, with a 1080 px screen and a 640 px wide thumbnail, fl ≈ 327.3 /
						// 640 ≈ 0.51, and the image is drawn with corner radius 12.
						float fl = (winWidth / 3.3f)
								/ (float) thumbnail.getWidth();
						loadAnimCtrl.setVisibility(View.GONE);
						upLoadImage.setVisibility(View.VISIBLE);
						
						upLoadImage.setImageBitmap(ABImageUtil
								.roundBitmapByShader(
										thumbnail,
										(int) (thumbnail.getWidth() * fl),
										(int) (thumbnail.getHeight() * fl), 12));
						// The unscaled thumbnail is saved to the files directory, keyed by path.
						ABMediaUtil.saveBitmapToCache(thumbnail, path, context
								.getFilesDir().getAbsolutePath());
						upLoadImage.setProgress(101, "2");
					}
				});

			}
		}
	}

	private void playVideo() {
		// A window manager is fetched here independently of the wm field, which init may have left
		// null.
		WindowManager wm = context.getWindowManager();
		if (wm != null) {
			final Display dp = wm.getDefaultDisplay();
			if (dp != null) {
				context.runOnUiThread(new Runnable() {
					public void run() {
						// The listener gets a null bitmap here, unlike the one set in
						// onLoadingComplete.
						if (dp != null && upLoadImage != null)
							upLoadImage.setOnClickListener(new ChatClickListener(
									null, dp.getWidth(), dp.getHeight(), msg));
					}
				});
			}
		}
	}

	private void setImgDrawable(){
        // pic names a drawable resource. An id of 0 means no such resource and is skipped, and any
        // exception is printed while the image is left unchanged.
        if ((!TextUtils.isEmpty(msg.getPic()))) {
            // set pic
            int i = ResUtils.getId(context, "drawable", msg.getPic());

            try {
                if (i != 0) {
                    Drawable defaultDrawable = context.getResources()
                            .getDrawable(i);
                    img.setImageDrawable(defaultDrawable);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
	}

}
