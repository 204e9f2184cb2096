/*
 * Routes a file the user picked into the chat upload flow. It sorts the file by extension, sends
 * videos through a size check and then either an upload thread or an already known upload URL, and
 * passes images to the picture uploader with a flag for large files. Once an upload starts, the
 * sender's own message is echoed into whichever chat screen is live. It also compresses videos to
 * at most 640 pixels on the long side with a capped bitrate, takes a mid-point video thumbnail,
 * caches thumbnails as JPEG under an "aivedio" folder keyed by an MD5 of the path, and starts
 * background upload of log files. Video routing depends on static state that setVideoUpload must
 * set first.
 */
package com.miraro.chatbot.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;

import com.miraro.chatbot.ChatMainActivity;
import com.miraro.chatbot.controller.ElvaServiceController;
import com.miraro.chatbot.core.sfsapi.SendUploadLogFileTask;
import com.miraro.chatbot.core.sfsapi.UploadTask;
import com.miraro.chatbot.model.UserInfo;
import com.miraro.chatbot.op.ChatMainFragment;
import com.miraro.chatbot.view.ChatServiceActivity;
import com.mp4compose.composer.FillMode;
import com.mp4compose.composer.GPUMp4Composer;
import com.mp4compose.utils.Size;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class ABMediaUtil {

	/**
	 * Shared by every caller; video is allowed only while this flag is on and the byte limit below
	 * is positive.
	 */
	private static boolean videoUploadSate = false;
	private static int videoUploadLimitSize = 0;

	public static void setVideoUpload(boolean state, int limitSize) {
		videoUploadSate = state;
		videoUploadLimitSize = limitSize;
	}

	/**
	 * A limit of 0 turns video off even when the flag is true, so tryUploadFile then treats every
	 * file as a picture.
	 */
	public static boolean canVideoUpload() {
		return videoUploadSate && videoUploadLimitSize > 0;
	}

	public static int videoLimitSize() {
		return videoUploadLimitSize;
	}

	/*
	upload image or vedio file: see uploadPicture() and uploadVedio()
	 */
	static void tryUploadFile(Activity act,Intent data) {
		Uri imgUri = data.getData();
		try {
			// A null path means the picked content could not be resolved to a file, and the user
			// gets the same toast used for failures.
			String imageAbsolutePath = ABMobileUtil.getFileAbsolutePath(act,
					imgUri);
			Log.debug(imageAbsolutePath);
			if (imageAbsolutePath == null) {
				ABMobileUtil.showToastNoPngUpload(act);
			} else {
				// only SD card can upload pictures
				if (Build.VERSION.SDK_INT >= 23
						&& !Environment.getExternalStorageState().equals(
								Environment.MEDIA_MOUNTED)) {
					ABMobileUtil.showToastNoPngUpload(act);
				} else {
					File imgfile = new File(imageAbsolutePath);
					// If imgfile.getName() has any illegal name, it will have a
					// prompt.
					String fileName = imgfile.getName();					
					// Extension checks run only when video upload is allowed. Otherwise any file,
					// whatever its extension, goes on to the picture upload below.
					if (fileName != null && canVideoUpload()) {
						int index = fileName.lastIndexOf(".");
						// For "clip.MP4" the index is 4 and ext becomes ".mp4" after lowercasing.
						// A name with no dot, or with only a leading dot such as ".gif", skips
						// these checks and goes to the picture path.
						if (index > 0 && index < fileName.length()) {
							String ext = fileName.substring(index).toLowerCase();
							if (".mp4".equals(ext) || ".3gp".equals(ext)) {
								uploadVedio(act,imgfile);
								return;
							}
							if (!".png".equals(ext) && !".jpg".equals(ext)
									&& !".jpeg".equals(ext) && !".bmp".equals(ext)
									&& !".gif".equals(ext)) {
								ABMobileUtil.showToast(act, "media_upload_err_format");
								return;
							}
							android.util.Log.d("Media", ext);
						}
					
					}
					// Integer division makes the flag true only above 4,000,999 bytes. For
					// example, 4,000,999 / 1000 = 4000, which is not greater than 4000, while
					// 4,001,000 bytes gives 4001.
					if (imgfile.length() / 1000 > 4000) {
						ABImageUtil.uploadPicture(act,true, imageAbsolutePath);
					} else {
						ABImageUtil.uploadPicture(act,false, imageAbsolutePath);
					}
				}
			}
		} catch (Exception e) {
			// Any exception while resolving, checking or starting the upload ends in the same
			// no-upload toast.
			ABMobileUtil.showToastNoPngUpload(act);
		}		
	}
	
	// upload vedio file
	private static void uploadVedio(Activity act,File vedioFile) {
		long full_size = vedioFile.length();
		int maxSize = videoLimitSize();
		// The limit is in bytes, and the toast shows it in whole megabytes. A limit of 20,971,520
		// shows 20, and 30,000,000 shows 28.
		if (full_size  > maxSize) {
			ABMobileUtil.showToast(act, "media_upload_err_size", maxSize / (1024 * 1024));
			return;
		}

		if (act != null) {
			String localFilePath = "file://" + vedioFile.getAbsolutePath();
			String upload_finish = ABUploadFileUtil.getUploadUrl(localFilePath);
			String timeStamp = String.valueOf(System.currentTimeMillis());
			// With no stored URL the file is uploaded on a new thread. Otherwise the stored URL is
			// posted right away and the file is not sent again. "2" is the flag this class passes
			// for video.
			if (TextUtils.isEmpty(upload_finish)) {
				ABMediaUtil.startUploadTask(act, vedioFile, "2", timeStamp,"Upload-Vedio");
			} else {
				ABUploadFileUtil.postMessageAfterUpload(upload_finish,"2", timeStamp);
				ABMediaUtil.addRefreshShowMyConversationInList(act,vedioFile,"2",timeStamp);
			}
		}
	}
	
	/**
	 * The conversation row is added right after the thread starts, without waiting for the upload;
	 * the shared timestamp ties the row to that upload.
	 */
	public static void startUploadTask(Activity act,File file,String imFlag,String timeStamp,String threadName) {
		UploadTask uploadTask = new UploadTask(act,file, imFlag,timeStamp);
		Thread thread = new Thread(uploadTask, threadName);
		thread.start();
		ABMediaUtil.addRefreshShowMyConversationInList(act,file,imFlag,timeStamp);
	}
	
	/**
	 * Builds the message map (msg, imgFlag, timeStamp) and hides the keyboard. When both the
	 * activity and the fragment exist, both receive the same message.
	 */
	public static void addRefreshShowMyConversationInList(Activity activity,File vedioFile,String imFlag,String timeStamp) {
		UserInfo userInfo = ElvaServiceController.getInstance().getUserInfo();
		Map<String, String> contentMap = new HashMap<String, String>();
		contentMap.put("msg", "file://" + vedioFile.getAbsolutePath());
		contentMap.put("imgFlag", imFlag);
		contentMap.put("timeStamp", timeStamp);
		ABMobileUtil.hideIMM(activity);
		
		ChatMainActivity chatActivity = ChatServiceActivity.getChatActivity();
		ChatMainFragment chatFragment = ChatServiceActivity.getChatFragment();
		
		if (chatActivity != null) {
			disponseChatMainRefreshShowMyConversationInList(chatActivity, contentMap,userInfo, activity);
		}
		if (chatFragment != null) {
			disponseOPChatMainRefreshShowMyConversationInList(chatFragment,contentMap,userInfo, activity);
		}
	}
	
    /**
     * While a conversation is showing, the message goes through the SDK helper; otherwise it is
     * added to the list directly with the user's name and picture.
     */
    private static void disponseChatMainRefreshShowMyConversationInList(ChatMainActivity chatActivity,Map<String, String> contentMap,UserInfo userInfo,Activity activity) {
		if (chatActivity.getisShowConversation()) {
			ElvaChatServiceSDKUtil.disponseShowMySelfConversationInList(contentMap, activity);
		} else {
			chatActivity.showMsgInList(userInfo.getUserName(), userInfo.getUserPic(), contentMap, 0);
		}
    }

    private static void disponseOPChatMainRefreshShowMyConversationInList(ChatMainFragment chatFragment,Map<String, String> contentMap,UserInfo userInfo,Activity activity) {
    	if (chatFragment.getisShowConversation()) {
    		ElvaChatServiceSDKUtil.disponseShowMySelfConversationInList(contentMap, activity);
		} else {
			chatFragment.showMsgInList(userInfo.getUserName(), userInfo.getUserPic(), contentMap, 0);
		}
    }
    
	/**
	 * The output goes to the app's files directory as "aivedio/<timestamp><suffix>". The file name
	 * must contain a dot, because substring(-1) throws. The result, compressed or not, always
	 * reaches afterVedioCompress with the same timestamp.
	 */
	public static void do_vedio_compress(final Activity act,final File vedioFile,final String timestamp){
		final float max_size = 640;// 最大的宽高
        final String fileName = vedioFile.getName();
        final String suffix = fileName.substring(fileName.lastIndexOf("."));
       final File videoCompressSavePath = new File(act.getFilesDir().getAbsolutePath(), "aivedio/" + timestamp + suffix);
       GPUMp4Composer composer=new GPUMp4Composer(vedioFile.getAbsolutePath(), videoCompressSavePath.getAbsolutePath());
       Size szVideoResolution = GPUMp4Composer.getVideoResolution(vedioFile.getAbsolutePath());
       if(null!=szVideoResolution){
   		   int width = szVideoResolution.getWidth();
  		   int height = szVideoResolution.getHeight();
           // Only videos larger than 640 on either side are resized; smaller ones keep the
           // composer's default size and bitrate. For 1920x1080 the scale is 640/1920, giving
           // 640x360; a portrait 720x1280 gets a scale of 0.5, giving 360x640.
           if(width>max_size||height>max_size){
   			   float resizeScale = 1.0f;
   		       if (width > height) {
 
            // 横屏视频
     				resizeScale = max_size / width;
   			    } else {
 
            // 竖屏视频
   				resizeScale = max_size / height;
   				}

                composer.size((int)(width * resizeScale), (int)(height * resizeScale));

                // 判断原始的比特率
                int originalBitrate = (int) (GPUMp4Composer.getVideoBitrate(vedioFile.getAbsolutePath()) * resizeScale);
                // The target is the scaled pixel count times 5. For 640x360 that is 230,400 × 5 =
                // 1,152,000. A negative original bitrate is treated as unknown and the target is
                // used; otherwise the smaller of the two is used.
                int targetBitrate = (int) ((width * height * 1.0f * resizeScale * resizeScale) * 5.0f);
                if (originalBitrate < 0) {
   				    composer.videoBitrate(targetBitrate);
   			    } else {
   				    composer.videoBitrate(Math.min(originalBitrate, targetBitrate));
   			    }
           }
       }
               composer.fillMode(FillMode.PRESERVE_ASPECT_FIT);
               composer.listener(new GPUMp4Composer.Listener() {
                   @Override
                   public void onProgress(double progress) {
                       Log.debug("onProgress = " + progress);
                       ABUploadFileUtil.updateVedioCompressProcess(vedioFile,progress,timestamp);
                   }
                   @Override
                   public void onCompleted(String theFileSavePath) {
                       Log.debug("onCompleted()");
                       // If the composer reports a different output path, the expected file is
                       // deleted and the original video is used, which is what a null compressed
                       // file means.
                       if(!videoCompressSavePath.getAbsolutePath().equals(theFileSavePath)){
                    	   videoCompressSavePath.delete();
                           ABUploadFileUtil.afterVedioCompress(vedioFile,null,timestamp);
                       }
                       else{
                    	   final double fullSize = vedioFile.length();
                 	       final double compressSize = videoCompressSavePath.length();
                 	       // The compressed file is kept only if it exists, is smaller than the
                 	       // original and is at least 102,400 bytes. Otherwise it is deleted and
                 	       // the original is used.
                 	       if(!videoCompressSavePath.exists()||compressSize>=fullSize||compressSize<100*1024){
                 	    	   videoCompressSavePath.delete();
                 	    	   ABUploadFileUtil.afterVedioCompress(vedioFile,null,timestamp);
                 	       }
                 	       else{
                           ABUploadFileUtil.afterVedioCompress(vedioFile,videoCompressSavePath,timestamp);
                          }
                       }
                   }

                   @Override
                   public void onCanceled() {
                       // Cancellation and failure also delete any partial output and fall back to
                       // the original file.
                       videoCompressSavePath.delete();
                       ABUploadFileUtil.afterVedioCompress(vedioFile,null,timestamp);
                   }

                   @Override
                   public void onFailed(Exception exception) {
                	   videoCompressSavePath.delete();
                       Log.debug(exception);
                       ABUploadFileUtil.afterVedioCompress(vedioFile,null,timestamp);
                   }
               });

            composer.start();

		}
	public static Bitmap createVideoThumbnail(String url) {
	    Bitmap bitmap = null;
	    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
	    try {
	        retriever.setDataSource(url, new HashMap());
	        String timeString = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
	        // The duration is in milliseconds. Multiplying by 1000 and halving gives the midpoint
	        // in microseconds, so 10,000 ms becomes 5,000,000 µs. The nearest sync frame to that
	        // point is used.
	        long time = Long.parseLong(timeString) * 1000 / 2;      
	        bitmap = retriever.getFrameAtTime(time, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
	        if (bitmap != null) {
	             bitmap = Bitmap.createBitmap(bitmap);
	        }
	    } catch (Exception e) {
	        // fall through and return whatever frame was obtained
	     } finally {
	         try {
	             retriever.release();
	         } catch (Exception e) {
	             // ignore release failures
	        }
	    }
	    return bitmap;
    }
	
	 /**
	  * Returns null when the asset cannot be opened or decoded; the stream is closed on every
	  * path.
	  */
	 public static  Bitmap loadImageFromAssets(final Context theContext, final String theImageName) {
		 AssetManager asseets = theContext.getAssets();
		 InputStream is = null;
         try {
             is = asseets.open(theImageName);
             return BitmapFactory.decodeStream(is);
         } catch (final Exception exception) {
             exception.printStackTrace();
         } finally {
             if (is != null) {
                 try {
                     is.close();
                 } catch (final Exception exception) {
                     exception.printStackTrace();
                 }
             }
         }
         return null;
     }
	 
	 public static String getCahcePath(Context context,String path,String type) {
		 if ("1".equals(type) && path != null && path.startsWith("file://")) {
			 return path;
		 }
			 
		 if (path != null && ("1".equals(type) || "2".equals(type))) {
			 String md5Path = null;
	         if (path.startsWith("/")) {
	        	 String pathPrefix = "file://" + path;
	        	 md5Path =  CommonUtils.md5(pathPrefix);
	         } else {
	        	 md5Path =  CommonUtils.md5(path);
	         }
	         File file = new File(context.getFilesDir().getAbsolutePath(),"aivedio/"+md5Path +".jpg");
	         if (file.exists()) {
	        	 path = "file://" + file.getAbsolutePath();
	         } 
		}
		 return  path;
	 }
	 
	 /**
	  * Uses the same key rule as getCahcePath. filePath must be the files directory for
	  * getCahcePath to find the JPEG, which is written at quality 85 and replaces any existing
	  * one.
	  */
	 public static void saveBitmapToCache(Bitmap bitmap,String imgUrl,String filePath) {
		 if (null == imgUrl || null == filePath || null == bitmap) return;
		 FileOutputStream os = null;
		 try {
			 String md5Url = null;
	         if (imgUrl.startsWith("/")) {
	        	 String pathPrefix = "file://" + imgUrl;
	        	 md5Url =  CommonUtils.md5(pathPrefix);
	         } else {
	        	 md5Url =  CommonUtils.md5(imgUrl);
	         }
			 File file = new File(filePath,"aivedio/"+md5Url  +".jpg");
			 if (!file.exists()) {
				 file.getParentFile().mkdirs();
				 file.createNewFile();
			 }
			 os = new FileOutputStream(file);
			 bitmap.compress(Bitmap.CompressFormat.JPEG, 85, os);
			 os.flush();
		 } catch (Exception e) {
			 e.printStackTrace();
		 } finally {
			 if (os != null) {
				 try {
					 os.close();
				 } catch (Exception e) {
					 e.printStackTrace();
				 }
			 }
		 }
	 }
	 
	 public static void startUploadLogFile(String uploadLogFilePath) {
		// Report the Upload log file address
			if (CommonUtils.isEmpty(uploadLogFilePath) || !ElvaServiceController.isOpenUploadLogFile) {
				System.out.println("Elva uploadLogFilePath is null");
				return;
			}
			System.out.println("Elva uploadlog Data:"+uploadLogFilePath);
			// only SD card can upload files
			if (Build.VERSION.SDK_INT >= 23 && !Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				return;
			}
			
			File logfile = new File(uploadLogFilePath);
			// Only an existing regular file is sent; a missing path or a directory is dropped
			// without notice.
			if (!logfile.exists()||logfile.isDirectory()) {
				return;
			}
			
			String fileName = logfile.getName();					
			if (CommonUtils.isEmpty(fileName)) {
				return;
			}
			
			int index = fileName.lastIndexOf(".");
			if (index > 0 && index < fileName.length()) {
				String ext = fileName.substring(index).toLowerCase();
				// Only ".txt", ".log" and ".bytes" names are sent, in any letter case. Other
				// extensions are ignored, and the upload runs on an unnamed thread stamped with
				// the current time.
				if (".txt".equals(ext) || ".log".equals(ext) || ".bytes".equals(ext)) {
					SendUploadLogFileTask uploadTask = new SendUploadLogFileTask(logfile,String.valueOf(System.currentTimeMillis()));
					Thread thread = new Thread(uploadTask);
					thread.start();
				}
		    }
	 }
}
