/*
 * Shows one section's entry list through an adapter that is given the section id and this
 * fragment, with a WebView overlay for opening articles. onCreate reads the arguments.
 * onViewCreated binds the views once and caches the root, and onCreateView hands back that same
 * root on later calls, so the bindings and WebView state carry over. displayFaq shows an article
 * natively through the SDK when a stored body exists, and otherwise in the WebView. The back key
 * first walks WebView history, then hides the overlay, and only then exits. Pending file-chooser
 * callbacks are kept in fields until onActivityResult answers them.
 */
package com.miraro.chatbot.op;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.miraro.chatbot.ChatMainActivity;
import com.miraro.chatbot.controller.ElvaServiceController;
import com.miraro.chatbot.core.mqtt.NetMQTT;
import com.miraro.chatbot.data.ElvaYYDbData;
import com.miraro.chatbot.db.model.Faq;
import com.miraro.chatbot.sdk.ELvaChatServiceSdk;
import com.miraro.chatbot.utils.CommonUtils;
import com.miraro.chatbot.utils.Log;
import com.miraro.chatbot.utils.MyWebDownLoader;
import com.miraro.chatbot.utils.ResUtils;
import com.miraro.chatbot.view.AndroidBug5497Workaround;
import com.miraro.chatbot.view.BackHandledFragment;
import com.miraro.chatbot.view.ChatServiceActivity;
import com.miraro.chatbot.view.RecyclerViewAdapter;

public class ListFragment extends BackHandledFragment {
    float x1 = 0;
    float x2 = 0;
    float y1 = 0;
    float y2 = 0;

    private String title;
    private String sectionID;
    private String sectionTitle;

    private String customDataStr;
    /**
     * Read from the arguments. goElva forwards it only when true.
     */
    private boolean showConversationFlag = false;
    private ElvaYYDbData elvaYYDbData;

    private ListView mRecyclerView;
    private View view;

    @Override
    public void onStart() {
        super.onStart();
        Log.o().out1(" ChatMainFragment ListFragment [" + sectionTitle + "]  onStart ");
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.o().out1(" ChatMainFragment ListFragment [" + sectionTitle + "]  onResume ");
    }

    @Override
    public boolean onBackPressed() {
        Log.o().out1(" ChatMainFragment ListFragment [" + sectionTitle + "]  onBackPressed ");
        exitActivity();
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            if (bundle.containsKey("title")) {
                title = bundle.getString("title");
            }
            if (bundle.containsKey("sectionID")) {
                sectionID = bundle.getString("sectionID");
            }
            if (bundle.containsKey("sectionTitle")) {
                sectionTitle = bundle.getString("sectionTitle");
            }
            if (bundle.containsKey("customDataStr")) {
                customDataStr = bundle.getString("customDataStr");
            }
            if (bundle.containsKey("showConversationFlag")) {
                showConversationFlag = bundle.getBoolean("showConversationFlag");
            }
        }
    }

    /**
     * Opens ChatMainActivity with the user identity and some fallbacks. An empty user id is
     * replaced by the device id, an empty name by "anonymous", and an empty server id by "1".
     * showType is passed through unchanged.
     */
    private void goElva(int showType) {
        Intent intent = new Intent(getActivity(),
                ChatMainActivity.class);
        String pic = "default_player_elva";
        String uid = ElvaServiceController.getInstance().getUserInfo().getUserId();
        if (CommonUtils.isEmpty(uid)) {
            uid = ElvaServiceController.getInstance().getDeviceInfo().getDeviceId();
        }

        String name = ElvaServiceController.getInstance().getUserInfo().getUserName();
        if (CommonUtils.isEmpty(name)) {
            name = "anonymous";
        }

        String serverId = ElvaServiceController.getInstance().getUserInfo().getServerId();
        if (CommonUtils.isEmpty(serverId)) {
            serverId = Integer.toString(1);
        }

        intent.putExtra("userName", name);
        intent.putExtra("userPic", pic);
        intent.putExtra("userId", uid);
        intent.putExtra("serverId", serverId);
        intent.putExtra("parseId", "YOUR_PARSE_APP_ID");

        Log.o().out2("FAQActivity 到 ChatMainActivity传的是----" + customDataStr);
        intent.putExtra("customData", customDataStr);

        // The extra is the string "1" rather than a boolean, and it is absent when the flag is
        // false.
        if (showConversationFlag) {
            intent.putExtra("showConversationFlag", "1");
        }

        intent.putExtra("showType", showType);
        startActivity(intent);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        ResUtils.clearResources();
        // After the first creation the stored root is returned, so the inflater is not used again
        // and the same child views and WebView are reused.
        if (null == view) {
            return inflater
                    .inflate(ResUtils.getId(getContext(), "layout", "ab__op_list_fragment"), container,
                            false);
        } else {
            return view;
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.o().out1("ListFragment onViewCreated()1");
        super.onViewCreated(view, savedInstanceState);
        // A cached root means the fields below are already bound, so the lookups are skipped.
        if (null != this.view) {
            return;
        }

        // displayFaq uses this store and the views found below, so it must not run before
        // onViewCreated.
        elvaYYDbData = new ElvaYYDbData();
        this.view = view;
        mWebView   = (WebView)view.findViewById(ResUtils.getId(getActivity(), "id", "ab__webview_main"));
        webviewContainer = (RelativeLayout)view.findViewById(ResUtils.getId(getActivity(), "id", "ab__webview_container"));
        webProgress = (ProgressBar)view.findViewById(ResUtils.getId(getActivity(), "id", "ab__msg_web_progress"));
        mRecyclerView = (ListView)view.findViewById(ResUtils.getId(getActivity(), "id", "recycler_view"));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.o().out1("111 onActivityCreated ." + sectionTitle + sectionID);
        // The adapter receives the section id read in onCreate, together with this fragment.
        mRecyclerView.setAdapter(new RecyclerViewAdapter(getActivity(), sectionID, this));
    }


    /**
     * The only request code that onActivityResult handles. Results with any other code are
     * ignored.
     */
    private static final int FILE_CHOSE_RESULT_CODE = 1111;
    private static final int VOICE_RECOGNITION_REQUEST_CODE = 2222;

    private WebView mWebView;
    public RelativeLayout webviewContainer;
    private ProgressBar webProgress;
    private boolean isWebViewOpen = false; //判断webview是否已经打开
    /**
     * The single-Uri callback used by the openFileChooser overloads. mFilePathCallback below holds
     * the Uri-array callback from onShowFileChooser. onActivityResult answers mFilePathCallback
     * first when both are set.
     */
    private ValueCallback mUploadMessage;
    private ValueCallback<Uri[]> mFilePathCallback;
    /**
     * Makes the overlay visible and marks it open, which exitActivity relies on, then reapplies
     * the settings on every call. isFaqWeb goes to the chrome client and decides whether page
     * progress drives the progress bar.
     */
    private void setWebView(boolean isFaqWeb) {
        if (webProgress.getVisibility() != View.GONE) {
            webProgress.setVisibility(View.GONE);
        }

        if (webviewContainer.getVisibility() != View.VISIBLE) {
            webviewContainer.setVisibility(View.VISIBLE);
        }

        isWebViewOpen = true;
        Log.o().out1(" ChatMainFragment listFragment [" + sectionTitle + "] setWebView isWebViewOpen："+isWebViewOpen);
        mWebView.requestFocus();
        WebSettings mWebSettings = mWebView.getSettings();
        //缓存
        mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        mWebView.getSettings().setAppCacheEnabled(false);
        mWebView.getSettings().setAllowFileAccess(false);

        //支持缩放,默认true
        mWebSettings.setSupportZoom(false);

        // Remote content debugging is switched on only on API 19 and above, and only in builds
        // whose manifest is debuggable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                && (getActivity().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            WebView.setWebContentsDebuggingEnabled(true);
        }

        //禁止通过file的方式读取资源,默认为true
        mWebSettings.setAllowFileAccess(false);

        //禁止通过contenturl的方式访问资源,默认为true
        mWebSettings.setAllowContentAccess(false);

        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setBackgroundColor(0xffffffff);
        // Every clicked link loads inside this same WebView. The chrome client is replaced with
        // one whose isFaqWeb is false, so the progress bar tracks all later navigations even when
        // the first page did not.
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                view.setWebChromeClient(new MyWebChromeClient(false));
                return true;
            }
        });
        mWebView.setWebChromeClient(new MyWebChromeClient(isFaqWeb));
        mWebView.setDownloadListener(new MyWebDownLoader(getActivity()));
    }

    /**
     * Opens an OP article from the section list: the stored article, else its single-FAQ page.
     */
    public void displayFaq(String faqId) {
        displayFaq(faqId, NetMQTT.getSingleFAQUrl(faqId), null);
    }

    /**
     * Runs on the UI thread because the WebView and the views must be touched there. A null or
     * empty args value loads the URL with GET, and a non-empty one sends it as a POST body.
     */
    public void displayFaq(final String faqId, final String url, final String args) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Faq faq = elvaYYDbData.getFaq(faqId);
                // When the article is stored with a body, the native viewer opens the single-FAQ
                // URL for faqId, and url and args are not used.
                if (faq != null && !TextUtils.isEmpty(faq.getBody())) {
                    ELvaChatServiceSdk.showURL(NetMQTT.getSingleFAQUrl(faqId), null, faqId, "FromOP", 0); // 原生
                } else { // Web
                    AndroidBug5497Workaround.assistActivity(getActivity());
                    setWebView(false);
                    if (TextUtils.isEmpty(args)) {
                        mWebView.loadUrl(url);
                    } else {
                        // getBytes() with no argument encodes the body in the platform default
                        // charset.
                        mWebView.postUrl(url, args.getBytes());
                    }
                }
            }
        });
    }

    private class MyWebChromeClient extends WebChromeClient {
        private boolean isFaqWeb;

        public MyWebChromeClient (boolean isFaqWeb) {
            this.isFaqWeb = isFaqWeb;
        }

        /**
         * When isFaqWeb is false, the bar shows below 80 and hides from 80 up. For example, 45
         * makes it visible and 80 hides it. When isFaqWeb is true the bar is left alone.
         */
        public void onProgressChanged(WebView view, int progressValue) {
            if (this.isFaqWeb) {
                return;
            }

            if (80 <= progressValue) {
                if (View.GONE != webProgress.getVisibility()) {
                    webProgress.setVisibility(View.GONE);
                }
            } else {
                if (View.VISIBLE != webProgress.getVisibility()) {
                    webProgress.setVisibility(View.VISIBLE);
                }
            }
        }

        public void openFileChooser(ValueCallback<Uri> uploadMsg) {
            mUploadMessage = uploadMsg;
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("image/*");
            startActivityForResult(Intent.createChooser(i, "File Chooser"), FILE_CHOSE_RESULT_CODE);

        }

        public void openFileChooser(ValueCallback uploadMsg, String acceptType) {
            mUploadMessage = uploadMsg;
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("*/*");
            startActivityForResult(Intent.createChooser(i, "File Browser"), FILE_CHOSE_RESULT_CODE);
        }


        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
            mUploadMessage = uploadMsg;
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("image/*");
            startActivityForResult(Intent.createChooser(i, "File Chooser"), FILE_CHOSE_RESULT_CODE);
        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
                                         FileChooserParams fileChooserParams) {
            // An earlier pending callback is answered with null before being replaced, so that
            // request is not left waiting.
            if (mFilePathCallback != null) {
                mFilePathCallback.onReceiveValue(null);
                mFilePathCallback = null;
            }

            mFilePathCallback = filePathCallback;

            Intent intent = null;
            intent = fileChooserParams.createIntent();

            try {
                startActivityForResult(intent, FILE_CHOSE_RESULT_CODE);
            } catch (ActivityNotFoundException e) {
                // When no activity can handle the intent, the callback is dropped and false is
                // returned, which tells WebView the chooser did not open.
                mFilePathCallback = null;
                return false;
            }
            return true;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != FILE_CHOSE_RESULT_CODE) {
            return;
        }
        // On Lollipop and above, parseResult turns the result code and intent into a Uri array.
        // Below Lollipop the array callback receives null.
        if (mFilePathCallback != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                mFilePathCallback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data));
            } else {
                mFilePathCallback.onReceiveValue(null);
            }
            mFilePathCallback = null;
        } else if (mUploadMessage != null) {
            // Only a successful result that carries data yields a Uri. A cancel or an empty intent
            // answers null, which still completes the request.
            mUploadMessage.onReceiveValue(resultCode == Activity.RESULT_OK && data != null ? data.getData() : null);
            mUploadMessage = null;
        }
    }

    /**
     * There are three back steps: go back in WebView history if possible, otherwise blank and hide
     * the open overlay, otherwise close the chat fragment if there is one and finish the host
     * activity.
     */
    private void exitActivity() {
        Log.o().out1(" ChatMainFragment listFragment  [" + sectionTitle + "] 普通退出 isWebViewOpen："+ isWebViewOpen);
        if (isWebViewOpen) {
            if (mWebView.canGoBack()) {
                mWebView.goBack();
            } else {
                // The empty HTML blanks the page before the container is hidden, and the flag is
                // cleared so the next back press exits.
                mWebView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
                webviewContainer.setVisibility(View.GONE);
                isWebViewOpen = false;
            }
        } else {
            if (ChatServiceActivity.getChatFragment() != null) {
                ChatServiceActivity.getChatFragment().exitActivity();
            }
            getActivity().finish();
        }
    }
}
