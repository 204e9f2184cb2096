/*
 * Shows help content as either a WebView page or a native list of sections and FAQs, with a footer
 * that asks whether a shown FAQ helped. onCreate reads the launch extras, builds the layout from
 * resources looked up by name and loads the passed url through showUrl and displayWebViewDirect.
 * The show methods read stored sections and FAQs, and load a remote page from NetMQTT when nothing
 * usable is stored. goType records which level is on screen so that back() can step from an FAQ
 * body to its list and then to the section list. The menu offers a self-service page, which gets a
 * signed form post, and a contact entry that starts ChatMainActivity with user details from
 * ElvaServiceController.
 */
package com.miraro.chatbot;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.common.api.GoogleApiClient;
import com.miraro.chatbot.controller.ElvaServiceController;
import com.miraro.chatbot.core.mqtt.NetMQTT;
import com.miraro.chatbot.data.ElvaDbData;
import com.miraro.chatbot.db.model.Faq;
import com.miraro.chatbot.db.model.Section;
import com.miraro.chatbot.utils.CommonUtils;
import com.miraro.chatbot.utils.Log;
import com.miraro.chatbot.utils.MyWebDownLoader;
import com.miraro.chatbot.utils.ResUtils;
import com.miraro.chatbot.utils.SendLogUtil;
import com.miraro.chatbot.view.FaqListNewAdapter;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class WebViewActivity extends Activity{

    private Bundle bundle;
    // FAQ main UI
    private RelativeLayout webviewContainer;

    // the views of header
    private ProgressBar webProgress;
    /**
     * Boxed, so it stays null when the launch extras have no "showType" key. showMain treats 1 as
     * a single FAQ, 2 as a section, and any other value as the section list.
     */
    private Integer showType;

    private ElvaDbData elvaDbData;
    /**
     * Builds the remote single-FAQ URL when no local body exists, and is sent as the faqId form
     * field (empty when null) in the self-service post.
     */
    private String faqId;
    /**
     * Empty by default; showMain reads empty as "no section chosen" and shows the whole section
     * list.
     */
    private String sectionPublishId = "";
    /**
     * Forwarded unchanged to ChatMainActivity as the "customData" extra in goElva.
     */
    String customDataStr = "";
    /**
     * Set only from the "url" extra when showType is 1 or 2; otherwise showUrl is handed the empty
     * string.
     */
    String url = "";
    private RelativeLayout listViewLayout;
    public ListView faqListView;
    
    private LinearLayout questionFooter;
    private TextView questionMsg;
    private TextView questionYes;
    private TextView questionNO;
    private TextView questionGoElva;
    
    /**
     * Both lists start empty, so back() can check their sizes before anything has been loaded.
     */
    private List<Section> sectionList = new ArrayList<Section>();
    private List<Faq> faqList = new ArrayList<Faq>();
    /**
     * The FAQ whose stored body is on screen. Helpfulness votes are applied to it, and back()
     * re-renders it once link history runs out.
     */
    private Faq faqQuestion;
    
    private WebView mWebView;
    private boolean isFaqWeb; // while a local faq body is shown, page progress is not displayed
    private int goType; // 1 - section list, 2 - faq list, 3 - faq opened from the faq list
    /**
     * Links followed inside the WebView, added in shouldOverrideUrlLoading; back() trims this list
     * in step with WebView.goBack.
     */
    private List<String> historyUrl = new ArrayList<String>();
    /**
     * When true, the settings menu entry opens the chat with showType 3 instead of 0.
     */
    private boolean directConversation;
    /**
     * When true, goElva adds the "showConversationFlag" extra with the value "1".
     */
    private boolean showConversationFlag;

    /**
     * Suppresses the self-service menu entry even when the controller flag allows it.
     */
    private boolean hideSelferviceInterface;
    /**
     * Defaults to true in onCreate, then takes the "hideContactCustomer" extra for showType 1 or
     * 2.
     */
    private boolean hideContactCustomer;

    // display question footer
    private boolean displayQuestionFooter = true;

    // app indexing api client
    private GoogleApiClient client;
    private boolean hasAppIndexing = true;
    /**
     * Reset to false in onCreate. When it is true, back() adds the extra FAQ-to-section-to-list
     * steps at its end.
     */
    private boolean isAppIndexing;
    private static final String APP_INDEXING_FAQ = "faqInfo";
    private static final String APP_INDEXING_SECTION = "sectionInfo";
    
    /**
     * showView maps FAQDETAIL to the WebView container and both list types to the list container.
     */
    public enum ViewType {
        SECTIONLIST, FAQLIST, FAQDETAIL
    }
    
    /**
     * Uses reflection to set ViewConfiguration's sHasPermanentMenuKey field to false, so the
     * action bar shows an overflow button even on devices with a menu key. getDeclaredField throws
     * when the field does not exist, and that exception is swallowed silently.
     */
    private void makeActionOverflowMenuShown() {
        try {
            ViewConfiguration config = ViewConfiguration.get(this);
            Field menuKeyField = ViewConfiguration.class
                    .getDeclaredField("sHasPermanentMenuKey");
            if (menuKeyField != null) {
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
            }
        } catch (Exception e) {
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.o().out1("WebViewActivity onCreate()1");
        Intent intent = getIntent();
        intent.getAction();
        intent.getDataString();

        // Default set before the extras are read, so a launch without that key keeps it hidden.
        hideContactCustomer = true;

        isAppIndexing = false;
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // Copies the extras into the activity's own Bundle.
            bundle = new Bundle(extras);
            if (null != bundle) {
                // The UI is built only when "showType" is present. Without it, only a log line is
                // written and no content view is set.
                if(bundle.containsKey("showType")) {
                    showType = bundle.getInt("showType");
                    ResUtils.clearResources();
                    if (1 == showType || 2 == showType) {
                        if(bundle.containsKey("url")) {
                            url = bundle.getString("url");
                            Log.o().out2("进入到WebViewActivity,url:----" + url);
                        }

                        if(bundle.containsKey("hideContactCustomer")) {
                            hideContactCustomer = bundle.getBoolean("hideContactCustomer");
                        }
                    }
                    Log.o().out1("WebViewActivity onCreate() getParams ok");
                    // requestWindowFeature must run before setContentView; Android throws if it is
                    // called after content has been added.
                    requestWindowFeature(Window.FEATURE_ACTION_BAR);
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                    // The layout id is resolved at runtime from its name through ResUtils, as are
                    // all view ids below.
                    setContentView(ResUtils.getId(this, "layout", "ab__faq"));
                    // getActionBar exists only from API 11 (Honeycomb), so older devices skip the
                    // up-arrow setup.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) { //Honeycomb
                        ActionBar actionBar = getActionBar();
                        if (actionBar != null) {
                            actionBar.setDisplayHomeAsUpEnabled(true);
                        }
                    }

                    // Every view must be bound before showUrl, because displayWebViewDirect calls
                    // showView and setWebView, which touch these fields.
                    listViewLayout = (RelativeLayout) findViewById(ResUtils.getId(WebViewActivity.this,"id", "ab__faq_list_container"));
                    faqListView = (ListView) findViewById(ResUtils.getId(WebViewActivity.this, "id", "ab__faq_list"));
                    webviewContainer = (RelativeLayout) findViewById(ResUtils.getId(WebViewActivity.this,"id", "ab__faq_web_container"));
                    mWebView = (WebView) findViewById(ResUtils.getId(WebViewActivity.this,"id", "ab__faq_web_main"));
                    questionFooter = (LinearLayout) findViewById(ResUtils.getId(WebViewActivity.this, "id", "ab__faq_question_footer"));
                    questionMsg = (TextView) findViewById(ResUtils.getId(WebViewActivity.this, "id", "ab__faq_question_footer_message"));
                    questionNO = (TextView) findViewById(ResUtils.getId(WebViewActivity.this, "id", "ab__faq_unhelpful_button"));
                    questionYes = (TextView) findViewById(ResUtils.getId(WebViewActivity.this, "id", "ab__faq_helpful_button"));
                    questionGoElva = (TextView) findViewById(ResUtils.getId(WebViewActivity.this, "id", "ab__faq_contact_us_button"));
                    // One listener serves all three footer buttons and tells them apart by view
                    // id.
                    QuestionClickListener questionClickListener = new QuestionClickListener();
                    questionYes.setOnClickListener(questionClickListener);
                    questionNO.setOnClickListener(questionClickListener);
                    questionGoElva.setOnClickListener(questionClickListener);
                    // The footer stays hidden until a locally stored FAQ body is displayed.
                    questionFooter.setVisibility(View.GONE);
                    webProgress = (ProgressBar) findViewById(ResUtils.getId(WebViewActivity.this,"id", "ab__faq_progressbar"));
                    webProgress.setVisibility(View.GONE);
                    showUrl(url);
                }

                else
                {
                    Log.o().out1("WebViewActivity onCreate() showType = null");
                }
            }
            else
            {
                Log.o().out1("WebViewActivity onCreate() bundle = null");
            }
        }
        else
        {
            Log.o().out1("WebViewActivity onCreate() extras = null");
        }
    }

   /**
    * Posts to the UI thread with reqType 0, so the url is loaded with GET. displayWebViewDirect
    * does not read the geometry arguments.
    */
   private void showUrl(final String url) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    displayWebViewDirect(0,90,620, 853, url, "", 0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }


    /**
     * Picks the first screen. For example, showType 2 with sectionPublishId "" falls through to
     * showSectionList.
     */
    private void showMain() {
        if (showType == 1) {
            // show faq question by status publish
            showFaqByPublishId(faqId);
        } else if (showType == 2) {
            if (!TextUtils.isEmpty(sectionPublishId)) {
                // show faq list by section publish
                showFaqList(sectionPublishId);
            } else {
                // show sections list
                showSectionList();
            }
        } else {
            // show sections list
            showSectionList();
        }
    }

    /**
     * Switches to the list panel before querying. With no stored sections it loads the remote FAQ
     * index page instead; otherwise it binds the list and records goType 1 for back().
     */
    public void showSectionList() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    showView(ViewType.SECTIONLIST);
                    sectionList = elvaDbData.getAllSection();
                    if (sectionList == null || sectionList.size() == 0) {
                            String url = NetMQTT.getFAQsUrl();
                            displayWebViewDirect(0,90,620,853, url, "", 0);
                            getOverflowMenu();
                    } else {
                        refreshListView(ViewType.SECTIONLIST);
                        goType = 1; // go section list
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Resolves the section by publish id. A miss yields null, which the overload turns into a
     * remote page load.
     */
    public void showFaqList(String publishId) {
        final Section section = elvaDbData.getSection(publishId);
        showFaqList(section);
    }

    /**
     * A null section loads the remote section page, built from the sectionPublishId field rather
     * than from the argument. A section with no FAQs leaves an empty list panel and does not
     * change goType.
     */
    public void showFaqList(final Section section) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if(section == null) {
                            String url = NetMQTT.getFAQSectionUrl(sectionPublishId);
                            displayWebViewDirect(0,90,620,853, url, "", 0);
                            getOverflowMenu();
                    } else {
                        showView(ViewType.FAQLIST);
                        faqList = elvaDbData.getFaqListBySectionId(section.getSectionId());
                        if(faqList == null || faqList.size() == 0) {
                            return;
                        } else {
                            refreshListView(ViewType.FAQLIST);
                            goType = 2; // go faq list
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Looks the FAQ up by its id; showFaqByPublishId below does the same by publish id, and both
     * render through showFaq.
     */
    public void showFaq(String faqId) {
        Faq question = elvaDbData.getFaq(faqId);
        showFaq(question);
    }

    private void showFaqByPublishId(String publishId) {
        Faq question = elvaDbData.getFaqByPublishId(publishId);
        showFaq(question);
    }

    /**
     * A missing FAQ, or one with an empty body, loads the remote page for the faqId field with the
     * footer hidden. Otherwise the stored HTML is rendered locally and the rating footer is shown.
     */
    private void showFaq(final Faq question) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try{
                    showView(ViewType.FAQDETAIL);
                    if (question == null || TextUtils.isEmpty(question.getBody())) {
                        if (questionFooter.getVisibility() != View.GONE) {
                            questionFooter.setVisibility(View.GONE);
                        }
                        String url = NetMQTT.getSingleFAQUrl(faqId);
                        displayWebViewDirect(0,90,620, 853, url, "", 0);
                        getOverflowMenu();
                    } else {
                        faqQuestion = question;
                        // Set before setWebView so the progress callback ignores the local render
                        // and the bar stays hidden.
                        isFaqWeb = true;
                        setWebView();
                        // A null base URL means relative links in the body have nothing to resolve
                        // against.
                        mWebView.loadDataWithBaseURL(null, question.getBody(), "text/html", "utf-8", null);
                        displayQuestionFooter();
                        getOverflowMenu();
                        // Moves to goType 3 only when the FAQ was opened from an FAQ list, so
                        // back() can return to that list.
                        if (goType == 2) {
                            goType = 3; // from faq list to web faq
                        }

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Needs faqQuestion to be set, since it reads the stored rating. The contact button is hidden
     * in all three states; only the unrated state shows the yes and no buttons.
     */
    private void displayQuestionFooter() {
        if (!displayQuestionFooter) {
            return;
        }
        if (questionFooter.getVisibility() != View.VISIBLE) {
            questionFooter.setVisibility(View.VISIBLE);
        }
        int type = faqQuestion.getIsHelpFull(); // 1 yes, -1 no, otherwise not rated yet
        if (type == 1) {
            questionMsg.setText(ResUtils.getId(this,"string", "mark_helpful_toast"));
            questionGoElva.setVisibility(View.GONE);
            questionYes.setVisibility(View.GONE);
            questionNO.setVisibility(View.GONE);
        } else if (type == -1) {
            questionMsg.setText(ResUtils.getId(this, "string", "mark_unhelpful_toast"));
            questionGoElva.setVisibility(View.GONE);
            questionYes.setVisibility(View.GONE);
            questionNO.setVisibility(View.GONE);
        } else {
            questionMsg.setText(ResUtils.getId(WebViewActivity.this, "string",
                    "mark_yes_no_question"));
            questionGoElva.setVisibility(View.GONE);
            questionNO.setVisibility(View.VISIBLE);
            questionYes.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Runs before every load, so the clients below are replaced each time and start from fresh
     * state.
     */
    private void setWebView() {
        // 支持获取手势焦点，输入用户名、密码或其它
        mWebView.requestFocus();
        // 获取webview的设置项
        WebSettings settings = mWebView.getSettings();
        /* 启用缓存 - 如果存在缓存的话,则使用缓存 */
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        // 启用JavaScript
        settings.setJavaScriptEnabled(true);
        // 启用Application Caches 功能
        settings.setAppCacheEnabled(true);
        // getDir creates the directory inside the app's private storage if it does not exist, and
        // returns it.
        String appCaceDir = this.getApplicationContext().getDir("cache", Context.MODE_PRIVATE).getPath();
        settings.setAppCachePath(appCaceDir);
        // 不允许访问文件
        settings.setAllowFileAccess(false);
        // Opaque white, so the page never shows the layout behind it.
        mWebView.setBackgroundColor(0xffffffff);
        if (webProgress.getVisibility() != View.GONE) {
            webProgress.setVisibility(View.GONE);
        }


        // Every clicked link stays in this WebView: it hides the footer, records the URL in
        // historyUrl and loads it.
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (questionFooter.getVisibility() != View.GONE) {
                    questionFooter.setVisibility(View.GONE);
                }
                // history push
                historyUrl.add(url);
                view.loadUrl(url);
                // This replacement chrome client does not check isFaqWeb, so links followed from a
                // locally rendered FAQ still show progress.
                view.setWebChromeClient(new WebChromeClient() {
                    @Override
                    public void onProgressChanged(WebView view, int progress) {

                        // Threshold example: progress 45 shows the bar, and 80 or more hides it.
                        if (80 <= progress) {
                            if (View.GONE != webProgress.getVisibility()) {
                                webProgress.setVisibility(View.GONE);
                            }
                        } else {
                            if (View.VISIBLE != webProgress.getVisibility()) {
                                webProgress.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                });
                // Returning true tells the WebView that the app has handled the navigation itself.
                return true;
            }
        });

            // The default progress client, which stays silent while isFaqWeb marks a locally
            // rendered FAQ.
            mWebView.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onProgressChanged(WebView view, int progress) {
                    if (isFaqWeb)
                        return;
                    if (80 <= progress) {
                        if (View.GONE != webProgress.getVisibility()) {
                            webProgress.setVisibility(View.GONE);
                        }
                    } else {
                        if (View.VISIBLE != webProgress.getVisibility()) {
                            webProgress.setVisibility(View.VISIBLE);
                        }
                    }
                }

            });

        // File downloads started from pages are passed to MyWebDownLoader.
        mWebView.setDownloadListener(new MyWebDownLoader(this));
    }

    /**
     * Always switches to the detail panel and clears isFaqWeb so that remote loads show progress.
     * Every caller in this class passes reqType 0 and empty args.
     */
    private void displayWebViewDirect(int x, int y, int width, int height,
                                      final String url, final String args, final int reqType) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showView(ViewType.FAQDETAIL);
                isFaqWeb = false;
                setWebView();
                // reqType 1 posts args, anything else loads the url
                if (1 == reqType) {
                    // getBytes uses the platform default charset to encode the form body.
                    mWebView.postUrl(url, args.getBytes());
                } else {
                    mWebView.loadUrl(url);
                }
            }
        });
    }

    /**
     * Returns the stored body unchanged, with no styling added.
     */
    private String getStyledBody(Faq question) {
        return question.getBody();
    }

    /**
     * Builds a new adapter over the current list field each time, then scrolls to the top. Any
     * exception is swallowed.
     */
    private void refreshListView(final ViewType viewType) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (viewType == ViewType.SECTIONLIST) {
                        faqListView.setAdapter(new FaqListNewAdapter(WebViewActivity.this,
                                sectionList));

                    } else {
                        faqListView.setAdapter(new FaqListNewAdapter(WebViewActivity.this,
                                faqList));
                    }
                    faqListView.setSelection(0); // scroll back to top when
                                                 // refreshing
                } catch (Exception e) {

                }

            }
        });
    }

    /**
     * The same reflection trick as makeActionOverflowMenuShown, run after each FAQ or remote page
     * is shown. Failures are printed rather than ignored.
     */
    private void getOverflowMenu() {

        try {
            ViewConfiguration config = ViewConfiguration.get(this);
            Field menuKeyField = ViewConfiguration.class
                    .getDeclaredField("sHasPermanentMenuKey");
            if (menuKeyField != null) {
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each visibility is checked before it is set, to skip redundant changes. The list panels also
     * hide the footer, because ratings apply only to an FAQ body.
     */
    private void showView(ViewType viewType) {
        if (viewType == ViewType.FAQDETAIL) {
            if (listViewLayout.getVisibility() != View.GONE) {
                listViewLayout.setVisibility(View.GONE);
            }
            if (webviewContainer.getVisibility() != View.VISIBLE) {
                webviewContainer.setVisibility(View.VISIBLE);
            }
        } else {
            if (listViewLayout.getVisibility() != View.VISIBLE) {
                listViewLayout.setVisibility(View.VISIBLE);
            }

            if (webviewContainer.getVisibility() != View.GONE) {
                webviewContainer.setVisibility(View.GONE);
            }

            if (questionFooter.getVisibility() != View.GONE) {
                questionFooter.setVisibility(View.GONE);
            }
        }
    }

    // this func must be used to modify menu, it will be called when menu is hit every time
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Removes group 1 first, because this method runs on every menu open and would otherwise
        // add a duplicate entry each time.
        menu.removeGroup(1);
        // The self-service entry (group 1, id 999) appears only while the controller's SSIFlag is
        // set and the activity has not hidden it.
        if(ElvaServiceController.getInstance().SSIFlag && !hideSelferviceInterface) {
            menu.add(1, 999, 1, getString(ResUtils.getId(WebViewActivity.this,"string", "self_service_interface")));
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The settings entry is matched by a resource id resolved by name and opens the chat
        // screen.
        if (id == ResUtils.getId(WebViewActivity.this, "id", "action_settings")) {
            if (directConversation) {
                goElva(3);
            } else {
                goElva(0);
            }
            return true;
        }
        if(id == 999) { // self service interface
            if (questionFooter.getVisibility() != View.GONE) {
                questionFooter.setVisibility(View.GONE);
            }
            // The signature is the MD5 of timestamp + uid + a fixed signing string + serverId +
            // appId. The same timestamp is sent in the form so the server can rebuild it.
            StringBuilder hashString = new StringBuilder();
            String uid = ElvaServiceController.getInstance().getUserInfo().getUserId();
            String servierId = ElvaServiceController.getInstance().getUserInfo().getServerId();
            String appId = ElvaServiceController.getInstance().getManufacturerInfo().getAppId();
            Long nowTime = System.currentTimeMillis();
            hashString.append(Long.toString(nowTime)).append(uid)
                    .append("YOUR_SIGN_SECRET")
                    .append(servierId).append(appId);

            String authKey = CommonUtils.md5(hashString.toString());
            StringBuilder argsBuilder = new StringBuilder();
            // The fields are joined without URL encoding, so the values are posted exactly as
            // returned.
            argsBuilder.append("uid=").append(uid).append("&")
                    .append("serverId=").append(servierId).append("&")
                    .append("sig=").append(authKey).append("&")
                    .append("appId=").append(appId).append("&")
                    .append("timestamp=").append(Long.toString(nowTime)).append("&")
                    .append("faqId=").append(faqId == null ? "" : faqId);
            String args = argsBuilder.toString();
            mWebView.postUrl(ElvaServiceController.getInstance().SSIUrl, args.getBytes());
            // Clearing the flag and URL makes the next onPrepareOptionsMenu drop the entry, so the
            // page can be opened once per grant.
            ElvaServiceController.getInstance().SSIFlag = false;
            ElvaServiceController.getInstance().SSIUrl = "";
            return true;
        } else if (id == android.R.id.home) {
            boolean rtn = back();
            if (rtn) {
                return true;
            }
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // When back() handles the key, the event is consumed; otherwise the default handling
        // closes the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            boolean rtn = back();
            if (rtn) {
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Tries WebView history first, then the goType list levels, then the app-indexing steps. It
     * returns false only when none applies, and the caller then leaves the screen.
     */
    public boolean back() {
        // custom back
        if (mWebView != null && mWebView.canGoBack() && historyUrl.size() > 0) {
            // Drops the second-to-last entry before goBack; for example, [a, b, c] becomes [a, c].
            if (historyUrl.size()> 1) {
                historyUrl.remove(historyUrl.size() - 2);
                mWebView.goBack();
                return true;
            } else {
                // clear history url
                if (faqQuestion != null) {
                    // With only one followed link left, the history is cleared and the stored FAQ
                    // body is rendered again instead of going back in the WebView.
                    historyUrl.clear();
                    showFaq(faqQuestion);
                    return true;
                }
            }
        }
        // special back
        if (goType > 1) {
            // From an FAQ opened in a list (goType 3), it blanks the page and redisplays the
            // cached FAQ list. From that list (goType 2), it returns to the cached section list.
            if (goType == 3 && faqList.size() > 0) {
                mWebView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
                showView(ViewType.FAQLIST);
                refreshListView(ViewType.FAQLIST);
                goType = 2;
                return true;
            } else if (goType == 2 && sectionList.size() > 0) {
                showView(ViewType.SECTIONLIST);
                refreshListView(ViewType.SECTIONLIST);
                goType = 1;
                return true;
            }
        }
        // android app indexing
        if (isAppIndexing) {
            // These steps rebuild parent screens that were never visited: an FAQ goes to its
            // section list, and a section list goes to all sections.
            if (showType == 1 && !TextUtils.isEmpty(faqId)) {
                if (faqQuestion != null && goType != 1 && goType != 2) {
                    showFaqList(faqQuestion.getSectionId());
                    return true;
                } else if (goType == 2) {
                    showSectionList();
                    return true;
                }
            } else if (showType == 2 && !TextUtils.isEmpty(sectionPublishId)
                    && goType == 2) {
                showSectionList();
                return true;
            }
        }
        return false;
    }

    /**
     * The parameter hides the showType field; only the argument is sent. Empty user fields fall
     * back to the device id, "anonymous" and server "1".
     */
    private void goElva(int showType) {
        Intent intent = new Intent(this, ChatMainActivity.class);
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
        intent.putExtra("serverId",serverId);
        intent.putExtra("parseId", "YOUR_PARSE_ID");

        // pass custom data
        String customData = customDataStr;
        Log.o().out2("FAQActivity 到 ChatMainActivity传的是----"+customData);
        intent.putExtra("customData", customData);

        // The extra is added only when the flag is set, so the chat screen sees no key at all
        // otherwise.
        if (showConversationFlag) {
            intent.putExtra("showConversationFlag", "1");
        }
        intent.putExtra("showType", showType);
        startActivity(intent);
    }

    //question item click
    private class QuestionClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // need is set only by the yes and no buttons; the contact button just opens the chat.
            int id = view.getId();
            final boolean helpFull;
            boolean need = false;
            boolean helpFullTmp = false;
            if (id == ResUtils.getId(WebViewActivity.this, "id", "ab__faq_unhelpful_button")) {
                helpFullTmp = false;
                need = true;
            } else if (id == ResUtils.getId(WebViewActivity.this, "id", "ab__faq_helpful_button")) {
                helpFullTmp = true;
                need = true;
            } else if (id == ResUtils.getId(WebViewActivity.this, "id", "ab__faq_contact_us_button")) {
                goElva(0); // default showElva
            }

            if (need) {
                // Copied into a final local so the background Runnable can capture it.
                helpFull = helpFullTmp;
                // Ignores the vote when no local FAQ is on screen.
                if(faqQuestion == null) return;
                // Updates the in-memory rating first so the footer redraws at once in its rated
                // state, before the background save.
                faqQuestion.setIsHelpFull(helpFull ? 1 : -1);
                displayQuestionFooter();
                // The database write and the log report run off the UI thread. A helpful vote
                // sends "5", an unhelpful one "6", and failures are only printed.
                Thread t = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            elvaDbData.setIsHelpFull(faqQuestion.getFaqId(), helpFull);
                            // report the helpfulness vote
                            SendLogUtil.sendFaqLog(faqQuestion.getFaqId(), helpFull ? "5" : "6");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                t.start();

            }
        }
    }
}
