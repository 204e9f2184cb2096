/*
 * Shows a FAQ entry or web page in a full-screen popup that wraps a WebView, and tears the WebView
 * down again when the popup closes. A caller gets the shared object from getInstance and calls
 * showURL, which stores its arguments in static fields and runs init. init runs five steps in a
 * fixed order: inflate the views and log a read, configure the WebView, choose and load the
 * content, apply notch margins, then show the popup. Content is raw HTML, a stored FAQ body looked
 * up by id in one of two local stores, or a URL fetched by GET or POST. Closing the popup destroys
 * the WebView and resets the shared instance, and onConfigurationChanged rebuilds everything after
 * a rotation.
 */
package com.miraro.chatbot.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.miraro.chatbot.core.mqtt.NetMQTT;
import com.miraro.chatbot.data.ElvaDbData;
import com.miraro.chatbot.data.ElvaYYDbData;
import com.miraro.chatbot.db.model.Faq;
import com.miraro.chatbot.op.ChatMainFragment;
import com.miraro.chatbot.view.ChatServiceActivity;

/**
 * 展示BotFAQ
 */
public class ABPopWindowUtil {

    /**
     * Static, so these persist across instances; initShowMainView and the retry button read them
     * rather than taking parameters.
     */
    private static String url = "";
    private static String args = "";
    private ElvaDbData elvaDbData;
    private ElvaYYDbData elvaYYDbData;
    private Activity mActivity;
    /**
     * Built lazily by getInstance; clearData sets it back to null, so the next getInstance call
     * builds a new object with new views.
     */
    private static ABPopWindowUtil instance;
    private View customView;
    private FrameLayout fullscreenContainer;
    private WebChromeClient.CustomViewCallback customViewCallback;
    /**
     * One params object serves twice: for the video view inside the holder and for the holder
     * inside the decor view.
     */
    private final static FrameLayout.LayoutParams COVER_SCREEN_PARAMS = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    private LinearLayout ab_bot_faq_webview;
    private RelativeLayout rl_bot_faq_web;
    private RelativeLayout rl_bot_faq_webview;
    /**
     * Root that the notch margins are applied to. The notch code casts its layout params to
     * LinearLayout.LayoutParams, so its parent must be a LinearLayout.
     */
    private static RelativeLayout rl_bot_faq_web_layout;
    private LinearLayout ll_bot_faq_web_close;
    private LinearLayout ll_bot_faq_web_net_err;
    private TextView tv_bot_faq_web_net_retry;
    private WebView ab_bot_faq_web_main;
    private ProgressBar ab_bot_faq_progressbar;
    /**
     * Static, unlike the views, so onConfigurationChanged can still find the showing popup.
     */
    private static PopupWindow popupWindow;

    /**
     * Anchor view: showBotFaqDetailPopWindow uses it for the popup's first content and its
     * on-screen position, then swaps in the inflated layout.
     */
    private static View contentView;
    private static String faqId;
    /**
     * The value 1 means POST, but only when both url and args are non-empty; every other path
     * loads by GET.
     */
    private static int reqType;
    /**
     * Selects which read-count statistic initView reports; it holds one of the SHOW_SOURCE_TYPE
     * values below.
     */
    private static int sourceType;

    private static final int SHOW_SOURCE_TYPE_BOT = 1;         //BotFAQ
    private static final int SHOW_SOURCE_TYPE_FAQ = 2;         //AgentFAQ
    private static final int SHOW_SOURCE_TYPE_OP = 3;          //人工客服发送帖子
    private static final int SHOW_SOURCE_TYPE_SINGLE_FAQ = 4;  //AgentFAQ-- 详情页热门Fag

    /**
     * Not synchronized, so it expects calls from the UI thread only.
     */
    public static ABPopWindowUtil getInstance() {
        if (instance == null) {
            instance = new ABPopWindowUtil();
        }
        return instance;
    }

    /**
     * 展示url
     *
     * @param urlstr      -网址
     * @param faqid       -主题id
     * @param extraArgs   -请求参数
     * @param reqtype     -请求类型
     * @param sourcetype  -数据来源,展示哪种主题数据
     */
    public void showURL(String urlstr, String faqid, String extraArgs, int reqtype, int sourcetype, View view) {
        // All arguments go into static fields before init because the init steps and the later
        // retry read these fields directly.
        contentView = view;
        faqId = faqid;
        args = extraArgs;
        reqType = reqtype;
        sourceType = sourcetype;
        url = urlstr;
        init();
    }

    /**
     * The order matters: initView creates the views that the next three steps use, content starts
     * loading before the popup appears, and notchAdapter needs rl_bot_faq_web_layout from
     * initView.
     */
    private void init() {
        initView();
        initSetWebView();
        initSetWebViewSettings();
        initShowMainView();
        notchAdapter();
        showBotFaqDetailPopWindow();
    }

    private void initView() {
        // Uses the chat fragment's activity when the fragment exists, otherwise the chat activity;
        // every later window, inflater and resource call goes through mActivity.
        ChatMainFragment chatMainFragment = ChatServiceActivity.getChatFragment();
        if (chatMainFragment != null) {
            mActivity = ChatServiceActivity.getChatFragment().getActivity();
        } else {
            mActivity = ChatServiceActivity.getChatActivity();
        }
        ResUtils.clearResources();
        // Counts a read only when an id is present. The id must parse as an integer, or
        // Integer.valueOf throws NumberFormatException and init stops here. A sourceType outside
        // the four constants logs nothing.
        if (!CommonUtils.isEmpty(faqId)) {
            if (sourceType == SHOW_SOURCE_TYPE_FAQ) {
                SendLogUtil.statisticsFaqReadedNum(Integer.valueOf(faqId), 1, 2);       //点击FAQ后统计阅读量
            } else if (sourceType == SHOW_SOURCE_TYPE_OP) {
                SendLogUtil.statisticsFaqReadedNum(Integer.valueOf(faqId), 2, 0);       //统计OP阅读量
            } else if (sourceType == SHOW_SOURCE_TYPE_BOT) {
                SendLogUtil.statisticsFaqReadedNum(Integer.valueOf(faqId), 1, 1);       //点击BotFAQ后统计阅读量
            } else if (sourceType == SHOW_SOURCE_TYPE_SINGLE_FAQ) {
                SendLogUtil.statisticsSingleFaqReadedNum(Integer.valueOf(faqId), 1, 2);         //详情页热门Faq
            }
        }

        // Both stores are created new on each init; disponseFaqView picks one of them per lookup.
        elvaDbData = new ElvaDbData();
        elvaYYDbData = new ElvaYYDbData();

        // Turns on hardware acceleration for the whole host window, not just the WebView.
        mActivity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        LayoutInflater layoutInflater = LayoutInflater.from(mActivity);
        // Inflated with a null root, so the layout becomes the popup's content in
        // showBotFaqDetailPopWindow and is not attached to the activity.
        ab_bot_faq_webview = (LinearLayout) layoutInflater.inflate(ResUtils.getLayoutId(mActivity, "garrimex_bot_faq_webview"), null);
        rl_bot_faq_web_layout = (RelativeLayout) ab_bot_faq_webview.findViewById(ResUtils.getId(mActivity, "id", "rl_bot_faq_web_layout"));
        ll_bot_faq_web_close = (LinearLayout) ab_bot_faq_webview.findViewById(ResUtils.getId(mActivity, "id", "ll_bot_faq_web_close"));
        ll_bot_faq_web_net_err = (LinearLayout) ab_bot_faq_webview.findViewById(ResUtils.getId(mActivity, "id", "ll_bot_faq_web_net_err"));
        tv_bot_faq_web_net_retry = (TextView) ab_bot_faq_webview.findViewById(ResUtils.getId(mActivity, "id", "tv_bot_faq_web_net_retry"));
        rl_bot_faq_web = (RelativeLayout) ab_bot_faq_webview.findViewById(ResUtils.getId(mActivity, "id", "rl_bot_faq_web"));
        rl_bot_faq_webview = (RelativeLayout) ab_bot_faq_webview.findViewById(ResUtils.getId(mActivity, "id", "rl_bot_faq_webview"));
        ab_bot_faq_web_main = (WebView) ab_bot_faq_webview.findViewById(ResUtils.getId(mActivity, "id", "ab_bot_faq_web_main"));
        ab_bot_faq_progressbar = (ProgressBar) ab_bot_faq_webview.findViewById(ResUtils.getId(mActivity, "id", "ab_bot_faq_progressbar"));

        // The retry button lives in the error panel that setShowErrView reveals when there is no
        // network.
        tv_bot_faq_web_net_retry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendNetRetryReq();
            }
        });
        // Runs after the lookups above because it sizes rl_bot_faq_web.
        setWebViewLayoutHeight();
    }

    /**
     * 设置FaqPopWindow高度
     */
    private void setWebViewLayoutHeight() {
        // The panel is a fraction of the window height; for example, a height of 2000 px gives
        // 1400 px in portrait (×0.7) and 1200 px in landscape (×0.6), after int truncation.
        int mScreenHeight = DensityUtil.getWindowsHeight(mActivity);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        if (DensityUtil.isLandscapeScreenChange(mActivity)) {
            //横屏
            layoutParams.height = (int) (mScreenHeight * 0.6);
        } else {
            //竖屏
            layoutParams.height = (int) (mScreenHeight * 0.7);
        }
        // Pins the panel to the bottom of its RelativeLayout, so the leftover height stays empty
        // above it.
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        rl_bot_faq_web.setLayoutParams(layoutParams);
    }

    private void initSetWebView() {
        // The chrome client handles full-screen video and drives the progress bar.
        ab_bot_faq_web_main.setWebChromeClient(new MyWebChromeClient());
        ab_bot_faq_web_main.setDownloadListener(new MyWebDownLoader(mActivity));        //设置下载功能
        ab_bot_faq_web_main.requestFocus();
        ab_bot_faq_web_main.setBackgroundColor(Color.WHITE);
        // The bar starts hidden; MyWebChromeClient shows it again while progress is below 60.
        if (ab_bot_faq_progressbar.getVisibility() != View.GONE) {
            ab_bot_faq_progressbar.setVisibility(View.GONE);
        }
        ab_bot_faq_web_main.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Every link followed inside the page is recorded first and then loaded in this
                // same WebView. Returning true marks the navigation as handled, so no outside app
                // takes it.
                ABMqttUtil.setUrlFormData(url);
                ab_bot_faq_web_main.loadUrl(url);
                return true;
            }
        });
    }

    private void initSetWebViewSettings() {
        WebSettings settings = ab_bot_faq_web_main.getSettings();
        // The mixed-content mode exists only from API 21, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setJavaScriptEnabled(true);
        settings.setGeolocationEnabled(true); //启用地理定位
        settings.setUseWideViewPort(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setSupportZoom(true);
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        settings.setPluginState(WebSettings.PluginState.ON);
        // Appends a fixed token to the default user agent, which lets servers identify requests
        // coming from this view.
        settings.setUserAgentString(settings.getUserAgentString() + "Rong/2.0");
        settings.setLoadWithOverviewMode(true);
        settings.setBlockNetworkImage(false);
        settings.setAppCacheEnabled(true);
        settings.setAppCachePath(mActivity.getDir("cache", 0).getPath());
        // These three calls keep loaded pages from reading file: URLs, including pages that were
        // themselves loaded from file: URLs.
        settings.setAllowFileAccess(false);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setDomStorageEnabled(true);
        settings.setAppCacheMaxSize(8388608L);
        settings.setAppCachePath(mActivity.getCacheDir().getAbsolutePath());
        settings.setAppCacheEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        // Below API 19 the database path has to be set explicitly, so it points at the app's own
        // databases directory.
        if (Build.VERSION.SDK_INT < 19) {
            settings.setDatabasePath("/data/data/" + mActivity.getPackageName() + "/databases/");
        }
    }

    /**
     * The branch order decides the content. Raw HTML comes first, and a non-empty faqId wins over
     * a URL. For example, url="", faqId="12", args="FromOP" takes the second branch and looks up
     * id 12 in the second store. A url and args pair goes through reqType, and anything else is a
     * GET of url, even an empty one.
     */
    private void initShowMainView() {
        if (CommonUtils.isEmpty(url) && !CommonUtils.isEmpty(args)) {
            // 展示Html帖子
            ab_bot_faq_web_main.loadDataWithBaseURL(null, args.replace("height:500px", "height:0"), "text/html", "utf-8", null);
        } else if (!CommonUtils.isEmpty(faqId)) {
            // 展示faq帖子
            if (!CommonUtils.isEmpty(args)) {
                // args here only carries a source marker into disponseFaqView, not request data.
                disponseFaqView(faqId, args);
            } else {
                disponseFaqView(faqId, "");
            }
        } else if (!CommonUtils.isEmpty(url) && !CommonUtils.isEmpty(args)) {
            // url和body都不为空
            displayWebViewDirect(url, args, reqType);
        } else {
            // 展示url
            displayWebViewDirect(url, "", 0);
        }
    }

    /**
     * Only the exact string "FromOP" selects the second store; any other value, including "", uses
     * the first. A null argument would throw, which is why initShowMainView passes "" instead.
     */
    private void disponseFaqView(String faqId, String isFromOP) {
        Faq question;
        if (isFromOP.equals("FromOP")) {
            question = elvaYYDbData.getFaq(faqId);
        } else {
            question = elvaDbData.getFaq(faqId);
        }
        showFaq(question);
    }

    /**
     * A stored body is shown inline. Every literal "height:500px" is replaced with "height:0"
     * before loading, and a null base URL gives the page a blank origin.
     */
    private void showFaq(Faq question) {
        if (question != null && !TextUtils.isEmpty(question.getBody())) {
            ab_bot_faq_web_main.loadDataWithBaseURL(null, question.getBody().replace("height:500px", "height:0"), "text/html", "utf-8", null);
        } else {
            String faqsUrl;
            // Without a stored body, the given URL wins; otherwise the URL is built from faqId,
            // and either one is loaded by GET.
            if (!CommonUtils.isEmpty(url)) {
                faqsUrl = url;
            } else {
                faqsUrl = NetMQTT.getSingleFAQUrl(faqId);
            }
            displayWebViewDirect(faqsUrl, "", 0);
        }
    }

    /**
     * Posted to the UI thread because WebView calls must run there.
     */
    private void displayWebViewDirect(final String url, final String args, final int reqType) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // 1: POST请求
                if (1 == reqType) {
                    // A POST skips the network check and leaves the error and web panels as they
                    // are; the body is args encoded with the platform default charset.
                    ab_bot_faq_web_main.postUrl(url, args.getBytes());
                } else {
                    // GET loads check connectivity first, so an offline device shows the retry
                    // panel instead of a WebView error page.
                    if (!ABMqttUtil.isNetworkAvailable(mActivity)) {
                        setShowErrView();
                    } else {
                        setShowWebview();
                        ab_bot_faq_web_main.loadUrl(url);
                    }
                }

            }
        });
    }

    /**
     * When still offline, it only shows a toast. When online, it reruns initShowMainView, which
     * reads the same static fields as the first attempt.
     */
    private void sendNetRetryReq() {
        if (!ABMqttUtil.isNetworkAvailable(mActivity)) {
            Toast.makeText(mActivity, mActivity.getString(ResUtils.getId(mActivity, "string", "garrimex_net_desc")), Toast.LENGTH_SHORT).show();
        } else {
            setShowWebview();
            initShowMainView();
        }
    }

    /**
     * setShowErrView and setShowWebview are exact opposites, so only one of the two panels is
     * visible at a time.
     */
    private void setShowErrView() {
        ll_bot_faq_web_net_err.setVisibility(View.VISIBLE);
        rl_bot_faq_webview.setVisibility(View.GONE);

    }

    private void setShowWebview() {
        ll_bot_faq_web_net_err.setVisibility(View.GONE);
        rl_bot_faq_webview.setVisibility(View.VISIBLE);
    }


    /**
     * 显示视频
     *
     * @param view     view
     * @param callback CustomViewCallback
     */
    private void showCustomView(View view, WebChromeClient.CustomViewCallback callback) {
        mActivity.getWindow().getDecorView();
        // The decor view is cast to FrameLayout so the black holder can be laid over the whole
        // window.
        FrameLayout decor = (FrameLayout) mActivity.getWindow().getDecorView();
        fullscreenContainer = new FullscreenHolder(mActivity);
        fullscreenContainer.addView(view, COVER_SCREEN_PARAMS);
        decor.addView(fullscreenContainer, COVER_SCREEN_PARAMS);
        // These two fields are what hideCustomView later uses to undo this step.
        customView = view;
        customViewCallback = callback;
    }

    /**
     * 隐藏视频
     */
    private void hideCustomView() {
        // The guard makes a hide without a prior show, or a second hide, do nothing.
        if (customView == null) {
            return;
        }
        FrameLayout decor = (FrameLayout) mActivity.getWindow().getDecorView();
        decor.removeView(fullscreenContainer);
        fullscreenContainer = null;
        customView = null;
        // Tells the WebView that full-screen mode has ended.
        customViewCallback.onCustomViewHidden();
        ab_bot_faq_web_main.setVisibility(View.VISIBLE);
    }

    /**
     * Black backdrop for full-screen video. onTouchEvent returns true for every event, so touches
     * on the backdrop do not reach the views beneath it.
     */
    static class FullscreenHolder extends FrameLayout {
        public FullscreenHolder(Context ctx) {
            super(ctx);
            setBackgroundColor(ctx.getResources().getColor(android.R.color.black));
        }

        @Override
        public boolean onTouchEvent(MotionEvent evt) {
            return true;
        }
    }

    private class MyWebChromeClient extends WebChromeClient {
        @Override
        public void onHideCustomView() {
            hideCustomView();
        }

        @Override
        public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
            showCustomView(view, callback);
        }

        @Override
        public void onProgressChanged(WebView view, int progress) {
            // The bar hides from 60 percent on; for example, 30 shows it and 75 hides it. The
            // visibility checks skip redundant setVisibility calls.
            if (60 <= progress) {
                if (View.GONE != ab_bot_faq_progressbar.getVisibility()) {
                    ab_bot_faq_progressbar.setVisibility(View.GONE);
                }
            } else {
                if (View.VISIBLE != ab_bot_faq_progressbar.getVisibility()) {
                    ab_bot_faq_progressbar.setVisibility(View.VISIBLE);
                }

            }
        }
    }

    /**
     * Static so that onConfigurationChanged can reapply margins without detecting the notch again.
     * If no branch in notchAdapter matches, both keep their values from an earlier run, which
     * start as false and 0.
     */
    private static boolean isNotch = false;
    private static int type;

    /**
     * 适配刘海屏
     */
    private void notchAdapter() {
        // Type codes 1 to 4 stand for four specific brands, each with its own detection call; 0
        // covers any other brand on Android P or later, where the generic check runs.
        String deviceBrand = ABNotchPhoneUtils.getDeviceBrand();
        if ("vivo".equals(deviceBrand)) {
            type = 1;
            isNotch = ABNotchPhoneUtils.HasNotchVivo(mActivity);
        } else if ("HUAWEI".equals(deviceBrand) || "HONOR".equals(deviceBrand)) {
            type = 2;
            isNotch = ABNotchPhoneUtils.hasNotchAtHuawei(mActivity);
        } else if ("OPPO".equals(deviceBrand)) {
            type = 3;
            isNotch = ABNotchPhoneUtils.HasNotchOPPO(mActivity);
        } else if ("Xiaomi".equals(deviceBrand)) {
            type = 4;
            isNotch = ABNotchPhoneUtils.HasNotchXiaoMi(mActivity);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // Android P以上，华为VOIVO小米OPPO以外品牌刘海屏
            type = 0;
            isNotch = ABNotchPhoneUtils.hasNotchOther(mActivity);
        }
        // Applies the margins for the current rotation right away, before the popup is shown.
        onConfigurationChanged(mActivity, isNotch, type, rl_bot_faq_web_layout);
    }

    private void showBotFaqDetailPopWindow() {
        // Sized to the full display width and height, so the popup covers the screen and the
        // panel's fractional height leaves the rest empty.
        popupWindow = new PopupWindow(contentView,
                mActivity.getWindowManager().getDefaultDisplay().getWidth(),
                mActivity.getWindowManager().getDefaultDisplay().getHeight());
        // A non-null background lets outside touches and the back key dismiss the popup on older
        // platform versions.
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.setOutsideTouchable(true);
        popupWindow.setFocusable(true);
        popupWindow.setContentView(ab_bot_faq_webview);
        int[] location = new int[2];
        contentView.getLocationOnScreen(location);
        // The y offset is the anchor's negated screen top, counted from the bottom edge; an anchor
        // at y=200 gives yoff=-200.
        popupWindow.showAtLocation(contentView, Gravity.BOTTOM | Gravity.LEFT, 0, -location[1]);
        // Any dismissal, whether by an outside touch, the back key or the close button, ends in
        // clearData. The close button dismisses and also calls clearData, so clearData can run
        // twice; the WebView null check limits the second pass to the database deletes.
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                if (popupWindow != null) {
                    popupWindow.dismiss();
                    clearData();
                }
            }
        });
        ll_bot_faq_web_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (popupWindow != null) {
                    popupWindow.dismiss();
                    clearData();
                }
            }
        });
    }

    /**
     * Deletion failures are printed and ignored so the WebView cleanup below still runs.
     */
    private void clearData() {
        try {
            mActivity.deleteDatabase("webview.db");
            mActivity.deleteDatabase("webviewCache.db");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        if (ab_bot_faq_web_main != null) {
            ab_bot_faq_web_main.clearSslPreferences();
            ab_bot_faq_web_main.clearDisappearingChildren();
            ab_bot_faq_web_main.clearAnimation();
            ab_bot_faq_web_main.clearView();
            ab_bot_faq_web_main.clearHistory();
            ab_bot_faq_web_main.clearCache(true);
            ab_bot_faq_web_main.clearFormData();
            ab_bot_faq_web_main.removeAllViews();
            ab_bot_faq_web_main.freeMemory();
            // Loads a blank page before destroy; after destroy the WebView cannot be reused, so
            // the field and the shared instance are nulled and the next showURL inflates new
            // views.
            ab_bot_faq_web_main.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
            ab_bot_faq_web_main.destroy();
            ab_bot_faq_web_main = null;
            instance = null;
        }
    }

    /**
     * 横竖屏监听，并重置popupWindow大小
     */
    public void onConfigurationChanged() {
        // Acts only while the popup is showing. The dismiss fires the listener, which destroys the
        // old WebView; init then inflates a new layout sized for the new orientation from the
        // stored static arguments.
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
            if (contentView != null) {
                init();
                onConfigurationChanged(mActivity, isNotch, type, rl_bot_faq_web_layout);
            }
        }
    }

    /**
     * Portrait (0) clears the notch margins, 90 and 270 set side margins, and 180 changes nothing.
     */
    private static void onConfigurationChanged(Activity activity, Boolean isNotch, int type, ViewGroup viewGroup) {
        if (getDisplayRotation(activity) == 0) {
            // 竖屏
            topChange(isNotch, type, viewGroup);
        } else if (getDisplayRotation(activity) == 90) {
            // 横屏 landscape
            leftAndRightChange(activity, isNotch, type, viewGroup);
        } else if (getDisplayRotation(activity) == 270) {
            // 横屏
            leftAndRightChange(activity, isNotch, type, viewGroup);
        }
    }

    /**
     * 竖屏下，适配顶部刘海
     */
    private static void topChange(Boolean isNotch, int type, ViewGroup viewGroup) {
        // For every known type 0 to 4, portrait zeroes the top, left and right margins and leaves
        // the bottom as it was. Without a notch, nothing is changed.
        if (isNotch) {
            switch (type) {
                case 0:
                    //Android P上非华为、VOIVO、小米、OPPO手机
                    LinearLayout.LayoutParams lpother = (LinearLayout.LayoutParams) viewGroup.getLayoutParams();
                    lpother.topMargin = 0;
                    lpother.leftMargin = 0;
                    lpother.rightMargin = 0;
                    viewGroup.setLayoutParams(lpother);
                    break;
                case 1:
                    // VOIVO
                    LinearLayout.LayoutParams lpvivo = (LinearLayout.LayoutParams) viewGroup.getLayoutParams();
                    lpvivo.topMargin = 0;
                    lpvivo.leftMargin = 0;
                    lpvivo.rightMargin = 0;
                    viewGroup.setLayoutParams(lpvivo);
                    break;
                case 2:
                    // 华为
                    LinearLayout.LayoutParams lphuawei = (LinearLayout.LayoutParams) viewGroup.getLayoutParams();
                    lphuawei.topMargin = 0;
                    lphuawei.leftMargin = 0;
                    lphuawei.rightMargin = 0;
                    viewGroup.setLayoutParams(lphuawei);
                    break;
                case 3:
                    // OPPO
                    LinearLayout.LayoutParams lpOppo = (LinearLayout.LayoutParams) viewGroup.getLayoutParams();
                    lpOppo.topMargin = 0;
                    lpOppo.leftMargin = 0;
                    lpOppo.rightMargin = 0;
                    viewGroup.setLayoutParams(lpOppo);
                    break;
                case 4:
                    // 小米刘海手机
                    LinearLayout.LayoutParams lpXiaomi = (LinearLayout.LayoutParams) viewGroup.getLayoutParams();
                    lpXiaomi.topMargin = 0;
                    lpXiaomi.leftMargin = 0;
                    lpXiaomi.rightMargin = 0;
                    viewGroup.setLayoutParams(lpXiaomi);
                    break;
                default:
                    return;
            }
        }
    }

    /**
     * 横屏下，适配左右两侧刘海
     */
    private static void leftAndRightChange(Activity activity, Boolean isNotch, int type, ViewGroup viewGroup) {
        // Landscape sets equal side margins for most types: index 1 of the measured size array for
        // types 0 and 2, and the status-bar height for type 4. Type 1 uses 32 dp on the left and a
        // fixed 120 px on the right, and type 3 uses a fixed 80 px on both sides. Top and bottom
        // are always zeroed.
        if (isNotch) {
            LinearLayout.LayoutParams LayoutParams;
            switch (type) {
                case 0:
                    //Android P上非华为、VOIVO、小米、OPPO手机
                    int[] sizeAtOther = ABNotchPhoneUtils.getNotchSizeAtOther(activity);
                    LayoutParams = (LinearLayout.LayoutParams) viewGroup.getLayoutParams();
                    LayoutParams.leftMargin = sizeAtOther[1];
                    LayoutParams.rightMargin = sizeAtOther[1];
                    LayoutParams.topMargin = 0;
                    LayoutParams.bottomMargin = 0;
                    viewGroup.setLayoutParams(LayoutParams);
                    break;
                case 1:
                    // VOIVO
                    LayoutParams = (LinearLayout.LayoutParams) viewGroup.getLayoutParams();
                    LayoutParams.leftMargin = DensityUtil.dp2px(activity, 32);
                    LayoutParams.rightMargin = 120;
                    LayoutParams.topMargin = 0;
                    LayoutParams.bottomMargin = 0;
                    viewGroup.setLayoutParams(LayoutParams);
                    break;
                case 2:
                    // 华为
                    int[] sizeAtHuawei = ABNotchPhoneUtils.getNotchSizeAtHuawei(activity);
                    LayoutParams = (LinearLayout.LayoutParams) viewGroup.getLayoutParams();
                    LayoutParams.leftMargin = sizeAtHuawei[1];
                    LayoutParams.rightMargin = sizeAtHuawei[1];
                    LayoutParams.topMargin = 0;
                    LayoutParams.bottomMargin = 0;
                    viewGroup.setLayoutParams(LayoutParams);
                    break;
                case 3:
                    // OPPO
                    LayoutParams = (LinearLayout.LayoutParams) viewGroup.getLayoutParams();
                    LayoutParams.leftMargin = 80;
                    LayoutParams.rightMargin = 80;
                    LayoutParams.topMargin = 0;
                    LayoutParams.bottomMargin = 0;
                    viewGroup.setLayoutParams(LayoutParams);
                    break;
                case 4:
                    // 小米刘海手机
                    int sizeAtXiaomi = ABNotchPhoneUtils.getStatusBarHeight(activity);
                    LayoutParams = (LinearLayout.LayoutParams) viewGroup.getLayoutParams();
                    LayoutParams.leftMargin = sizeAtXiaomi;
                    LayoutParams.rightMargin = sizeAtXiaomi;
                    LayoutParams.topMargin = 0;
                    LayoutParams.bottomMargin = 0;
                    viewGroup.setLayoutParams(LayoutParams);
                    break;
                default:
                    return;
            }
        }
    }

    /**
     * Converts Surface rotation constants to degrees. A null activity or an unknown value returns
     * 0, which takes the portrait path.
     */
    private static int getDisplayRotation(Activity activity) {
        if (activity == null) {
            return 0;
        }
        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        switch (rotation) {
            case Surface.ROTATION_0:
                return 0;
            case Surface.ROTATION_90:
                return 90;
            case Surface.ROTATION_180:
                return 180;
            case Surface.ROTATION_270:
                return 270;
        }
        return 0;
    }
}
