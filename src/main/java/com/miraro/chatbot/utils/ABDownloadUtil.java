/*
 * Keeps FAQ, FAQ operation-mode and AIML files in per-language folders under the manufacturer's
 * download path, fetching missing ones from a CDN and pruning stale ones. Each public isDownload
 * method checks the local folder and then does one of three things: it creates the folder and
 * downloads, it downloads into the existing folder, or it fires the callback at once. The private
 * download helpers build a CDN URL from a type segment, the app id and the file name, then start a
 * thread that runs downloadFile. The download path, the user language and the stored languages are
 * read from singletons and preferences on every call, not cached.
 */
package com.miraro.chatbot.utils;

import com.miraro.chatbot.bot.AIBotManager;
import com.miraro.chatbot.controller.ElvaServiceController;
import com.miraro.chatbot.data.ElvaData;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.GZIPInputStream;

import org.fusesource.mqtt.client.Callback;

/**
 * 下载工具类
 */
public class ABDownloadUtil {

    /**
     * faq类型json文件判断是否本地下载
     *
     * @param cdnUrl
     * @param fileName
     */
    public static void isDownloadFaqFile(String cdnUrl, String fileName, Callback<Void> onComplete) {
        // An empty download path skips all work, and the callback is never invoked.
        String downloadFilePath = ElvaServiceController.getInstance().getManufacturerInfo().getDownloadFilePath();
        if (!CommonUtils.isEmpty(downloadFilePath)) {
            // The path is joined with no separator, so downloadFilePath must end with one:
            // "/data/" plus "json/faq/" plus "en" gives "/data/json/faq/en".
            File file = new File(downloadFilePath + "json/faq/" + ElvaData.getInstance().getUserLanguage());
            if (!file.exists()) {
                // If mkdirs returns false, nothing is downloaded and no callback is made.
                boolean isExists = file.mkdirs();
                if (isExists) {
                    downloadFaqFile(cdnUrl, fileName, onComplete);
                }
            } else {//目录存在则检验是否有该文件
                if (fileIsExists(file + "/" + fileName)) {
                    // An existing file triggers the callback straight away unless isFirstInit is
                    // set. In that case it fires only when the user's language differs from the
                    // one stored under sqliteFaqLanguage; matching languages leave the callback
                    // uncalled.
                    boolean isFirstInit = ABSharePreferenceUtil.getBoolean("isFirstInit");
                    if (!isFirstInit) {
                        onComplete.onSuccess(null);
                    } else {
                        String language = ElvaServiceController.getInstance().getUserInfo().getLanguage();
                        String language_sqlite = ABSharePreferenceUtil.getSPString("sqliteFaqLanguage");
                        if (!CommonUtils.isSame(language, language_sqlite)) {
                            onComplete.onSuccess(null);
                        }
                    }
                } else {
                    downloadFaqFile(cdnUrl, fileName, onComplete);
                }
            }
        }
    }

    /**
     * faqop类型json文件判断是否本地下载
     *
     * @param cdnUrl
     * @param fileName
     */
    public static void isDownloadFaqOPFile(String cdnUrl, String fileName, Callback<Void> onComplete) {
        String downloadFilePath = ElvaServiceController.getInstance().getManufacturerInfo().getDownloadFilePath();
        if (!CommonUtils.isEmpty(downloadFilePath)) {
            // Unlike the FAQ path, no isFirstInit flag is checked here. An existing file only
            // triggers the callback when the language differs from sqliteFaqOPLanguage.
            File file = new File(downloadFilePath + "json/faqop/" + ElvaData.getInstance().getUserLanguage());
            if (!file.exists()) {
                boolean isExists = file.mkdirs();
                if (isExists) {
                    downloadFaqOPFile(cdnUrl, fileName, onComplete);
                }
            } else {//目录存在则检验是否有该文件
                if (fileIsExists(file + "/" + fileName)) {
                    //当前语言与已入库的语言不一致时回调
                    String language = ElvaServiceController.getInstance().getUserInfo().getLanguage();
                    String language_sqlite = ABSharePreferenceUtil.getSPString("sqliteFaqOPLanguage");
                    if (!CommonUtils.isSame(language, language_sqlite)) {
                        onComplete.onSuccess(null);
                    }
                } else {
                    downloadFaqOPFile(cdnUrl, fileName, onComplete);
                }
            }
        }
    }

    /**
     * aiml文件判断是否本地下载
     *
     * @param cdnUrl
     * @param storyAimlFileName
     * @param faqAimlFileName
     */
    public static void isDownloadAimlFile(String cdnUrl, final String storyAimlFileName, String faqAimlFileName, final String saveFileName, Callback<Void> onComplete) {
        String downloadFilePath = ElvaServiceController.getInstance().getManufacturerInfo().getDownloadFilePath();
        if (!CommonUtils.isEmpty(downloadFilePath)) {
            // AIML files share one folder per language, and either source file is stored under
            // saveFileName.
            File file = new File(downloadFilePath + "aiml/" + ElvaData.getInstance().getUserLanguage());
            if (!file.exists()) {
                boolean isSuccess = file.mkdirs();
                if (isSuccess) {
                    // The story file name takes precedence over the FAQ one. When both are empty,
                    // no download or callback happens.
                    if (!CommonUtils.isEmpty(storyAimlFileName)) {
                        downloadAimlFile(cdnUrl, storyAimlFileName, saveFileName, onComplete);
                    } else if (!CommonUtils.isEmpty(faqAimlFileName)) {
                        downloadAimlFile(cdnUrl, faqAimlFileName, saveFileName, onComplete);
                    }
                }
            } else {
                if (!CommonUtils.isEmpty(storyAimlFileName)) {
                    //判断本地文件是否存在
                    if (fileIsExists(file + "/" + saveFileName)) {
                        onComplete.onSuccess(null);//文件存在
                    } else {
                        downloadAimlFile(cdnUrl, storyAimlFileName, saveFileName, onComplete);
                    }
                } else if (!CommonUtils.isEmpty(faqAimlFileName)) {
                    if (fileIsExists(file + "/" + saveFileName)) {
                        onComplete.onSuccess(null);//文件存在
                    } else {
                        downloadAimlFile(cdnUrl, faqAimlFileName, saveFileName, onComplete);
                    }
                }
            }
        } else {
            // Only the AIML check clears this flag when no download path is configured; the FAQ
            // checks leave it untouched.
            AIBotManager.isLocalGetData = false;
        }
    }

    /**
     * 开始faq线程下载文件
     */
    private static void downloadFaqFile(final String cdnUrl, final String fileName, Callback<Void> onComplete) {
        final String urlDownloadStr = cdnUrl + "/FAQ/" + ElvaServiceController.getInstance().getManufacturerInfo().getAppId() + "/" + fileName;
        String downloadFilePath = ElvaServiceController.getInstance().getManufacturerInfo().getDownloadFilePath();
        if (!CommonUtils.isEmpty(downloadFilePath)) {
            String file = downloadFilePath + "json/faq/" + ElvaData.getInstance().getUserLanguage();
            System.out.println("Elva ABDownloadUtil downloadFaqFile:" + file);
            final File directory = new File(file);
            // The download and the later onSuccess or onFailure run on this new thread, not on the
            // caller's.
            new Thread() {
                @Override
                public void run() {
                    downloadFile(urlDownloadStr, directory, fileName, onComplete);
                }
            }.start();
        }
    }

    /**
     * 开始faqop线程下载文件
     */
    private static void downloadFaqOPFile(final String cdnUrl, final String fileName, Callback<Void> onComplete) {
        // Same flow as the FAQ download, with the "/OPerMode/" segment and the json/faqop folder.
        final String urlDownloadStr = cdnUrl + "/OPerMode/" + ElvaServiceController.getInstance().getManufacturerInfo().getAppId() + "/" + fileName;
        String downloadFilePath = ElvaServiceController.getInstance().getManufacturerInfo().getDownloadFilePath();
        if (!CommonUtils.isEmpty(downloadFilePath)) {
            String file = downloadFilePath + "json/faqop/" + ElvaData.getInstance().getUserLanguage();
            System.out.println("Elva ABDownloadUtil downloadFaqOPFile:" + file);
            final File directory = new File(file);
            new Thread() {
                @Override
                public void run() {
                    downloadFile(urlDownloadStr, directory, fileName, onComplete);
                }
            }.start();
        }
    }

    /**
     * 开始aiml线程下载文件
     */
    private static void downloadAimlFile(final String cdnUrl, final String fileName, final String saveFileName, Callback<Void> onComplete) {
        // The URL uses the CDN name fileName, while downloadFile writes the body to saveFileName.
        final String urlDownloadStr = cdnUrl + "/AIML/" + ElvaServiceController.getInstance().getManufacturerInfo().getAppId() + "/" + fileName;
        String downloadFilePath = ElvaServiceController.getInstance().getManufacturerInfo().getDownloadFilePath();
        if (!CommonUtils.isEmpty(downloadFilePath)) {
            String file = downloadFilePath + "aiml/" + ElvaData.getInstance().getUserLanguage();
            System.out.println("Elva ABDownloadUtil downloadAimlFile:" + file);
            final File directory = new File(file);
            new Thread() {
                @Override
                public void run() {
                    downloadFile(urlDownloadStr, directory, saveFileName, onComplete);
                }
            }.start();
        }
    }

    /**
     * 下载文件
     */
    private synchronized static void downloadFile(String urlDownloadStr, File directory, String fileName, Callback<Void> onComplete) {
        // The method is static synchronized, so downloads from all three helper threads run one at
        // a time on the class lock.
        BufferedReader br = null;
        BufferedWriter bw = null;
        HttpURLConnection httpURLConnection = null;
        try {
            URL realUrl = new URL(urlDownloadStr);
            httpURLConnection = (HttpURLConnection) realUrl.openConnection();
            // Connect and read timeouts are both set, so a stalled body read ends with an error.
            httpURLConnection.setConnectTimeout(5000);//设置连接超时为5秒
            httpURLConnection.setReadTimeout(5000);
            httpURLConnection.setRequestMethod("GET");
            httpURLConnection.setRequestProperty("accept", "*/*");
            httpURLConnection.setRequestProperty("Accept-Charset", "UTF-8");
            httpURLConnection.setRequestProperty("contentType", "UTF-8");
            httpURLConnection.setRequestProperty("Accept-Encoding", "identity");
            // setRequestProperty replaces the earlier value, so the request is sent with
            // Accept-Encoding gzip only.
            httpURLConnection.setRequestProperty("Accept-Encoding", "gzip");
            httpURLConnection.connect();
            String encoding = httpURLConnection.getContentEncoding();
            // A non-200 status ends in the catch block and reports onFailure.
            if (httpURLConnection.getResponseCode() != 200) {
                System.out.println("Elva ABDownloadUtil downloadFile:" + httpURLConnection.getResponseCode() + " " + httpURLConnection.getResponseMessage());
                throw new IOException("HTTP " + httpURLConnection.getResponseCode());
            }
            // Only an exact lowercase "gzip" header selects the GZIP stream; any other or missing
            // encoding is read as plain text.
            if (!CommonUtils.isEmpty(encoding) && encoding.equals("gzip")) {
                br = new BufferedReader(new InputStreamReader(new GZIPInputStream(httpURLConnection.getInputStream())));
            } else {
                br = new BufferedReader(new InputStreamReader(httpURLConnection.getInputStream()));
            }
            // FileWriter creates the file or empties an existing one; a failed read partway
            // through removes the partial file. Reader and writer both use the platform
            // default charset.
            bw = new BufferedWriter(new FileWriter(new File(directory + "/" + fileName)));
            String line = null;
            // readLine drops line terminators and newLine writes the platform separator. The saved
            // file therefore uses that separator and always ends with one.
            while ((line = br.readLine()) != null) {
                bw.write(line);
                bw.newLine();
                bw.flush();
            }
            // The writer is closed before the callback so the file is complete when listeners read
            // it. Nulling it keeps the catch and finally blocks from closing it again.
            bw.close();
            bw = null;
            if (onComplete != null) {
                System.out.println("Elva ABDownloadUtil downloadFile:下载完成");
                // onSuccess runs before finally closes the reader and disconnects, so it still
                // runs while the connection is open.
                onComplete.onSuccess(null);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // bw is set only once the FileWriter was created, so a connect or status failure
            // before that leaves any earlier copy of the file in place.
            if (bw != null) {
                try {
                    bw.close();
                } catch (Exception closeEx) {
                    closeEx.printStackTrace();
                }
                bw = null;
                new File(directory + "/" + fileName).delete();
            }
            if (onComplete != null) {
                // Failures call onFailure with null, so listeners get no exception detail.
                onComplete.onFailure(null);
            }
        } finally {
            try {
                if (bw != null) {
                    bw.close();
                }
                if (br != null) {
                    br.close();
                }
                if (httpURLConnection != null) {
                    httpURLConnection.disconnect();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 根据路径判断文件是否存在
     *
     * @param strFile
     * @return
     */
    public static boolean fileIsExists(String strFile) {
        try {
            File f = new File(strFile);
            // Any exception thrown while checking, such as a SecurityException, yields false
            // rather than propagating.
            if (f.exists()) {
                return true;
            }
        } catch (Exception e) {
            return false;
        }
        return false;
    }

    /**
     * story or faq 文件名格式化
     *
     * @param fileName
     * @param isStory
     * @return
     */
    public static String getSWFileName(String fileName, boolean isStory) {
        String needFileName = "";
        if (!CommonUtils.isEmpty(fileName)) {
            // The split uses the first dot. "intro.aiml" becomes "intro_story.aiml" or
            // "intro_faq.aiml", and "a.b.c" becomes "a_story.b.c". A name with no dot makes
            // indexOf return -1, and substring then throws.
            String dotLeft = fileName.substring(0, fileName.indexOf("."));//截取.左边
            String dotRigth = fileName.substring(fileName.indexOf("."), fileName.length());//截取.以及.右边
            if (isStory) {
                needFileName = dotLeft + "_story" + dotRigth;
            } else {
                needFileName = dotLeft + "_faq" + dotRigth;
            }
        }
        return needFileName;
    }

    /**
     * 清理旧的faq文件
     *
     * @param faqFileName
     */
    public static void deleteOldFaqFile(String faqFileName) {
        String downloadFilePath = ElvaServiceController.getInstance().getManufacturerInfo().getDownloadFilePath();
        if (!CommonUtils.isEmpty(downloadFilePath)) {
            String file = downloadFilePath + "json/faq/" + ElvaData.getInstance().getUserLanguage();
            System.out.println("Elva ABDownloadUtil OldFaqFile:" + file);
            File directory = new File(file);
            // listFiles returns null when the folder is missing, so nothing is deleted.
            File[] files = directory.listFiles();
            if (files != null && files.length > 0) {
                for (int i = 0; i < files.length; i++) {
                    String existsFileName = files[i].getName();
                    // Every plain file except the one named is removed; subfolders are kept. A
                    // null faqFileName throws here once the folder holds any entry.
                    if (!faqFileName.equals(existsFileName)) {
                        if (files[i] != null && files[i].isFile()) {//判断是否为文件
                            if (files[i].delete()) {//删除文件
                                System.out.println("Elva ABDownloadUtil deleteOldFaqFile:" + files[i].getName());
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * 清理旧的faqop文件
     *
     * @param faqopFileName
     */
    public static void deleteOldFaqOPFile(String faqopFileName) {
        String downloadFilePath = ElvaServiceController.getInstance().getManufacturerInfo().getDownloadFilePath();
        if (!CommonUtils.isEmpty(downloadFilePath)) {
            String file = downloadFilePath + "json/faqop/" + ElvaData.getInstance().getUserLanguage();
            System.out.println("Elva ABDownloadUtil OldFaqOPFile:" + file);
            File directory = new File(file);
            File[] files = directory.listFiles();
            if (files != null && files.length > 0) {
                for (int i = 0; i < files.length; i++) {
                    String existsFileName = files[i].getName();
                    // The same pruning as for FAQ files, applied to the json/faqop folder.
                    if (!faqopFileName.equals(existsFileName)) {
                        if (files[i] != null && files[i].isFile()) {//判断是否为文件
                            if (files[i].delete()) {//删除文件
                                System.out.println("Elva ABDownloadUtil deleteOldFaqOPFile:" + files[i].getName());
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * 清理旧的faq  story文件
     *
     * @param storyAimlFileName
     * @param faqAimlFileName
     */
    public static void deleteOldAimlFile(String storyAimlFileName, String faqAimlFileName) {
        String downloadFilePath = ElvaServiceController.getInstance().getManufacturerInfo().getDownloadFilePath();
        if (!CommonUtils.isEmpty(downloadFilePath)) {
            File directory = new File(downloadFilePath + "aiml/" + ElvaData.getInstance().getUserLanguage());
            File[] files = directory.listFiles();
            if (files != null && files.length > 0) {
                for (int i = 0; i < files.length; i++) {
                    String existsFileName = files[i].getName();
                    System.out.println("Elva ABDownloadUtil deleteOldAimlFile:" + existsFileName);//现有文件
                    // Both names must be non-null for these equals calls. Only files whose names
                    // match neither current name go on to the deletion tests below.
                    if (!storyAimlFileName.equals(existsFileName) && !faqAimlFileName.equals(existsFileName)) {//和配置文件不相等
                        if (files[i] != null && files[i].isFile()) {//判断是否为文件
                            existsFileName = files[i].getName();
                            boolean isStoryHave = existsFileName.contains("_story");
                            boolean isFaqHave = existsFileName.contains("_faq");
                            // A leftover file is deleted only if its type is currently in use.
                            // With story name "x_story.aiml" set and the FAQ name empty,
                            // "old_story.aiml" is removed but "old_faq.aiml" is kept.
                            if (!CommonUtils.isEmpty(storyAimlFileName) && isStoryHave) {//判断是否是story开启
                                if (files[i].delete()) {//删除文件
                                    System.out.println("Elva ABDownloadUtil deleteOldAimlFile:删除story旧文件成功!");
                                }
                            } else if (!CommonUtils.isEmpty(faqAimlFileName) && isFaqHave) {//判断是否是faq开启
                                if (files[i].delete()) {//删除文件
                                    System.out.println("Elva ABDownloadUtil deleteOldAimlFile:删除faq旧文件成功!");
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
