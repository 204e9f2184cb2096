package com.miraro.chatbot.utils;

import android.app.Activity;
import android.text.TextUtils;

import com.miraro.chatbot.controller.ElvaServiceController;
import com.miraro.chatbot.core.mqtt.NetMQTT;
import com.miraro.chatbot.core.sfsapi.SendRequestNewTask;
import com.miraro.chatbot.model.UserInfo;
import com.miraro.chatbot.view.ChatServiceActivity;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class ABUploadFileUtil {
    /**
     * Used for both the connect and the read timeout of each upload connection, in milliseconds as
     * HttpURLConnection expects.
     */
    public final static int TIME_OUT = 100000000; // 超时时间
    public static final String CHARSET = "utf-8"; // 设置编码

    /**
     * Bytes written so far per file key; the upload loops keep it below 95% of the total until the
     * server confirms the file.
     */
    private static Map<String, Integer> fileUploadSize = new HashMap<String, Integer>();
    /**
     * Expected byte count per file key, taken from the original file in uploadFile and replaced by
     * the compressed file's length in afterVedioCompress.
     */
    private static Map<String, Integer> fileTotalSize = new HashMap<String, Integer>();
    /**
     * Video compression progress per file key, read by getFileProcess as a fraction in which 1
     * means finished; afterVedioCompress sets it to 1.
     */
    private static Map<String, Double> vedioFileBigSize = new HashMap<String, Double>();
    /**
     * Server URL per file key, present only after a confirmed upload; it makes getFileProcess
     * report 100 and lets uploadFile skip a repeat upload.
     */
    private static Map<String, String> upload_finish = new HashMap<String, String>();

    public static void uploadFile(Activity act, File file, String type, String timeStamp) {
        // The key must be built the same way in updateVedioCompressProcess and afterVedioCompress,
        // or compression progress and results would land under a different entry.
        String fileName = "file://" + file.getAbsolutePath();

        if (upload_finish.containsKey(fileName)) {// 以前上传过
            // Returns early only when the stored URL and the type are both non-empty; otherwise
            // the file is uploaded again.
            if (postMessageAfterUpload(upload_finish.get(fileName), type, timeStamp)) return;
        }

        int full_size = (int) file.length();
        fileTotalSize.put(fileName, full_size);
        // Resetting to 0 here makes getFileProcess start from 0 for a new attempt rather than keep
        // an earlier value.
        fileUploadSize.put(fileName, 0);

        // Without a network the counters stay at 0 and nothing is sent, so progress stays at 0.
        if (ABMqttUtil.isNetworkAvailable(act)) {
            if ("2".equals(type)) {
                ABMediaUtil.do_vedio_compress(act, file, timeStamp);
            } else {
                uploadImage(file, fileName, timeStamp);
            }
        }
    }

    /**
     * 上传视频
     *
     * @param file
     * @param fileName
     * @param timestamp
     */
    public static void uploadVedio(File file, String fileName, String timestamp) {
        String BOUNDARY = UUID.randomUUID().toString();  //边界标识   随机生成
        String PREFIX = "--", LINE_END = "\r\n";
        String CONTENT_TYPE = "multipart/form-data";   //内容类型

        String RequestURL = null;
        // The endpoint is chosen in this order: a stored init URL rewritten to the video path;
        // otherwise an accelerate domain that SendRequestNewTask accepts; otherwise the built-in
        // init URL rewritten the same way.
        String initReqUrl = ABSharePreferenceUtil.getSPString("set_init_req_url");
        if (CommonUtils.isEmpty(initReqUrl)) {
            //1. Add try to load video upload URL
            String accelerateDomain = ElvaServiceController.getInstance().getAccelerateDomain();
            if (!CommonUtils.isEmpty(accelerateDomain)) {
                boolean isEffective = SendRequestNewTask.isEffectiveDomain(accelerateDomain);
                if (isEffective) {
                    RequestURL = String.format("https://%s/elva/api/uploadapi/video", accelerateDomain);
                }
            }

            if (RequestURL == null) {
                if ("https://upload-service.example/elva/api/initget".indexOf("initget") > 0) {
                    RequestURL = "https://upload-service.example/elva/api/initget".replace("elva/api/initget", "elva/api/uploadapi/video");
                } else {
                    RequestURL = "https://upload-service.example/elva/api/init".replace("elva/api/init", "elva/api/uploadapi/video");
                }
            }
        } else {
            // "initget" must be tested before the plain "init" replacement; replacing
            // "elva/api/init" inside ".../elva/api/initget" would give
            // ".../elva/api/uploadapi/videoget".
            if (initReqUrl.indexOf("initget") > 0) {
                RequestURL = initReqUrl.replace("elva/api/initget", "elva/api/uploadapi/video");
            } else {
                RequestURL = initReqUrl.replace("elva/api/init", "elva/api/uploadapi/video");
            }
        }

        if (RequestURL == null) {
            RequestURL = "http://10.0.20.5:1112/elva/api/uploadapi/video";
        }

        String err = null;
        try {
            // Read before streaming so the 95% cap and the final full-size value match the length
            // stored for this key, which is the compressed file's length after afterVedioCompress.
            Integer fileSize = fileTotalSize.get(fileName);
            URL url = new URL(RequestURL);  //请求的URL
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();   //打开输入输出流  请求连接
            conn.setReadTimeout(TIME_OUT);
            conn.setConnectTimeout(TIME_OUT);
            conn.setDoInput(true);   //读取连接中的InputStream内容
            conn.setDoOutput(true);   //写数据到流中
            conn.setUseCaches(false);
            conn.setRequestMethod("POST");                //设置请求类型为post
            conn.setRequestProperty("Charset", CHARSET);      // 设置编码

            conn.setRequestProperty("connection", "keep-alive");  //keep-alive 保持连接
            // The random boundary separates every part of the body; each part below starts with
            // "--" plus the boundary, and the body ends with "--" boundary "--".
            conn.setRequestProperty("Content-Type", CONTENT_TYPE + ";boundary=" + BOUNDARY);  //内容类型

            if (null != file) {
                OutputStream outputSteam = conn.getOutputStream();  //从conn中获取OutputStream流

                DataOutputStream dos = new DataOutputStream(outputSteam);  //数据输出流
                StringBuffer sb1 = null;

                // 表单参数及签名
                String for_sign = "";
                for (int i = 0; i < 5; i++) {
                    boolean noParamFlag = false;
                    StringBuffer pb = new StringBuffer();
                    pb.append(PREFIX);
                    pb.append(BOUNDARY);
                    pb.append(LINE_END);
                    String keyStr = "";
                    String contentStr = "";
                    switch (i) {
                        case 0: // appId
                            keyStr = "appId";
                            contentStr = ElvaServiceController.getInstance().getManufacturerInfo().getAppId();
                            for_sign += keyStr + "_" + contentStr;
                            break;
                        case 1: // 随机数
                            keyStr = "random";
                            // Drops the decimal point and turns every zero into 7, so 0.1203
                            // becomes "71273".
                            contentStr = String.valueOf(Math.random()).replace(".", "").replace("0", "7");
                            for_sign += keyStr + "_" + contentStr;
                            break;
                        case 2: // 时间戳
                            keyStr = "timespan";
                            // A caller's timestamp is sent unchanged; only a null one is replaced
                            // by the current time in milliseconds.
                            if (timestamp == null) {
                                contentStr = Long.toString(System.currentTimeMillis());
                            } else {
                                contentStr = timestamp;
                            }
                            for_sign += keyStr + "_" + contentStr;
                            break;
                        case 3: // 用户或设备标识
                            keyStr = "userId";
                            UserInfo theUserInfo = ElvaServiceController.getInstance().getUserInfo();
                            // With no user info the device id is sent under the same "userId"
                            // field name.
                            if (theUserInfo != null) {
                                contentStr = theUserInfo.getUserId();
                            } else {
                                contentStr = ElvaServiceController.getInstance().getDeviceInfo().getDeviceId();
                            }
                            for_sign += keyStr + "_" + contentStr;
                            break;
                        case 4: // 签名
                            keyStr = "siga";
                            contentStr = CommonUtils.md5(for_sign);
                            break;
                        default:
                            noParamFlag = true;
                            break;
                    }
                    if (!noParamFlag) {
                        // Each field part is "--boundary", a Content-Disposition line, an empty
                        // line, then the value, every line ending in CRLF.
                        pb.append("Content-Disposition: form-data; name=\"" + keyStr + "\"" + LINE_END);
                        pb.append(LINE_END);
                        pb.append(contentStr + LINE_END);

                        dos.writeBytes(pb.toString());
                    }
                }

                sb1 = new StringBuffer();
                sb1.append(PREFIX);
                sb1.append(BOUNDARY);
                sb1.append(LINE_END);
                // File part header; the raw bytes follow right after the empty line written below.
                sb1.append("Content-Disposition: form-data; name=\"file\";")
                        .append("filename=\"")
                        .append(file.getName())
                        .append("\"")
                        .append(LINE_END);
                sb1.append("Content-Type: application/octet-stream; charset=")
                        .append(CHARSET)
                        .append(LINE_END)
                        .append(LINE_END);

                dos.write(sb1.toString().getBytes());

                InputStream is = new FileInputStream(file);
                byte[] bytes = new byte[1024];
                int len = 0;
                int total = 0;

                // Example: a 10000-byte file gives a cap of 9500, so streaming alone can report at
                // most 94% and only server confirmation sets the full size.
                int max_process = (int) (0.95f * fileSize);

                try {
                    while ((len = is.read(bytes)) != -1) {
                        dos.write(bytes, 0, len);
                        total += len;
                        // Bytes past the cap are still written; only the progress value stops
                        // rising.
                        if (total < max_process) {
                            fileUploadSize.put(fileName, total);
                        }
                    }
                } finally {
                    // Closes the file even if writing to the connection throws.
                    is.close();
                }

                // The CRLF ends the file data before the closing boundary, which has "--" on both
                // sides of the boundary marking the end of the body.
                dos.write(LINE_END.getBytes());
                byte[] end_data = (PREFIX + BOUNDARY + PREFIX + LINE_END).getBytes();
                dos.write(end_data);
                dos.flush();

                // Sends the body and waits for the status; for error statuses getInputStream below
                // throws IOException, which the outer catch handles.
                int res = conn.getResponseCode();   //响应码 200 表示上传成功

                StringBuffer responseBuffer = new StringBuffer();
                BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), "utf-8"));
                String inputLine;
                while ((inputLine = in.readLine()) != null) {
                    responseBuffer.append(inputLine);
                }
                in.close();

                String result = responseBuffer.toString();

                if (res == 200) {  //上传成功
                    try {
                        JSONObject resultObj = new JSONObject(result);
                        String uploadImgUrl = null;
                        // The server may return the link under "url" or under "data"; "url" wins
                        // when both exist.
                        if (resultObj.has("url")) {
                            uploadImgUrl = resultObj.getString("url");
                        } else if (resultObj.has("data")) {
                            uploadImgUrl = resultObj.getString("data");
                        }

                        // A missing, empty or literal "null" link counts as failure; the error is
                        // the "msg" value, or the whole response body when "msg" is the success
                        // text, so err is still non-empty.
                        if (TextUtils.isEmpty(uploadImgUrl) || "null".equals(uploadImgUrl)) {
                            if (resultObj.has("msg")) {
                                err = resultObj.getString("msg");
                                if ("上传成功".equals(err)) {
                                    err = result;
                                }
                            }
                        }

                        // When there is no link and no "msg", err stays empty: the progress is set
                        // to full, but no URL is stored or posted.
                        if (TextUtils.isEmpty(err)) {
                            fileUploadSize.put(fileName, fileSize);

                            if (uploadImgUrl != null && !TextUtils.isEmpty(uploadImgUrl)) {
                                upload_finish.put(fileName, uploadImgUrl);

                                Log.debug("上传完毕[1]：" + fileName);

                                // Posted with type "2" whatever type the caller used, so the chat
                                // screen treats it as a video.
                                postMessageAfterUpload(uploadImgUrl, "2", timestamp);
                            }
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 上传图片
     *
     * @param file
     * @param fileName
     */
    public static void uploadImage(File file, String fileName, String timestamp) {
        String BOUNDARY = UUID.randomUUID().toString();  //边界标识   随机生成
        String PREFIX = "--", LINE_END = "\r\n";
        String CONTENT_TYPE = "multipart/form-data";   //内容类型

        // Unlike videos, images go to the upload URL supplied by NetMQTT, with no fallback choice
        // here.
        String RequestURL = NetMQTT.getUploadUrl();

        try {
            Integer fileSize = fileTotalSize.get(fileName);

            URL url = new URL(RequestURL);  //请求的URL
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();   //打开输入输出流  请求连接
            conn.setReadTimeout(TIME_OUT);
            conn.setConnectTimeout(TIME_OUT);
            conn.setDoInput(true);   //读取连接中的InputStream内容
            conn.setDoOutput(true);   //写数据到流中
            conn.setUseCaches(false);
            conn.setRequestMethod("POST");                //设置请求类型为post
            conn.setRequestProperty("Charset", CHARSET);      // 设置编码

            conn.setRequestProperty("connection", "keep-alive");  //keep-alive 保持连接
            conn.setRequestProperty("Content-Type", CONTENT_TYPE + ";boundary=" + BOUNDARY);  //内容类型

            if (null != file) {
                OutputStream outputSteam = conn.getOutputStream();  //从conn中获取OutputStream流

                DataOutputStream dos = new DataOutputStream(outputSteam);  //数据输出流
                StringBuffer sb1 = null;

                // 表单参数
                for (int i = 0; i < 10; i++) {
                    boolean noParamFlag = false;
                    StringBuffer pb = new StringBuffer();
                    pb.append(PREFIX);
                    pb.append(BOUNDARY);
                    pb.append(LINE_END);
                    String keyStr = "";
                    String contentStr = "";
                    switch (i) {
                        case 0: // appId
                            keyStr = "appId";
                            contentStr = ElvaServiceController.getInstance().getManufacturerInfo().getAppId();
                            break;
                        case 1: // 应用类型，针对不同应用的need
                            keyStr = "appKey";
                            contentStr = ElvaServiceController.getInstance().getManufacturerInfo().getAppKey();
                            break;
                        case 2: // 域名
                            keyStr = "domain";
                            contentStr = ElvaServiceController.getInstance().getManufacturerInfo().getDomain();
                            break;
                        case 3: // 时间戳
                            keyStr = "timestamp";
                            if (timestamp == null) {
                                contentStr = Long.toString(System.currentTimeMillis());
                            } else {
                                contentStr = timestamp;
                            }
                            break;
                        case 4: // 设备id
                            keyStr = "deviceid";
                            contentStr = ElvaServiceController.getInstance().getDeviceInfo().getDeviceId();
                            break;
                        case 5:
                            keyStr = "sdkVersion";
                            contentStr = Constants.SDK_VERSION;
                            break;
                        case 6: // 服务器ID
                            if (ChatServiceActivity.getCurrentActivity() != null) {
                                contentStr = ElvaServiceController.getInstance().getUserInfo().getServerId();
                                keyStr = "serverId";
                            } else {
                                noParamFlag = true;
                            }
                            break;
                        case 7: // 用户ID
                            if (ChatServiceActivity.getCurrentActivity() != null) {
                                contentStr = ElvaServiceController.getInstance().getUserInfo().getUserId();
                                keyStr = "userid";
                            } else {
                                noParamFlag = true;
                            }
                            break;
                        case 8: // 文件类型
                            keyStr = "fileType";
                            // Every image upload declares "png" whatever the file's real format.
                            contentStr = "png";
                            break;
                        case 9: // 文件名
                            keyStr = "fileName";
                            contentStr = file.getName();
                            break;
                        default:
                            break;
                    }
                    if (!noParamFlag) {
                        pb.append("Content-Disposition: form-data; name=\"" + keyStr + "\"" + LINE_END);
                        pb.append(LINE_END);
                        pb.append(contentStr + LINE_END);

                        dos.writeBytes(pb.toString());
                    }
                }

                sb1 = new StringBuffer();
                sb1.append(PREFIX);
                sb1.append(BOUNDARY);
                sb1.append(LINE_END);
                sb1.append("Content-Disposition: form-data; name=\"file\";filename=\"" + file.getName() + "\"" + LINE_END);
                sb1.append("Content-Type: application/octet-stream; charset=" + CHARSET + LINE_END);
                sb1.append(LINE_END);

                dos.write(sb1.toString().getBytes());

                InputStream is = new FileInputStream(file);
                byte[] bytes = new byte[1024];
                int len = 0;
                int total = 0;

                // Same cap as for videos: streaming stops raising progress at 95% of the stored
                // total.
                int max_process = (int) (0.95f * fileSize);

                try {
                    while ((len = is.read(bytes)) != -1) {
                        dos.write(bytes, 0, len);
                        total += len;
                        if (total < max_process) {
                            fileUploadSize.put(fileName, total);
                        }

                    }
                } finally {
                    is.close();
                }

                dos.write(LINE_END.getBytes());
                byte[] end_data = (PREFIX + BOUNDARY + PREFIX + LINE_END).getBytes();
                dos.write(end_data);
                dos.flush();

                int res = conn.getResponseCode();   //响应码 200 表示上传成功

                StringBuffer responseBuffer = new StringBuffer();
                // The image response is decoded as GBK, whereas the video response uses UTF-8.
                BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), "GBK"));
                String inputLine;
                while ((inputLine = in.readLine()) != null) {
                    responseBuffer.append(inputLine);
                }
                in.close();

                String result = responseBuffer.toString();

                if (res == 200) {  //上传成功
                    try {
                        JSONObject resultObj = new JSONObject(result);
                        // getString throws JSONException when "url" is absent; that is caught
                        // below and nothing is stored or posted.
                        String uploadImgUrl = resultObj.getString("url");

                        // A "null" or empty link is only printed, leaving progress below 95% and
                        // the file unrecorded.
                        if (uploadImgUrl == null || "null".equals(uploadImgUrl) || TextUtils.isEmpty(uploadImgUrl)) {
                            System.out.println(resultObj.toString());
                        } else {

                            fileUploadSize.put(fileName, fileSize);

                            if (!TextUtils.isEmpty(uploadImgUrl)) {
                                upload_finish.put(fileName, uploadImgUrl);

                                Log.debug("上传完毕[2]：" + fileName);

                                // Posted with type "1", so the chat screen treats the result as an
                                // image.
                                postMessageAfterUpload(uploadImgUrl, "1", timestamp);
                            }
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true whenever the URL and type are non-empty, even if neither the chat activity nor
     * its fragment exists to receive it; uploadFile relies on that to skip re-uploading.
     */
    public static boolean postMessageAfterUpload(String upload_url, String type, String timeStamp) {
        if (!TextUtils.isEmpty(upload_url) && !TextUtils.isEmpty(type)) {
            // The activity and the fragment are each notified when present, so both may receive
            // the same result.
            if (ChatServiceActivity.getChatActivity() != null || ChatServiceActivity.getChatFragment() != null) {
                if (ChatServiceActivity.getChatActivity() != null) {
                    ChatServiceActivity.getChatActivity().getUploadResult(upload_url, type, timeStamp);
                }
                if (ChatServiceActivity.getChatFragment() != null) {
                    ChatServiceActivity.getChatFragment().getUploadResult(upload_url, type, timeStamp);
                }
            }

            return true;
        } else {
            return false;
        }
    }

    /**
     * 获取已上传文件的地址
     *
     * @return
     */
    public static String getUploadUrl(String fileName) {
        if (upload_finish.containsKey(fileName)) {
            return upload_finish.get(fileName);
        } else {
            return null;
        }
    }

    /**
     * 获取进度条
     *
     * @return
     */
    public static int getFileProcess(String fileName) {
        int progress = 0;
        if (upload_finish.containsKey(fileName)) {
            progress = 100;
        } else {

            Integer total = fileTotalSize.get(fileName);
            Integer upsize = fileUploadSize.get(fileName);

            if (total == null || total == 0 || upsize == null) {
                progress = 0;
            } else {
                // The value is read as a float so that 100 * curr / total divides without
                // truncating; 9990 of 10000 gives 99.9.
                float curr = fileUploadSize.get(fileName);
                Log.o().out1(fileName + " total1:" + total + ":size:" + fileTotalSize.size());
                Log.o().out1(fileName + " curr:" + curr + ":size:" + fileUploadSize.size());
                Log.o().out1(fileName + " currFile in int :" + (int) (100 * curr / total) + ", currFile in float :" + 100 * curr / total);
                float value = 100 * curr / total;
                progress = (int) value;

                // 视频：压缩占 60%，上传占 40%
                if (vedioFileBigSize.containsKey(fileName)) {
                    // Compression counts for 60 points and upload for 40: halfway through
                    // compression with nothing sent gives 0.5 * 60 + 0 = 30, and finished
                    // compression with half the bytes sent gives 60 + 20 = 80.
                    progress = (int) (vedioFileBigSize.get(fileName) * 60.0 + progress * 0.4);
                }
                // Rounds up a near-complete result that truncation left at 99; for example a value
                // of 99.95 becomes 99 and is then set to 100.
                if (progress == 99 && value >= 99.9f) {
                    progress = 100;
                }
            }
        }

        return progress;
    }

    /**
     * Only records the fraction under the same key that uploadFile and getFileProcess use; the
     * timestamp is not used.
     */
    public static void updateVedioCompressProcess(File vedioFile, double progress, String timestamp) {
        String fileName = "file://" + vedioFile.getAbsolutePath();
        vedioFileBigSize.put(fileName, progress);

        Log.debug(progress + fileName);
    }

    public static void afterVedioCompress(File vedioFile, File videoCompressSavePath, String timestamp) {
        String fileName = "file://" + vedioFile.getAbsolutePath();
        // Marks compression as complete, so getFileProcess counts the full 60 points from here on.
        vedioFileBigSize.put(fileName, 1d);

        if (videoCompressSavePath == null) {
            Log.debug("afterVedioCompress.1:" + fileName);
            // With no compressed file the original is uploaded and the total set in uploadFile
            // still applies.
            uploadVedio(vedioFile, fileName, timestamp);
        } else {
            Log.debug("afterVedioCompress.2:" + fileName);
            int full_size = (int) videoCompressSavePath.length();
            // The compressed file is usually smaller, so the total is replaced under the original
            // key for the progress share to match the bytes actually sent.
            fileTotalSize.put(fileName, full_size);
            uploadVedio(videoCompressSavePath, fileName, timestamp);
        }
    }
}
