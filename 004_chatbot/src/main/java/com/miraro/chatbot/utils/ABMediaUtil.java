/*
 * Routes a user-picked media file by extension: images go to ABImageUtil, and mp4/3gp videos pass
 * a size check before being uploaded on a background UploadTask thread or re-posted from an
 * already known upload URL. Either way the local file is also echoed into whichever chat activity
 * or fragment is currently present. Video acceptance depends on static state, so setVideoUpload
 * must run with a true state and a positive limit before any video is accepted. The rest covers
 * video compression, middle-frame thumbnails cached as md5-named jpg files under "aivedio/",
 * serialized-object file storage and background log file upload.
 */
package com.miraro.chatbot.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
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
import com.miraro.chatbot.videocompression.SiliCompressor;
import com.miraro.chatbot.view.ChatServiceActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Map;

public class ABMediaUtil {
    /**
     * Set only by setVideoUpload; both this flag and a positive limit are needed before
     * canVideoUpload returns true.
     */
    private static boolean videoUploadSate = false;

    /**
     * Limit in bytes: uploadVedio compares it with File.length() and shows it divided by 1024
     * twice in the toast, so 20971520 is reported as 20.
     */
    private static int videoUploadLimitSize = 0;

    /**
     * No validation is done here; a sizeLimit of 0 or below disables video upload even when state
     * is true.
     */
    public static void setVideoUpload(boolean state, int sizeLimit) {
        videoUploadSate = state;
        videoUploadLimitSize = sizeLimit;
    }

    public static boolean canVideoUpload()
    {
        return videoUploadSate && videoUploadLimitSize > 0;
    }

    public static int videoLimitSize()
    {
        return  videoUploadLimitSize;
    }

    /**
     * Resolves the picked Uri to a path and dispatches on the lowercased extension, so "Clip.MP4"
     * counts as a video. A null path, unmounted external storage on API 23 and up, or any
     * exception all end in the no-png toast.
     */
    static void tryUploadFile(Activity act, Intent data)
    {
         Uri imgUri = data.getData();
        try {
            String imageAbsolutePath = ABMobileUtil.getFileAbsolutePath(act,imgUri);
            Log.debug(imageAbsolutePath);
            if(imageAbsolutePath == null)
            {
                ABMobileUtil.showToastNoPngUpload(act);
                return;
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                String state = Environment.getExternalStorageState();
                if (!state.equals(Environment.MEDIA_MOUNTED))
                {
                    ABMobileUtil.showToastNoPngUpload(act);
                    return;
                }
            }
            File imgfile = new File(imageAbsolutePath);
            String fileName = imgfile.getName();

            if(fileName != null)
            {
                int index = fileName.lastIndexOf(".");
                // lastIndexOf returns -1 for a name with no dot and 0 for a name like ".gif", so
                // both fail index > 0 and get the format toast.
                if(index > 0 && index < fileName.length())
                {
                    String ext = fileName.substring(index).toLowerCase();
                    if(".mp4".equals(ext) || ".3gp".equals(ext))
                    {
                        if(canVideoUpload())
                            uploadVedio(act, imgfile);
                        else {
                            ABMobileUtil.showToast(act, "media_upload_err_format");
                        }
                    }
                    else if(".png".equals(ext) || ".jpg".equals(ext) || ".jpeg".equals(ext) ||
                            ".bmp".equals(ext) || ".gif".equals(ext))
                    {
                        // Integer division by 1000 sets the flag only above roughly 4 MB: 4000999
                        // bytes gives 4000 (false) and 4001000 gives 4001 (true).
                        if(imgfile.length() / 1000 > 4000)
                        {
                            ABImageUtil.uploadPicture(act, true, imageAbsolutePath);
                        }
                        else {
                            ABImageUtil.uploadPicture(act, false, imageAbsolutePath);
                        }
                    }
                    else {
                        ABMobileUtil.showToast(act, "media_upload_err_format");
                    }
                }
                else {
                    ABMobileUtil.showToast(act, "media_upload_err_format");
                }
            }
            else {
                ABMobileUtil.showToastNoPngUpload(act);
            }

        } catch (Exception e) {
            ABMobileUtil.showToastNoPngUpload(act);
            e.printStackTrace();
        }
    }

    private static void uploadVedio(Activity act, File vedioFile) {
        long full_size = vedioFile.length();
        int maxSize = videoLimitSize();

        if(full_size > maxSize)
        {
            ABMobileUtil.showToast(act, "media_upload_err_size", maxSize/1024/1024);
        }
        else {
            if (act != null) {
                String localFilePath = "file://" + vedioFile.getAbsolutePath();
                String upload_finish = ABUploadFileUtil.getUploadUrl(localFilePath);
                // The same timestamp goes to the upload and to the list entry, so both calls carry
                // matching values.
                String timeStamp = String.valueOf(System.currentTimeMillis());
                if (TextUtils.isEmpty(upload_finish)) {
                    startUploadTask(act, vedioFile, "2", timeStamp, "Upload-Vedio");
                } else
                {
                    ABUploadFileUtil.postMessageAfterUpload(upload_finish, "2", timeStamp);
                    addRefreshShowMyConversationInList(act, vedioFile, "2", timeStamp);
                }
            }
        }
    }

    /**
     * The list entry is added right after the thread starts, without waiting, so the file shows in
     * the conversation before the upload ends.
     */
    public static void  startUploadTask(Activity act, File file, String imFlag, String timeStamp, String threadName)
    {
        UploadTask uploadTask = new UploadTask(act, file, imFlag, timeStamp);
        Thread thread = new Thread(uploadTask, threadName);
        thread.start();
        addRefreshShowMyConversationInList(act, file, imFlag, timeStamp);
    }

    public static void addRefreshShowMyConversationInList(Activity activity, File file, String imFlag, String timeStamp) {
        UserInfo userInfo = ElvaServiceController.getInstance().getUserInfo();
        Map<String, String> contentMap = new HashMap<String, String>();
        contentMap.put("msg","file://" +file.getAbsolutePath());
        contentMap.put("imgFlag" ,imFlag);
        contentMap.put("timeStamp" ,timeStamp);
        ABMobileUtil.hideIMM(activity);
        ChatMainActivity ma = ChatServiceActivity.getChatActivity();
        ChatMainFragment fm = ChatServiceActivity.getChatFragment();

        if(ma != null)
        {
            disponseChatMainRefreshShowMyConversationInList(ma, contentMap, userInfo, activity);
        }

        if(fm != null)
        {
            disponseOPChatMainRefreshShowMyConversationInList(fm, contentMap, userInfo, activity);
        }
    }

    /**
     * When the conversation view is active, the entry goes through ElvaChatServiceSDKUtil.
     * Otherwise it is appended directly with the current user's name and picture, which is the
     * only place userInfo is read.
     */
    private static void disponseChatMainRefreshShowMyConversationInList(
            ChatMainActivity ma, Map<String, String> contentMap, UserInfo userInfo,
            Activity activity) {
        boolean showConversation = ma.getisShowConversation();
        if(showConversation)
        {
            ElvaChatServiceSDKUtil.disponseShowMySelfConversationInList(contentMap, activity);
        }
        else
        {
            ma.showMsgInList(userInfo.getUserName(), userInfo.getUserPic(), contentMap, 0);
        }
    }

    /**
     * Same choice as the activity variant, applied to the fragment.
     */
    private static void disponseOPChatMainRefreshShowMyConversationInList(
            ChatMainFragment fm, Map<String, String> contentMap, UserInfo userInfo,
            Activity activity) {
        boolean showConversation = fm.getisShowConversation();
        if(showConversation)
        {
            ElvaChatServiceSDKUtil.disponseShowMySelfConversationInList(contentMap, activity);
        }
        else
        {
            fm.showMsgInList(userInfo.getUserName(), userInfo.getUserPic(), contentMap, 0);
        }
    }

    /**
     * The output directory is the download path with "video" appended and no separator added, so
     * "/data/x/" yields "/data/x/video". Each branch ends in afterVedioCompress, with a null
     * output file when the path is empty or the directory can't be created.
     */
    public static void vedioCompress(Activity act, File vedioFile, String timestamp) {

        String p = ElvaServiceController.getInstance().getManufacturerInfo().getDownloadFilePath();
        if (!CommonUtils.isEmpty(p)) {
            String compressVideoFilePath = p + "video";
            String path = vedioFile.getPath();
            String realPath = new File(compressVideoFilePath).getPath();
            File outFile = new File(compressVideoFilePath);
            // create the output directory before compressing into it
            if(!outFile.exists()) {
                boolean isC = outFile.mkdirs();
                if(isC){
                    startVideoCompress(act, vedioFile, timestamp, path, realPath);
                } else {
                    ABUploadFileUtil.afterVedioCompress(vedioFile,null,timestamp);
                }
            }else {
                startVideoCompress(act, vedioFile, timestamp, path, realPath);
            }

        }else{
            ABUploadFileUtil.afterVedioCompress(vedioFile,null,timestamp);
        }
    }

    /**
     * Compression runs synchronously on the caller's thread. An empty result or any exception
     * reports a null output so the original file can still be handled.
     */
    private static void startVideoCompress(Activity act, File vedioFile, String timestamp, String path, String realPath) {
        try {
            String finalPath = SiliCompressor.with(act).compressVideo(path, realPath );
            if (!CommonUtils.isEmpty(finalPath)) {
                ABUploadFileUtil.afterVedioCompress(vedioFile,new File(finalPath),timestamp);
            }else{
                ABUploadFileUtil.afterVedioCompress(vedioFile,null,timestamp);
            }
        }catch (Exception e){
            e.printStackTrace();
            ABUploadFileUtil.afterVedioCompress(vedioFile,null,timestamp);
        }
    }

    /**get the frame in the middle of the video
     * @param videoPath
     * @return
     */
    public static Bitmap createVideoThumbnail(String videoPath) {
        Bitmap bitmap = null;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(videoPath, new HashMap<String, String>());
            String stringDu = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            long du  = Long.parseLong(stringDu)*1000/2;
            bitmap = retriever.getFrameAtTime(du, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
            if(bitmap != null)
            {
                bitmap = Bitmap.createBitmap(bitmap);
            }
        } catch (Exception ex) {
            // Assume this is a corrupt video file
        } finally {
            try {
                retriever.release();
            } catch (Exception ex) {
                // Ignore failures while cleaning up.
            }
        }
        return bitmap;
    }

    /**return the video cache
     * @param imgUrl
     * @param imFlag
     * @return image local path
     */
    public static  String getCahcePath(Context ctx, String imgUrl, String imFlag) {
        if("1".equals(imFlag) && imgUrl != null && imgUrl.startsWith("file://"))
            return imgUrl; //record vedio has not thumb
        else if("1".equals(imFlag) || "2".equals(imFlag)) {
            String fileName;
            if(imgUrl.startsWith("/")) {
                fileName = CommonUtils.md5("file://" + imgUrl);
            } else {
                fileName = CommonUtils.md5(imgUrl);
            }

            // The lookup always uses the app files directory. saveBitmapToCache writes under its
            // dir argument, so the two meet only when callers pass that same directory.
            File cachedVideo = new File(ctx.getFilesDir().getAbsolutePath(), "aivedio/" + fileName + ".jpg");
            if (cachedVideo.exists()) {
                return "file://" + cachedVideo.getAbsolutePath();
            }
        }
        return imgUrl;
    }

    /**save the video thumb image to cache
     * @param bitmap
     * @param imgUrl
     * @param dir
     */
    public static void saveBitmapToCache(Bitmap bitmap, String imgUrl, String dir) {
        if(imgUrl != null && dir != null && bitmap != null) {
            try {
                String fileName;
                if (imgUrl.startsWith("/")) {
                    fileName = CommonUtils.md5("file://" + imgUrl);
                } else {
                    fileName = CommonUtils.md5(imgUrl);
                }
                File cacheVideoThumb = new File(dir, "aivedio/" + fileName + ".jpg");
                if (!cacheVideoThumb.exists()) {
                    cacheVideoThumb.getParentFile().mkdirs();
                    cacheVideoThumb.createNewFile();
                }
                FileOutputStream fos = new FileOutputStream(cacheVideoThumb);
                try {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 85, fos);
                    fos.flush();
                } finally {
                    fos.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    //文件名称和路径
    public static synchronized void writeFile(String path, String fileName, Object obj)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String state = Environment.getExternalStorageState();
            if (!state.equals(Environment.MEDIA_MOUNTED))
            {
                return;
            }
        }
        File pathDir = new File(path);
        if(!pathDir.exists())
            pathDir.mkdirs();
        File file = new File(pathDir, fileName);
        FileOutputStream fos = null;
        ObjectOutputStream oos = null;
        try {
            //1、打开文件输出流
            file.delete();
            file.createNewFile();
            fos = new FileOutputStream(file);

            //2、构建对象输出流
            oos = new ObjectOutputStream(fos);
            //3、通过对象输出流写对象
            oos.writeObject(obj);
            // The object stream is closed before the file stream so its buffered bytes reach the
            // file; the finally block only matters when an exception skipped these lines.
            oos.close();
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally{
            if(fos != null)
            {
                try {
                    fos.close();
                    fos = null;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if(oos != null)
            {
                try {
                    oos.close();
                    oos = null;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

    }

    //读取指定目录下指定文件中保存的对象
    public static synchronized Object readFile(String path, String fileName)
    {
        ObjectInputStream ois = null;
        FileInputStream fis = null;
        Object obj = null;
        try {
            File file = new File(path, fileName);
            if (file.exists()) {
                fis = new FileInputStream(file);
                ois = new ObjectInputStream(fis);
                obj = ois.readObject();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if(ois != null)
            {
                try {
                    ois.close();
                    ois = null;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if(fis != null)
            {
                try {
                    fis.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return obj;
    }

    /**
     * Needs a non-empty path and ElvaServiceController.isOpenUploadLogFile; the "is null" message
     * is printed for either failure. Only an existing regular file ending in .txt, .log or .bytes,
     * in any case, is sent, so "app.LOG" passes and "log" does not. The task runs on an unnamed
     * background thread stamped with the current millis, and this method returns without waiting.
     */
    public static void startUploadLogFile(String uploadLogFilePath) {
        if (CommonUtils.isEmpty(uploadLogFilePath) || !ElvaServiceController.isOpenUploadLogFile){
            System.out.println("Elva uploadLogFilePath is null");
            return;
        }
        System.out.println("Elva uploadlog Data:" + uploadLogFilePath);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String state = Environment.getExternalStorageState();
            if (!state.equals(Environment.MEDIA_MOUNTED))
            {
                return;
            }
        }
        File file = new File(uploadLogFilePath);
        if (file.exists() && !file.isDirectory()) {
            String fileName = file.getName();
            if (CommonUtils.isEmpty(fileName)){
                return;
            }
            int index = fileName.lastIndexOf(".");
            if (index > 0 && index < fileName.length()) {
                String ext = fileName.substring(index).toLowerCase();
                if (".txt".equals(ext) || ".log".equals(ext)|| ".bytes".equals(ext)) {
                    SendUploadLogFileTask uploadTask = new SendUploadLogFileTask(file,String.valueOf(System.currentTimeMillis()));
                    Thread thread = new Thread(uploadTask);
                    thread.start();
                }
            }
        }
    }
}
