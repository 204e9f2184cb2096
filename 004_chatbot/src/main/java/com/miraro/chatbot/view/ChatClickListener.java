package com.miraro.chatbot.view;

import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.VideoView;

import com.miraro.chatbot.ChatMainActivity;
import com.miraro.chatbot.controller.ElvaServiceController;
import com.miraro.chatbot.model.ChatMsg;
import com.miraro.chatbot.model.DownloadVideoInfo;
import com.miraro.chatbot.op.ChatMainFragment;
import com.miraro.chatbot.utils.ABDownloadUtil;
import com.miraro.chatbot.utils.ABImageUtil;
import com.miraro.chatbot.utils.ABMediaUtil;
import com.miraro.chatbot.utils.ABSharePreferenceUtil;
import com.miraro.chatbot.utils.CommonUtils;
import com.miraro.chatbot.utils.ResUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.fusesource.mqtt.client.Callback;

/**
 * 处理聊天加载listview item中各种布局的监听事件
 *
 */
public class ChatClickListener implements View.OnClickListener {
 
    /**
     * The message this listener was built for; every branch reads its flag, contents or local
     * path.
     */
    private ChatMsg msg;
    public ChatClickListener(ChatMsg msg){
        this.msg = msg;
    }
    
	@Override
	public void onClick(View v) {
		
		// The activity is skipped when its full image is already visible, and the fragment is then
		// tried instead.
		ChatMainActivity activity = ChatServiceActivity.getChatActivity();
		if (null!=activity&&"1".equals(msg.getImgFlag())&&activity.fullImage.getVisibility() != View.VISIBLE){
			showChatMainView(activity);
			return;
		}
		ChatMainFragment fragment = ChatServiceActivity.getChatFragment();
		if (null!=fragment&&"1".equals(msg.getImgFlag())&&fragment.fullImage.getVisibility() != View.VISIBLE){
			showOPChatMainView(fragment);
			return;
		}
		// Video messages reach this point even when the activity or the fragment is null;
		// showVideoView checks both.
		if("2".equals(msg.getImgFlag())){
	        showVideoView(activity,fragment);				
		}
		
	}
	/**
	 * Loads the message contents, used as the image URI, into the activity's full image with
	 * memory and disk caching, showing the "loading_01" drawable until the image arrives.
	 */
	private void showChatMainView(ChatMainActivity activity){
		DisplayImageOptions options = new DisplayImageOptions.Builder()
			.cacheInMemory(true)
	        .cacheOnDisk(true)
	        .showImageOnLoading(ResUtils.getDrawableId(activity, "loading_01"))  //设置图片在下载期间显示的图片
            .build();//构建完成

			ImageLoader.getInstance().displayImage(msg.getContents(),
					activity.fullImage, options, new BigImageLoadingListener(activity.fullImage));
			activity.rl1.setVisibility(View.GONE);
			activity.rl2.setVisibility(View.VISIBLE);
			activity.fullImage.setVisibility(View.VISIBLE);
	}
	/**
	 * Same as showChatMainView, but it targets the fragment's views and resolves the drawable
	 * through the fragment's activity.
	 */
	private void showOPChatMainView(ChatMainFragment fragment){
		DisplayImageOptions options = new DisplayImageOptions.Builder()
			.cacheInMemory(true)
	        .cacheOnDisk(true)
	        .showImageOnLoading(ResUtils.getDrawableId(fragment.getActivity(), "loading_01"))  //设置图片在下载期间显示的图片
            .build();//构建完成

			ImageLoader.getInstance().displayImage(msg.getContents(),
					fragment.fullImage, options, new BigImageLoadingListener(fragment.fullImage));
			fragment.rl1.setVisibility(View.GONE);
			fragment.rl2.setVisibility(View.VISIBLE);
			fragment.fullImage.setVisibility(View.VISIBLE);
	}
	private void showVideoView(ChatMainActivity activity,ChatMainFragment fragment){
		VideoView mVideoView;
		ImageView load_vedio_anim;
		// The activity wins when both hosts have rl3; if neither has one, nothing is shown or
		// played.
		if (activity!=null&&activity.rl3 != null) {
			activity.rl1.setVisibility(View.GONE);
			activity.rl2.setVisibility(View.GONE);
			activity.rl3.setVisibility(View.VISIBLE);
			mVideoView = activity.mVideoView;
			load_vedio_anim = activity.load_vedio_anim;
		}else if (fragment!=null&&fragment.rl3 != null) {
			fragment.rl1.setVisibility(View.GONE);
			fragment.rl2.setVisibility(View.GONE);
			fragment.rl3.setVisibility(View.VISIBLE);
			mVideoView = fragment.mVideoView;
			load_vedio_anim = fragment.load_vedio_anim;
		}else{
			return;
		}
		if(mVideoView!=null&&load_vedio_anim!=null){
			disposeVideoView(mVideoView, load_vedio_anim);
		}
	}
	private void disposeVideoView(final VideoView mVideoView, final ImageView 
			load_vedio_anim){
		mVideoView.setVisibility(View.VISIBLE);
		load_vedio_anim.setVisibility(View.VISIBLE);
		final AnimationDrawable ad = (AnimationDrawable)
				load_vedio_anim.getDrawable();
		// The animation starts 100 ms after being posted to the view rather than immediately.
		load_vedio_anim.postDelayed(new Runnable() {
			public void run() {
				ad.start();
			}
		}, 100);
		
		String filePath = msg.getLocalFilePath();
		if (TextUtils.isEmpty(filePath)) {
			filePath = msg.getContents();
		}
		if (filePath.startsWith("file://")) {
			String vedioPath = filePath.substring(7);
			mVideoView.setVideoPath(vedioPath);
		} else {
			
			// When the check returns true, the path is the download path with "video/" and the
			// file name appended directly, with no separator added. For example, "/d/" plus
			// contents ".../clip.mp4" gives "/d/video/clip.mp4". An empty download path falls back
			// to streaming.
			boolean isLocalVideoFlag = isStartDownloadVideoFile();
			if(isLocalVideoFlag){
				
				String downloadFilePath = ElvaServiceController.getInstance().getManufacturerInfo().getDownloadFilePath();
				if(!CommonUtils.isEmpty(downloadFilePath)){
					String downloadFileDir = downloadFilePath + "video";
					String fileName = getFileName(msg.getContents());
					mVideoView.setVideoPath(downloadFileDir + "/" + fileName);
				}else{
					mVideoView.setVideoURI(Uri.parse(filePath));				
				}
			}else{
				mVideoView.setVideoURI(Uri.parse(filePath));				
			}
		}
		final ImageView the_load_vedio_anim = load_vedio_anim;
		// The loading animation is hidden only once the player reports that it is prepared;
		// start() is requested right after the listener is registered.
		mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				the_load_vedio_anim.setVisibility(View.GONE);
			}
		});
		mVideoView.start();
	}
	
	/**
	 * Runs only for contents that ABImageUtil treats as both a video and a URL, and returns false
	 * otherwise. The result comes from ABDownloadUtil, and a successful callback stores the
	 * reported size.
	 */
	private boolean isStartDownloadVideoFile(){
		boolean isHaveFlag = false;
		if(ABImageUtil.isVideo(msg.getContents())&&ABImageUtil.isUrl(msg.getContents())){
			final String fileName = getFileName(msg.getContents());
			isHaveFlag = ABDownloadUtil.isDownloadVideoFile(msg.getContents(), fileName,new Callback<Long>() {
				
				@Override
				public void onSuccess(Long size) {
					saveDownloadFileInfo(fileName, size);
				}
				@Override
				public void onFailure(Throwable throwable) {
					
				}
			});
		}
		return isHaveFlag;
	}
	/**
	 * Does nothing when the download path is empty. Otherwise it adds the file name to the
	 * "down_video_names" preference list, reads the "videoinfo" map, and sets an entry keyed by
	 * file name that overwrites any earlier one. If the read gives null or an empty map, a new map
	 * is used before writing it back.
	 */
	private void saveDownloadFileInfo(String fileName,long size){
		String downloadFilePath = ElvaServiceController.getInstance().getManufacturerInfo().getDownloadFilePath();
		if(!CommonUtils.isEmpty(downloadFilePath)){
			ABSharePreferenceUtil.saveSetListString(fileName, "down_video_names");
			String downloadFileDir = downloadFilePath + "video";
			Map<String,DownloadVideoInfo> map = (HashMap<String,DownloadVideoInfo>)ABMediaUtil.readFile(downloadFileDir, "videoinfo");
			if(map != null && map.size() > 0){
				DownloadVideoInfo info = new DownloadVideoInfo();
				info.setDownloadVideoSize(size);
				map.put(fileName, info);
			}else{
				map = new HashMap<String,DownloadVideoInfo>();
				DownloadVideoInfo info = new DownloadVideoInfo();
				info.setDownloadVideoSize(size);
				map.put(fileName, info);
			}
			ABMediaUtil.writeFile(downloadFileDir, "videoinfo", map);
		}
	}
    /**
     * Returns the text after the last '/', so ".../v/clip.mp4" gives "clip.mp4". With no '/',
     * lastIndexOf returns -1, the start index becomes 0, and the whole string is returned.
     */
    private String getFileName(String url){
    	if(!CommonUtils.isEmpty(url)){
    		return url.substring(url.lastIndexOf('/')+1);
    	}else{
    		return "";
    	}
    }
	/**
	 * Fades in the full image the first time a URI finishes loading. displayedImages is static and
	 * synchronized, so it is shared by all listeners and grows with each distinct URI.
	 */
	private static class BigImageLoadingListener extends SimpleImageLoadingListener {
		
		static final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());

		private ImageView fullImage;
		
		public BigImageLoadingListener(ImageView fullImage) {
			super();
			this.fullImage = fullImage;
		}

		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			if (loadedImage!= null && fullImage != null) {
				boolean firstDisplay = !displayedImages.contains(imageUri);
				if (firstDisplay) {
					FadeInBitmapDisplayer.animate(fullImage, 500);
					displayedImages.add(imageUri);
				}
			}
		}
	}
}
