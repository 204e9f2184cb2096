/*
 * Shows a web forum page inside a WebView, using parameters taken from the starting intent's
 * extras. onCreate copies the extras and inflates the layout, then initView builds the page URL
 * with getSetReqData. displayWebViewDirect then loads that URL and attaches the clients. The back
 * button, close button and system back key walk back through web history before finishing the
 * activity. File picks requested by the page are stored as a pending ValueCallback, which
 * onActivityResult later answers. The notch layout is worked out once in notchAdapter and applied
 * again on each configuration change, while ElvaData.isInSDKPageView is set true on create and
 * resume and false on destroy.
 */
package com.miraro.chatbot;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.miraro.chatbot.controller.ElvaServiceController;
import com.miraro.chatbot.core.mqtt.NetMQTT;
import com.miraro.chatbot.data.ElvaData;
import com.miraro.chatbot.utils.ABMobileUtil;
import com.miraro.chatbot.utils.ABNotchPhoneUtils;
import com.miraro.chatbot.utils.CommonUtils;
import com.miraro.chatbot.utils.MyWebDownLoader;
import com.miraro.chatbot.utils.ResUtils;
import com.miraro.chatbot.utils.Constants;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class QAWebActivity extends BaseActivity {
    private LinearLayout ll_qaweb_layout;
    private WebView mWebView;

    private TextView tv_ab_qa_title;
    private LinearLayout ll_ab_qa_back, ll_ab_qa_close;
    private ProgressBar ab__webview_progress;

    /**
     * Callback from the openFileChooser overloads. On pre-Lollipop devices it is answered with a
     * single Uri and then cleared.
     */
    private ValueCallback mUploadMessage;
    /**
     * Callback from onShowFileChooser. On Lollipop and later it is answered with a Uri array, or
     * null, and then cleared.
     */
    private ValueCallback<Uri[]> mFilePathCallback;

    /**
     * Copy of the intent extras, read by getSetReqData. It stays null when the activity starts
     * without extras.
     */
    private Bundle bundle;
    /**
     * Base forum URL ending in "?". It is assigned as a side effect of getSetReqData, not returned
     * by it.
     */
    private String showFlagUrl;
    /**
     * Brand results saved by notchAdapter so that onConfigurationChanged can reapply them without
     * detecting the brand again.
     */
    private boolean isNotch = false;
    private int type;
    private Timer timer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before the extras check, so the flag is true even when onCreate returns early.
        ElvaData.isInSDKPageView = true;
        Bundle extras = getIntent().getExtras();
        if (null == extras) {
            // Leaves the activity with no content view and mWebView null; onDestroy checks for
            // that.
            return;
        }
        bundle = new Bundle(extras);
        setContentView(ResUtils.getId(this, "layout", "ab_qa_webview"));
        ABNotchPhoneUtils.setStatusBarScreen(this);
        initView();
        // Must run after initView, because it passes ll_qaweb_layout, which initView looks up.
        notchAdapter();
    }

    private void initView() {
        // getSetReqData must run first: it fills showFlagUrl, which the next line reads.
        Map<String, String> map = getSetReqData();
        String url = CommonUtils.addString(showFlagUrl, map);

        ll_qaweb_layout = (LinearLayout) findViewById(ResUtils.getId(this, "id", "ll_qaweb_layout"));
        mWebView = (WebView) findViewById(ResUtils.getId(this, "id", "ab__webview_main"));
        mWebView.setWebChromeClient(new MyWebChromeClient());

        tv_ab_qa_title = (TextView) findViewById(ResUtils.getId(this, "id", "tv_ab_qa_title"));
        ll_ab_qa_back = (LinearLayout) findViewById(ResUtils.getId(this, "id", "ll_ab_qa_back"));
        ll_ab_qa_close = (LinearLayout) findViewById(ResUtils.getId(this, "id", "ll_ab_qa_close"));
        ab__webview_progress = (ProgressBar) findViewById(ResUtils.getId(this, "id", "ab__webview_progress"));

        QACommunityClickListener mListener = new QACommunityClickListener();
        ll_ab_qa_back.setOnClickListener(mListener);
        ll_ab_qa_close.setOnClickListener(mListener);

        displayWebViewDirect(url);
    }

    private Map<String, String> getSetReqData() {
        Map<String, String> map = new HashMap<String, String>();
        String appid = ElvaServiceController.getInstance().getManufacturerInfo().getAppId();
        String uid = bundle.getString("uid");
        String nickname = bundle.getString("nickname");
        String showtype = bundle.getString("showtype");
        String keywords = bundle.getString("keywords");

        if (!CommonUtils.isEmpty(showtype) && showtype.equals("1")) {
            //开启直接显示最佳版块
            showFlagUrl = NetMQTT.getForumBestUrl();
            if (CommonUtils.isEmpty(showFlagUrl)) {
                showFlagUrl = "https://forum.example/forum/home/index/bestlist/?";
            } else {
                showFlagUrl += "/?";
            }
        } else {
            showFlagUrl = NetMQTT.getForumUrl();
            if (CommonUtils.isEmpty(showFlagUrl)) {
                showFlagUrl = "https://forum.example/forum/?";
            } else {
                showFlagUrl += "/?";
            }
        }

        // nickname and keywords are URL-encoded and added only when non-empty. appid, uid and the
        // language are put in unencoded, even when null.
        if (!CommonUtils.isEmpty(nickname)) {
            map.put("nickname", URLEncoder.encode(nickname));
        }

        if (!CommonUtils.isEmpty(keywords)) {
            map.put("keywords", URLEncoder.encode(keywords));
        }

        map.put("appid", appid);
        map.put("uid", uid);
        map.put("l", ElvaData.getInstance().getUserLanguage());
        return map;
    }

    public void displayWebViewDirect(final String url) {
        // Posted to the UI thread, so callers on other threads can use it. The URL load is started
        // before the WebViewClient is attached.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                initWebview(url);
                initSetWebViewClient();
            }
        });
    }

    /**
     * Resource ids are resolved by name at run time, so each click compares the id against a fresh
     * ResUtils lookup.
     */
    private class QACommunityClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == ResUtils.getId(QAWebActivity.this, "id", "ll_ab_qa_back")) {
                // Back steps through web history first; close finishes the activity whatever the
                // history holds.
                if (null != mWebView && mWebView.canGoBack()) {
                    mWebView.goBack();
                } else {
                    hideIMM();
                    closeSelf();
                }
            } else if (id == ResUtils.getId(QAWebActivity.this, "id", "ll_ab_qa_close")) {
                hideIMM();
                closeSelf();
            }
        }
    }

    @Override
    public void onBackPressed() {
        exitActivity();
    }

    /**
     * Same rule as the back button: go back in web history while possible, otherwise hide the
     * keyboard and finish.
     */
    private void exitActivity() {
        if (null != mWebView && mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            hideIMM();
            closeSelf();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        try {
            // Only a touch-down is checked; it hides the keyboard when the touch lands outside the
            // focused text field. Any exception is swallowed and the touch is reported as
            // unhandled by returning false.
            if (ev.getAction() == MotionEvent.ACTION_DOWN) {
                View v = getCurrentFocus();
                if (isShouldHideInput(v, ev)) {
                    hideIMM();
                }
            }
            return super.dispatchTouchEvent(ev);
        } catch (Exception err) {
            err.printStackTrace();
        }
        return false;
    }

    /**
     * Returns true only when the focused view is an EditText and the raw touch point lies outside
     * its rectangle. Edges count as outside because the comparisons are strict. Example: a field
     * at left 0, top 100, 300 by 50 keeps the keyboard for y=120 but hides it for y=200.
     */
    private boolean isShouldHideInput(View v, MotionEvent event) {
        if (v != null && (v instanceof EditText)) {
            int[] l = { 0, 0 };
            v.getLocationInWindow(l);
            int left = l[0], top = l[1], bottom = top + v.getHeight(),
                    right = left + v.getWidth();
            float x = event.getRawX();
            float y = event.getRawY();
            if (x > left && x < right && y > top && y < bottom) { return false; }
            return true;
        }
        return false;
    }

    /**
     * Hides the keyboard only when the input method is active and some view holds focus.
     */
    public void hideIMM() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            boolean isOpen = imm.isActive();
            if (isOpen) {
                View v = getCurrentFocus();
                if (v != null) {
                    imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }
            }
        }
    }

    private class MyWebChromeClient extends WebChromeClient {
        public void onProgressChanged(WebView webview, int progress) {
            // 8 and 0 are the values of View.GONE and View.VISIBLE. The bar is hidden once loading
            // reaches 60 or more: progress 45 shows it, 60 hides it. Visibility is changed only
            // when it differs, avoiding redundant calls.
            int visibility = ab__webview_progress.getVisibility();
            if (60 <= progress) {
                if (8 != visibility) {
                    ab__webview_progress.setVisibility(View.GONE);
                }
            } else {
                if (0 != visibility) {
                    ab__webview_progress.setVisibility(View.VISIBLE);
                }
            }
        }

        /**
         * Each openFileChooser overload first checks permission through ABMobileUtil. Only on
         * success does it store the callback and launch a chooser under FILE_CHOSE_RESULT_CODE. On
         * failure nothing is stored and the page's callback is not answered. This overload limits
         * the pick to images.
         */
        public void openFileChooser(ValueCallback<Uri> uploadMsg) {
            ABMobileUtil.hideIMM(QAWebActivity.this);
            final boolean isSuccess = ABMobileUtil.onActivityResultCheckSelfPermission(QAWebActivity.this, null, 3, 0, 0);
            if(isSuccess) {
                mUploadMessage = uploadMsg;
                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType("image/*");
                QAWebActivity.this.startActivityForResult(Intent.createChooser(i, "File Chooser"), Constants.FILE_CHOSE_RESULT_CODE);
            }
        }

        /**
         * Unlike the other two overloads, this one lets the chooser offer any file type.
         */
        public void openFileChooser(ValueCallback uploadMsg, String acceptType) {
            ABMobileUtil.hideIMM(QAWebActivity.this);
            final boolean isSuccess = ABMobileUtil.onActivityResultCheckSelfPermission(QAWebActivity.this, null, 3, 0, 0);
            if(isSuccess) {
                mUploadMessage = uploadMsg;
                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType("*/*");
                QAWebActivity.this.startActivityForResult(Intent.createChooser(i, "File Browser"), Constants.FILE_CHOSE_RESULT_CODE);
            }
        }

        /**
         * Same flow as the single-argument overload; acceptType and capture are not used and the
         * pick is limited to images.
         */
        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
            ABMobileUtil.hideIMM(QAWebActivity.this);
            final boolean isSuccess = ABMobileUtil.onActivityResultCheckSelfPermission(QAWebActivity.this, null, 3, 0, 0);
            if(isSuccess) {
                mUploadMessage = uploadMsg;
                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType("image/*");
                QAWebActivity.this.startActivityForResult(Intent.createChooser(i, "File Chooser"), Constants.FILE_CHOSE_RESULT_CODE);
            }
        }

        /**
         * Any callback still pending is answered with null first, so the page is not left waiting
         * on an earlier pick. The method returns true only when a picker was launched; otherwise
         * mFilePathCallback is cleared and false is returned.
         */
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
                                         FileChooserParams fileChooserParams) {
            // The permission check comes first. createIntent builds the picker intent from the
            // page's file-input parameters.
            ABMobileUtil.hideIMM(QAWebActivity.this);
            final boolean isSuccess = ABMobileUtil.onActivityResultCheckSelfPermission(QAWebActivity.this, null, 3, 0, 0);
            if(isSuccess) {
                if (mFilePathCallback != null) {
                    mFilePathCallback.onReceiveValue(null);
                    mFilePathCallback = null;
                }
                mFilePathCallback = filePathCallback;
                Intent intent = fileChooserParams.createIntent();
                try {
                    QAWebActivity.this.startActivityForResult(intent, Constants.FILE_CHOSE_RESULT_CODE);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                    mFilePathCallback = null;
                    return false;
                }
                return true;
            }else{
                mFilePathCallback = null;
            }
            return false;
        }
    }

    /**
     * Only FILE_CHOSE_RESULT_CODE is handled, and only for OK or CANCELED. Any other result leaves the
     * pending callback unanswered.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Results for any other request code fall through untouched.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case Constants.FILE_CHOSE_RESULT_CODE:
                    activityResultOK(data, resultCode);
                    break;
            }
        } else if (resultCode == Activity.RESULT_CANCELED) {
            switch (requestCode) {
                case Constants.FILE_CHOSE_RESULT_CODE:
                    activityResultCancel(data, resultCode);
                    break;
            }
        }
    }

    /**
     * The SDK level decides which callback is read: mFilePathCallback from onShowFileChooser, or mUploadMessage from
     * openFileChooser.
     */
    private void activityResultOK(Intent data, int resultCode) {
        // The SDK level must match the one that chose which callback to store. parseResult turns
        // the result intent into a Uri array, which may be null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (mFilePathCallback == null) {
                return;
            }
            mFilePathCallback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data));
            mFilePathCallback = null;
        } else {
            if (null == mUploadMessage) {
                return;
            }
            // Pre-Lollipop reads the single picked Uri straight from the result intent.
            Uri result = data.getData();
            mUploadMessage.onReceiveValue(result);
            mUploadMessage = null;
        }
    }

    private void activityResultCancel(Intent data, int resultCode) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (mFilePathCallback == null) {
                return;
            }
            mFilePathCallback.onReceiveValue(null);
            mFilePathCallback = null;
        } else {
            if (null == mUploadMessage) {
                return;
            }
            // This is only called with RESULT_CANCELED, so the expression yields null and the page
            // receives null.
            Uri result = data == null || resultCode != RESULT_OK ? null : data.getData();
            mUploadMessage.onReceiveValue(result);
            mUploadMessage = null;
        }
    }

    /**
     * Brand names are matched exactly, case included. The type values are 1 for vivo, 2 for HUAWEI
     * or HONOR, 3 for OPPO and 4 for Xiaomi; other brands get 0. Other brands below Android P keep
     * isNotch false. The locals shadow the fields until they are copied over below.
     */
    private void notchAdapter() {
        int type = 0;
        boolean isNotch = false;
        // 获取设备品牌
        String deviceBrand = ABNotchPhoneUtils.getDeviceBrand();
        if ("vivo".equals(deviceBrand)) {
            type = 1;
            isNotch = ABNotchPhoneUtils.HasNotchVivo(this);
        } else if ("HUAWEI".equals(deviceBrand)||"HONOR".equals(deviceBrand)) {
            type = 2;
            isNotch = ABNotchPhoneUtils.hasNotchAtHuawei(this);
        } else if ("OPPO".equals(deviceBrand)) {
            type = 3;
            isNotch = ABNotchPhoneUtils.HasNotchOPPO(this);
        } else if ("Xiaomi".equals(deviceBrand)) {
            type = 4;
            isNotch = ABNotchPhoneUtils.HasNotchXiaoMi(this);
        } else {
            // 兜底解决9.0及其他厂商
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                type = 0;
                isNotch = ABNotchPhoneUtils.hasNotchOther(this);
            }
        }

        this.isNotch = isNotch;
        this.type = type;

        // Applies the notch adjustment to the root layout found in initView.
        ABNotchPhoneUtils.onConfigurationChanged(this, isNotch, type,ll_qaweb_layout);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Reuses the brand results stored by notchAdapter.
        ABNotchPhoneUtils.onConfigurationChanged(this, isNotch, type,ll_qaweb_layout);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        List<String> denialPermissionList = new ArrayList<>();
        for (int i = 0; i < permissions.length; i++) {
            final String perm = permissions[i];
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                denialPermissionList.add(perm);
            }
        }

        if (!denialPermissionList.isEmpty()) {
            if (ABMobileUtil.somePermissionPermanentlyDenied(this, denialPermissionList)) {
                ABMobileUtil.showMessageOKCancel(this,
                        getString(ResUtils.getId(getApplicationContext(), "string", "permission_denied_message")),
                        getString(ResUtils.getId(getApplicationContext(), "string", "setting")),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ABMobileUtil.startAppSettings(QAWebActivity.this);
                            }
                        });
            }
        }
    }

    private void initWebview(String url) {
        // Caching is turned off and JavaScript enabled. Downloads started by the page go to
        // MyWebDownLoader.
        mWebView.requestFocus();
        mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        mWebView.getSettings().setAppCacheEnabled(false);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setBackgroundColor(Color.WHITE);
        mWebView.setDownloadListener(new MyWebDownLoader(this));
        mWebView.loadUrl(url);
    }

    private void initSetWebViewClient() {
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (0 != ab__webview_progress.getVisibility()) {
                    ab__webview_progress.setVisibility(View.VISIBLE);
                }
                view.loadUrl(url);
                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                String title = view.getTitle();
                if (!TextUtils.isEmpty(title)) {
                    tv_ab_qa_title.setText(title);
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The flag is set true 1000 ms after each resume, on the timer's thread. Any earlier timer
        // is cancelled first, so at most one task is pending.
        TimerTask task = new TimerTask(){
            @Override
            public void run() {
                ElvaData.isInSDKPageView = true;
            }};
        if (null != timer) {
            timer.cancel();
        }
        timer = new Timer();
        timer.schedule(task, 1000);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling here stops a pending task from setting the flag back to true after it is
        // cleared below.
        if (null != timer) {
            timer.cancel();
            timer = null;
        }
        ElvaData.isInSDKPageView = false;
        try {
            // Removes WebView database files by name; a failure is printed and ignored.
            deleteDatabase("webview.db");
            deleteDatabase("webviewCache.db");
        } catch (Exception e) {
            e.printStackTrace();
        }

        // the web view is never created when the activity was started without extras
        if (null == mWebView) {
            return;
        }

        // Clears stored state and loads a blank page before destroy. Setting the field to null
        // keeps the early-return check above meaningful.
        mWebView.clearSslPreferences();
        mWebView.clearDisappearingChildren();
        mWebView.clearAnimation();
        mWebView.clearView();
        mWebView.clearHistory();
        mWebView.clearCache(true);
        mWebView.clearFormData();
        mWebView.removeAllViews();
        mWebView.freeMemory();

        mWebView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
        mWebView.destroy();
        mWebView = null;
    }
}
