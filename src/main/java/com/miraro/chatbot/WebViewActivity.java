/*
 * Shows an FAQ answer, a block of HTML passed in by the caller, or a web page inside a WebView,
 * with a "was this helpful" footer and a button that opens the chat screen. onCreate copies intent
 * extras into fields, logs a read statistic, inflates the layout, wires the buttons and configures
 * the WebView, and then initShowMainView chooses what to load from url, args and faqId. The footer
 * reads and writes the helpful state on the shared faqQuestion field, and each vote is saved and
 * logged on a background thread. File pickers opened by page content keep a pending callback that
 * onActivityResult later answers. The static ElvaData.isInSDKPageView flag is set to true on
 * create and on resume, and set to false on destroy.
 */
package com.miraro.chatbot;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebSettings.LayoutAlgorithm;
import android.webkit.WebSettings.PluginState;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.miraro.chatbot.controller.ElvaServiceController;
import com.miraro.chatbot.core.mqtt.ABFaqNetMQTT;
import com.miraro.chatbot.core.mqtt.NetMQTT;
import com.miraro.chatbot.data.ElvaData;
import com.miraro.chatbot.data.ElvaDbData;
import com.miraro.chatbot.data.ElvaYYDbData;
import com.miraro.chatbot.db.model.Faq;
import com.miraro.chatbot.utils.ABMobileUtil;
import com.miraro.chatbot.utils.ABMqttUtil;
import com.miraro.chatbot.utils.ABNotchPhoneUtils;
import com.miraro.chatbot.utils.CommonUtils;
import com.miraro.chatbot.utils.MyWebDownLoader;
import com.miraro.chatbot.utils.ResUtils;
import com.miraro.chatbot.utils.SendLogUtil;
import com.miraro.chatbot.view.ChatServiceActivity;
import com.miraro.chatbot.utils.Constants;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class WebViewActivity extends BaseActivity {

	/**
	 * Values for the "showType" and "sourceType" extras. showType decides whether the url and
	 * contact flags are read from the extras, and sourceType decides which read statistic is
	 * logged and whether the helpful footer can appear.
	 */
	public static final int SHOW_SOUCE_TYPE_DEFAULT = 0x00; // default
	public static final int SHOW_SOURCE_TYPE_BOT = 0x01;    // came from bot
	public static final int SHOW_SOURCE_TYPE_FAQ = 0x02;
	public static final int SHOW_SOURCE_TYPE_OP = 0x03;
	public static final int SHOW_SOURCE_TYPE_SINGLE_FAQ=0x04;
	/**
	 * With REQ_TYPE_URL_ARGS, displayWebViewDirect POSTs args to url. Any other value loads url
	 * with a GET after a network check.
	 */
	public static final int REQ_TYPE_URL = 0x00;
	public static final int REQ_TYPE_URL_ARGS = 0x01;

	private ElvaDbData elvaDbData;
	private ElvaYYDbData elvaYYDbData;
	private Bundle bundle;
	private ProgressBar webProgress;
	private LinearLayout questionFooter;
	private LinearLayout ll_faq_help_left;
	private LinearLayout ll_faq_help_right;
	private TextView questionMsg;
	private TextView questionYes;
	private TextView questionNO;
	private TextView tv_faq_helpful_r;
	private TextView tv_faq_unhelpful_r;
	private TextView tv_faq_question_message_r;

	private TextView tv_faq_title;
	private TextView tv_faq_conversation;
	private LinearLayout ll_ab_faq_webview_close;
	private LinearLayout ll_faq_net_err;
	private TextView tv_net_retry;
	private WebView mWebView;
	private FrameLayout ab_faq_web_full_video;
	private View customView = null;
	private RelativeLayout rl_webview;
	/**
	 * Pending callback from the openFileChooser overloads. On devices below Lollipop it is
	 * answered and cleared by activityResultOK or activityResultCancel.
	 */
	private ValueCallback mUploadMessage;
	/**
	 * Pending callback from onShowFileChooser. On Lollipop and later it is answered and cleared by
	 * the result handlers.
	 */
	private ValueCallback<Uri[]> mFilePathCallback;
	/**
	 * Faq whose helpful state drives the footer. While it is null, the footer stays hidden and
	 * votes do nothing.
	 */
	private Faq faqQuestion;
	private String faqId;
	private String url = "";
	/**
	 * Depending on the path, args holds inline HTML, a POST body, or the marker "FromOP" that
	 * disponseFaqView and the vote thread check for.
	 */
	private String args = "";
	private String customDataStr;
	/**
	 * Defaults to BOT, so when the extras carry no showType, the url and contact flags are still
	 * read.
	 */
	private int showType = SHOW_SOURCE_TYPE_BOT;
	private int reqType;
	private boolean directConversation;
	private boolean showConversationFlag;
	private boolean showContactButtonFlag;
	private boolean hideContactButtonFlag;
	private boolean openElvaFaq;
	
	private int sourceType;
	/**
	 * Created fresh in each onResume and cancelled in onPause.
	 */
	private Timer timer;
	//the beginning of android P screen adaptation
	private LinearLayout ll_web_layout;
	/**
	 * Set once by notchAdapter and applied again on every configuration change.
	 */
	private boolean isNotch = false;
	private int type;
	// the end of android P screen adaptation

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Order matters: the extras must be read before initView uses faqId and sourceType,
		// initView inflates the layout that initLayoutView searches, and initShowMainView needs
		// both the loaded fields and the configured WebView.
		super.onCreate(savedInstanceState);
		ElvaData.isInSDKPageView=true;
		initBundleData();
		initView();
		initLayoutView();

		initControlView();
		initWebView();

		initShowMainView();
		//the beginning of android P screen adaptation
		notchAdapter();
		// the end of android P screen adaptation
	}

	private void initBundleData() {
		// The extras are copied into a new Bundle. Without extras, bundle stays null and every
		// field keeps its default.
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			bundle = new Bundle(extras);
		}
		if (null != bundle) {
			ResUtils.clearResources();
			if (bundle.containsKey("showType")) {
				showType = bundle.getInt("showType");
			}

			if (bundle.containsKey("faqId")) {
				faqId = bundle.getString("faqId");
			}

			if (bundle.containsKey("args")) {
				args = bundle.getString("args");
			}

			if (bundle.containsKey("reqType")) {
				reqType = bundle.getInt("reqType");
			}
			
			if(bundle.containsKey("sourceType")){
			  sourceType=bundle.getInt("sourceType");
			}
			
			// A non-empty "customData" extra wins, otherwise the user info's custom data is used,
			// otherwise customDataStr stays null. Example: an extra of "" with user data "x" gives
			// "x".
			String customData = "";
			if (ElvaServiceController.getInstance().getUserInfo().getCustomData() != null && !ElvaServiceController.getInstance().getUserInfo().getCustomData().equals("")) {
				customData = ElvaServiceController.getInstance().getUserInfo().getCustomData();
			}
			if (bundle.containsKey("customData")) {
				String tempCustomData = bundle.getString("customData");
				if (!CommonUtils.isEmpty(tempCustomData)) {
					customDataStr = tempCustomData;
				} else {
					if (!CommonUtils.isEmpty(customData)) {
						customDataStr = customData;
					}
				}
			} else {
				if (!CommonUtils.isEmpty(customData)) {
					customDataStr = customData;
				}
			}
			
			

			// The url and the contact and conversation flags are read only for BOT or FAQ
			// showType. For other types url stays "", so the content has to come from faqId or
			// args.
			if (SHOW_SOURCE_TYPE_BOT == showType || SHOW_SOURCE_TYPE_FAQ == showType) {
				if (bundle.containsKey("url")) {
					url = bundle.getString("url");
				}

				if (bundle.containsKey("showContactButtonFlag")) {
					showContactButtonFlag = bundle.getBoolean("showContactButtonFlag");
				}

				if (bundle.containsKey("hideContactButtonFlag")) {
					hideContactButtonFlag = bundle.getBoolean("hideContactButtonFlag");
				}

				if (bundle.containsKey("openElvaFaq")) {
					openElvaFaq = bundle.getBoolean("openElvaFaq");
				}

				if (bundle.containsKey("showConversationFlag")) {
					showConversationFlag = bundle.getBoolean("showConversationFlag");
				}

				if (bundle.containsKey("directConversation")) {
					directConversation = bundle.getBoolean("directConversation");
				}
			}
		}
	}

	private void initView() {
        // Logs one read of the FAQ, with a fixed pair of arguments for each sourceType. DEFAULT
        // logs nothing, and Integer.valueOf throws NumberFormatException if faqId is not a decimal
        // integer.
        if(!CommonUtils.isEmpty(faqId)){
          if(sourceType==SHOW_SOURCE_TYPE_FAQ){
          SendLogUtil.statisticsFaqReadedNum(Integer.valueOf(faqId), 1,2);
          }else if(sourceType==SHOW_SOURCE_TYPE_OP){
            SendLogUtil.statisticsFaqReadedNum(Integer.valueOf(faqId), 2,0);
          }else if(sourceType == SHOW_SOURCE_TYPE_BOT) {
          	SendLogUtil.statisticsFaqReadedNum(Integer.valueOf(faqId), 1,1);
          }else if(sourceType==SHOW_SOURCE_TYPE_SINGLE_FAQ) {
            SendLogUtil.statisticsSingleFaqReadedNum(Integer.valueOf(faqId), 1,2);          
          }
        }
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
		// The layout is looked up by name through ResUtils. It has to be inflated here, before
		// initLayoutView calls findViewById.
		setContentView(ResUtils.getId(WebViewActivity.this, "layout", "ab_webview"));
		ChatServiceActivity.setWebViewActivity(this);
		ABNotchPhoneUtils.setStatusBarScreen(WebViewActivity.this);
		elvaDbData = new ElvaDbData();
		elvaYYDbData = new ElvaYYDbData();
		// The FAQ push channel raises the "contact us" red dot while this screen shows.
		if (ABFaqNetMQTT.getIsOpenPushServer())
			ABFaqNetMQTT.getInstance().connect();
	}

	private void initLayoutView() {
		//the beginning of android P screen adaptation
		ll_web_layout = (LinearLayout) findViewById(ResUtils.getId(WebViewActivity.this, "id", "ll_web_layout"));
		// the end of android P screen adaptation
		rl_webview = (RelativeLayout) findViewById(ResUtils.getId(WebViewActivity.this, "id", "rl_webview"));
		// View ids are resolved by resource name at runtime rather than through R constants, so
		// renaming an id in the layout means renaming the string here as well.
		webProgress = (ProgressBar) findViewById(ResUtils.getId(WebViewActivity.this, "id", "ab__faq_progressbar"));
		mWebView = (WebView) findViewById(ResUtils.getId(WebViewActivity.this, "id", "ab__faq_web_main"));
		ab_faq_web_full_video = (FrameLayout) findViewById(ResUtils.getId(WebViewActivity.this, "id", "ab_faq_web_full_video"));

		questionFooter = (LinearLayout) findViewById(ResUtils.getId(WebViewActivity.this, "id", "ab__faq_question_footer"));
		// There are two footer variants, a left one for most languages and a right one for Arabic.
		// swShowQuestFooter shows exactly one of them.
		ll_faq_help_left = (LinearLayout) findViewById(ResUtils.getId(WebViewActivity.this, "id", "ll_faq_help_left"));
		ll_faq_help_right = (LinearLayout) findViewById(ResUtils.getId(WebViewActivity.this, "id", "ll_faq_help_right"));

		questionMsg = (TextView) findViewById(ResUtils.getId(WebViewActivity.this, "id", "ab__faq_question_footer_message"));
		questionNO = (TextView) findViewById(ResUtils.getId(WebViewActivity.this, "id", "ab__faq_unhelpful_button"));
		questionYes = (TextView) findViewById(ResUtils.getId(WebViewActivity.this, "id", "ab__faq_helpful_button"));

		tv_faq_helpful_r = (TextView) findViewById(ResUtils.getId(WebViewActivity.this, "id", "tv_faq_helpful_r"));
		tv_faq_unhelpful_r = (TextView) findViewById(ResUtils.getId(WebViewActivity.this, "id", "tv_faq_unhelpful_r"));
		tv_faq_question_message_r = (TextView) findViewById(ResUtils.getId(WebViewActivity.this, "id", "tv_faq_question_message_r"));

		ll_ab_faq_webview_close = (LinearLayout) findViewById(ResUtils.getId(WebViewActivity.this, "id", "ll_ab_faq_webview_close"));

		tv_faq_title = (TextView) findViewById(ResUtils.getId(WebViewActivity.this, "id", "tv_faq_title"));
		tv_faq_conversation = (TextView) findViewById(ResUtils.getId(WebViewActivity.this, "id", "tv_faq_conversation"));

		ll_faq_net_err = (LinearLayout) findViewById(ResUtils.getId(WebViewActivity.this, "id", "ll_faq_net_err"));
		tv_net_retry = (TextView) findViewById(ResUtils.getId(WebViewActivity.this, "id", "tv_net_retry"));

	}

	private void initControlView() {
		// hideContactButtonFlag overrides everything. Otherwise the contact button shows only when
		// showContactButtonFlag is true; for example, hide=false and show=true gives VISIBLE,
		// while hide=true gives GONE whatever show is.
		if (!hideContactButtonFlag) {
			if (showContactButtonFlag) {
				tv_faq_conversation.setVisibility(View.VISIBLE);
			} else {
				tv_faq_conversation.setVisibility(View.GONE);
			}
		} else {
			tv_faq_conversation.setVisibility(View.GONE);
		}

		// The title uses the game name when it is non-null, even if it is empty, and otherwise the
		// host app name.
		if(ElvaServiceController.getInstance().getManufacturerInfo().getGameName()!=null){
			tv_faq_title.setText(ElvaServiceController.getInstance().getManufacturerInfo().getGameName());
		}else{
			tv_faq_title.setText(ElvaServiceController.getInstance().getManufacturerInfo().getHostAppName());
		}
		

		// The retry button on the network error panel reruns the content selection once the
		// network is available.
		tv_net_retry.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				sendNetRetryReq();
			}
		});

		// The close button finishes the screen directly, while the back key first walks the
		// WebView history.
		WebViewClickListener closeClickListener = new WebViewClickListener();
		QuestionClickListener questionClickListener = new QuestionClickListener();

		ll_ab_faq_webview_close.setOnClickListener(closeClickListener);
		questionYes.setOnClickListener(questionClickListener);
		questionNO.setOnClickListener(questionClickListener);

		// All four vote buttons share one listener, which tells them apart by view id.
		tv_faq_helpful_r.setOnClickListener(questionClickListener);
		tv_faq_unhelpful_r.setOnClickListener(questionClickListener);

	}

	private void initWebView() {
		initSetWebView();
		initSetWebViewSettings();
		initSetWebViewClient();
	}

	private void initSetWebView() {
		mWebView.setWebChromeClient(new MyWebChromeClient());
		mWebView.setDownloadListener(new MyWebDownLoader(WebViewActivity.this));
		mWebView.requestFocus();
		mWebView.setBackgroundColor(Color.WHITE);
		// The progress bar starts hidden, and onProgressChanged shows it while loading progress is
		// below 60.
		if (webProgress.getVisibility() != View.GONE)
			webProgress.setVisibility(View.GONE);
	}

	@SuppressLint("NewApi")
	private void initSetWebViewSettings() {
		WebSettings webSettings = mWebView.getSettings();
		// Pages loaded over HTTPS may not pull in HTTP resources on API 21 and later.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// Older versions of Android do not set this mode,
			// so this attribute is not set here
			webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
		}
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		webSettings.setJavaScriptEnabled(true);
		webSettings.setGeolocationEnabled(true);
		webSettings.setUseWideViewPort(true);
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		webSettings.setSupportZoom(true);
		webSettings.setLayoutAlgorithm(LayoutAlgorithm.NARROW_COLUMNS);
		webSettings.setPluginState(PluginState.ON);
		// The suffix is appended directly to the default user agent string, with no separating
		// space.
		webSettings.setUserAgentString(webSettings.getUserAgentString() + "Rong/2.0");
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setBlockNetworkImage(false);
		webSettings.setAppCacheEnabled(true);
		webSettings.setAppCachePath(getApplicationContext().getDir("cache", 0).getPath());
		// File URLs are blocked. On API 16 and later, file URLs also cannot read other files or
		// other origins.
		webSettings.setAllowFileAccess(false);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			webSettings.setAllowFileAccessFromFileURLs(false);
			webSettings.setAllowUniversalAccessFromFileURLs(false);
		}
		webSettings.setDomStorageEnabled(true);
		// The cap is 1024 * 1024 * 8 = 8,388,608 bytes. The setAppCachePath call that follows
		// replaces the path set earlier.
		webSettings.setAppCacheMaxSize(1024 * 1024 * 8);
		webSettings.setAppCachePath(getApplicationContext().getCacheDir().getAbsolutePath());
		webSettings.setAppCacheEnabled(true);
		webSettings.setDatabaseEnabled(true);
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);

		// Below API 19, the database path is given explicitly under the app's data directory.
		if (Build.VERSION.SDK_INT < 19) {
			webSettings.setDatabasePath("/data/data/" + mWebView.getContext().getPackageName() + "/databases/");
		}
	}

	private void initSetWebViewClient() {
		// Every link followed inside the page stays in this WebView. The URL is recorded, the
		// footer is hidden because the FAQ body is no longer on screen, the close button is shown,
		// and true is returned because loadUrl has already been issued.
		mWebView.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {

				ABMqttUtil.setUrlFormData(url);

				questionFooter.setVisibility(View.GONE);
				if (ll_ab_faq_webview_close.getVisibility() != View.VISIBLE) {
					ll_ab_faq_webview_close.setVisibility(View.VISIBLE);
				}
				mWebView.loadUrl(url);
				return true;
			}
		});
	}

	private void initShowMainView() {

		// Selection order: empty url with non-empty args renders args as HTML. Otherwise a faqId
		// loads that FAQ, with args passed on as the "FromOP" marker. Otherwise url with args goes
		// through reqType, and as a last resort url is loaded with a GET.
		if (CommonUtils.isEmpty(url) && !CommonUtils.isEmpty(args)) {
			// Here the Faq is found by publish id, not by faqId as in disponseFaqView, and it is
			// used only for the footer and for votes.
			faqQuestion = elvaDbData.getFaqByPublishId(faqId);
			// Every literal "height:500px" in the HTML is rewritten to "height:0" before
			// rendering. The null base URL gives the page no origin.
			mWebView.loadDataWithBaseURL(null, args.replace("height:500px", "height:0"), "text/html", "utf-8", null);
			if(sourceType ==SHOW_SOURCE_TYPE_FAQ || sourceType==SHOW_SOURCE_TYPE_SINGLE_FAQ)
			  displayQuestionFooter();
		} else {
			if (!CommonUtils.isEmpty(faqId)) {
				if (!CommonUtils.isEmpty(args)) {
					disponseFaqView(faqId, args);
				} else {
					disponseFaqView(faqId, "");
				}
			} else if (!CommonUtils.isEmpty(url) && !CommonUtils.isEmpty(args)) {
				displayWebViewDirect(url, args, reqType);
			} else {
			  displayWebViewDirect(url, "", REQ_TYPE_URL);
			}
		}
	}

	/**
	 * Public entry point. The exact string "FromOP" selects the elvaYYDbData lookup, and anything
	 * else selects elvaDbData. faqQuestion is set even when no Faq is found.
	 */
	public void disponseFaqView(String faqId, String isFromOP) {
		Faq question = null;
		if (isFromOP.equals("FromOP")) {
			question = elvaYYDbData.getFaq(faqId);
		} else {
			question = elvaDbData.getFaq(faqId);
		}
		faqQuestion = question;
		showFaq(question);
	}

	private void showFaq(Faq question) {
		// The footer is hidden first and shown again only when the FAQ has a body and the source
		// type is FAQ or SINGLE_FAQ.
		questionFooter.setVisibility(View.GONE);
		if (question != null && !TextUtils.isEmpty(question.getBody())) {
		  if(sourceType ==SHOW_SOURCE_TYPE_FAQ || sourceType==SHOW_SOURCE_TYPE_SINGLE_FAQ){
	          displayQuestionFooter();
			}
			mWebView.loadDataWithBaseURL(null, question.getBody().replace("height:500px","height:0"), "text/html", "utf-8", null);
			return;
		} else {
			// If there is no stored body, the page is fetched instead, from this screen's url if
			// it has one, otherwise from the single-FAQ URL built from faqId. It is loaded with a
			// GET, since reqType 0 is REQ_TYPE_URL.
			String faqsUrl;

			if(!CommonUtils.isEmpty(url)){
				faqsUrl = url;
			}else{
				faqsUrl = NetMQTT.getSingleFAQUrl(faqId);
			}
			displayWebViewDirect(faqsUrl, "", 0);
			return;
		}
	}

	private void displayWebViewDirect(final String url, final String args, final int reqType) {
		// WebView calls must run on the UI thread. runOnUiThread runs the task at once when called
		// from that thread and posts it otherwise.
		runOnUiThread(new Runnable() {
			public void run() {
				if (REQ_TYPE_URL_ARGS == reqType) {
					// The POST path skips the network check and the error panel. args is encoded
					// with the platform default charset.
					mWebView.postUrl(url, args.getBytes());
				} else {
					// When offline, the error panel with its retry button replaces the WebView,
					// and nothing is loaded.
					if (!ABMqttUtil.isNetworkAvailable(WebViewActivity.this)) {
						setShowErrView();
					} else {
						setShowWebview();
						mWebView.loadUrl(url);
					}
				}
			}
		});
	}

	private void displayQuestionFooter() {
		// Without a Faq there is nothing to vote on, so the footer is left as it is.
		if (faqQuestion == null)
			return;
		if (questionFooter.getVisibility() != View.VISIBLE) {
			questionFooter.setVisibility(View.VISIBLE);
		}
		swShowQuestFooter();
	}

	private void swShowQuestFooter() {
		// isHelpFull 1 shows the helpful thanks, -1 shows the unhelpful message, and any other
		// value shows the question with both buttons.
		int type = faqQuestion.getIsHelpFull();
		String language = ElvaServiceController.getInstance().getUserInfo().getLanguage();
		// Only the first two characters of the language code count, so "ar_SA" becomes "ar" and
		// selects the right-aligned footer.
		int len = language.length();
		if (len > 2) {
			language = language.substring(0, 2);
		}
		if (language.equalsIgnoreCase("ar")) {
			ll_faq_help_left.setVisibility(View.GONE);
			ll_faq_help_right.setVisibility(View.VISIBLE);
			if (type == 1) {
				tv_faq_question_message_r.setText(ResUtils.getId(WebViewActivity.this, "string", "mark_helpful_toast"));
				tv_faq_helpful_r.setVisibility(View.GONE);
				tv_faq_unhelpful_r.setVisibility(View.GONE);
			} else if (type == -1) {
				tv_faq_question_message_r.setText(ResUtils.getId(WebViewActivity.this, "string", "mark_unhelpful_toast"));
				tv_faq_helpful_r.setVisibility(View.GONE);
				tv_faq_unhelpful_r.setVisibility(View.GONE);
			} else {
				tv_faq_question_message_r.setText(ResUtils.getId(WebViewActivity.this, "string", "mark_yes_no_question"));
				tv_faq_helpful_r.setVisibility(View.VISIBLE);
				tv_faq_unhelpful_r.setVisibility(View.VISIBLE);
			}
		} else {
			ll_faq_help_right.setVisibility(View.GONE);
			ll_faq_help_left.setVisibility(View.VISIBLE);
			if (type == 1) {
				questionMsg.setText(ResUtils.getId(WebViewActivity.this, "string", "mark_helpful_toast"));
				questionYes.setVisibility(View.GONE);
				questionNO.setVisibility(View.GONE);
			} else if (type == -1) {
				questionMsg.setText(ResUtils.getId(WebViewActivity.this, "string", "mark_unhelpful_toast"));
				questionYes.setVisibility(View.GONE);
				questionNO.setVisibility(View.GONE);
			} else {
				questionMsg.setText(ResUtils.getId(WebViewActivity.this, "string", "mark_yes_no_question"));
				questionNO.setVisibility(View.VISIBLE);
				questionYes.setVisibility(View.VISIBLE);
			}
		}

	}

	public void onConversationShowClick(View v) {
		// The first two branches call the same thing. The result is showType 3 whenever
		// directConversation is true, and 0 otherwise.
		if (showConversationFlag && directConversation) {
			goElva(3);
		} else if (directConversation) {
			goElva(3);
		} else {
			goElva(0);
		}
	}

	private void goElva(int showType) {
		// Starts the chat screen with the user identity, filling in defaults when values are
		// empty: device id for the user id, "anonymous" for the name, "-1" for the server id and
		// "0" for the parse id.
		Intent intent = new Intent(WebViewActivity.this, ChatMainActivity.class);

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
			serverId = "-1";
		}

		String parseId = ElvaServiceController.getInstance().getUserInfo().getParseId();
		if (CommonUtils.isEmpty(parseId)) {
			parseId = "0";
		}

		intent.putExtra("userPic", "default_player_elva");
		intent.putExtra("userName", name);
		intent.putExtra("userId", uid);
		intent.putExtra("serverId", serverId);
		intent.putExtra("parseId", parseId);

		// This may be null when neither the extras nor the user info supplied custom data.
		intent.putExtra("customData", customDataStr);
		// These two flags are sent as the string "1" and only when true. openElvaFaq is sent as a
		// boolean only when true, and openElvaWeb is always true.
		if (showConversationFlag) {
			intent.putExtra("showConversationFlag", "1");
		}
		if (directConversation) {
			intent.putExtra("directConversation", "1");
		}

		if (openElvaFaq) {
			intent.putExtra("openElvaFaq", true);
		}

		intent.putExtra("openElvaWeb", true);

		intent.putExtra("showType", showType);

		startActivity(intent);

	}

	/**
	 * Called by the FAQ push channel when an agent message arrives.
	 */
	public void startSetRefreshFaqConversationTxtRedDotView() {
		showContactRedDot(tv_faq_conversation, hideContactButtonFlag);
	}

	public void onBackArrowClick(View v) {
		exitActivity();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is always consumed. closeSelf runs only when back() returns false.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			boolean rtn = back();
			if (rtn) {
				return true;
			} else {
				closeSelf();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Walks the history backwards from one step, skipping entries whose URL equals the current
	 * one. Example: with history [A, B, B] and the current entry on the last B, step -1 is B,
	 * which is skipped, and step -2 is A, so the WebView jumps two back.
	 */
	public boolean back() {
		if (mWebView != null) {
			WebBackForwardList history = mWebView.copyBackForwardList();
			int index = -1;
			String url = null;

			String currentUrl = mWebView.getUrl();

			while (mWebView.canGoBackOrForward(index)) {
				int currentIndex = history.getCurrentIndex();
				String lastUrl = history.getItemAtIndex(currentIndex + index).getUrl();
				if (currentUrl.equals(lastUrl)) {
					index--;
				} else {
					mWebView.goBackOrForward(index);
					url = lastUrl;
					break;
				}
			}
			// When no earlier entry remains and a Faq is shown, the close button is hidden again.
			if (!mWebView.canGoBackOrForward(index)) {
				if (faqQuestion != null && ll_ab_faq_webview_close.getVisibility() == View.VISIBLE) {
					ll_ab_faq_webview_close.setVisibility(View.GONE);
				}
			}

			// No earlier entry had a different URL, so the default back behaviour of the activity
			// runs.
			if (null == url) {
        super.onBackPressed();
			}
			// Returns true whenever the WebView exists, and false only after onDestroy has set it
			// to null.
			return true;

		} else {
			return false;
		}

	}

	private void exitActivity() {

		// The soft keyboard is hidden before any navigation or close.
		ABMobileUtil.hideIMM(WebViewActivity.this);
		boolean rtn = back();
		if (!rtn) {
			closeSelf();
		}
	}

	private class WebViewClickListener implements OnClickListener {

		@Override
		public void onClick(View view) {
			int id = view.getId();
			if (id == ResUtils.getId(WebViewActivity.this, "id", "ll_ab_faq_webview_close")) {
				closeSelf();
			}
		}
	}

	private class QuestionClickListener implements OnClickListener {

		@Override
		public void onClick(View view) {
			int id = view.getId();

			boolean need = false;
			boolean helpFullTmp = false;
			
			// An unhelpful vote, from either footer variant, also shows the contact button unless
			// it is forced hidden.
			if (id == ResUtils.getId(WebViewActivity.this, "id", "ab__faq_unhelpful_button")) {
				if (!hideContactButtonFlag) {
					tv_faq_conversation.setVisibility(View.VISIBLE);
				}
				need = true;
				helpFullTmp = false;
			} else if (id == ResUtils.getId(WebViewActivity.this, "id", "ab__faq_helpful_button")) {
				need = true;
				helpFullTmp = true;
			} else if (id == ResUtils.getId(WebViewActivity.this, "id", "tv_faq_unhelpful_r")) {
				if (!hideContactButtonFlag) {
					tv_faq_conversation.setVisibility(View.VISIBLE);
				}
				need = true;
				helpFullTmp = false;
			} else if (id == ResUtils.getId(WebViewActivity.this, "id", "tv_faq_helpful_r")) {
				need = true;
				helpFullTmp = true;
			}

			if (need) {
				final boolean helpFull = helpFullTmp;
				// With no Faq loaded the vote is dropped, although the contact button may already
				// have been shown.
				if (faqQuestion == null) {
					return;
				}
				// The in-memory state is updated first, so displayQuestionFooter at once swaps the
				// buttons for the thanks message.
				faqQuestion.setIsHelpFull(helpFull ? 1 : -1);
				 if((sourceType ==SHOW_SOURCE_TYPE_FAQ) || (sourceType==SHOW_SOURCE_TYPE_SINGLE_FAQ)){
					displayQuestionFooter();
				} else {
					questionFooter.setVisibility(View.GONE);
				}
				// The database write and the log call run off the UI thread, and any exception is
				// only printed. Both branches store the vote the same way; only the log call
				// differs, with code "5" for helpful and "6" for unhelpful.
				new Thread(new Runnable() {

					@Override
					public void run() {
						try {
							if (args.equals("FromOP")) {
								elvaDbData.setIsHelpFull(faqQuestion.getFaqId(), helpFull);
								SendLogUtil.sendOpLog(faqQuestion.getFaqId(), helpFull ? "5" : "6");
							} else {
								elvaDbData.setIsHelpFull(faqQuestion.getFaqId(), helpFull);
								SendLogUtil.sendFaqLog(faqQuestion.getFaqId(), helpFull ? "5" : "6");
							}

						} catch (Exception e) {
							e.printStackTrace();
						}

					}
				}).start();
			}
		}
	}

	/**
	 * When offline, a toast is shown and the error panel stays. Otherwise the WebView panel is
	 * shown and the same selection runs again from the current fields, which can show the error
	 * panel again.
	 */
	private void sendNetRetryReq() {
		if (!ABMqttUtil.isNetworkAvailable(this)) {
			Toast.makeText(this, getString(ResUtils.getId(this, "string", "ab_net_desc")), Toast.LENGTH_SHORT).show();
		} else {
			setShowWebview();
			initShowMainView();
		}
	}

	private void setShowErrView() {
		ll_faq_net_err.setVisibility(View.VISIBLE);
		rl_webview.setVisibility(View.GONE);
	}

	private void setShowWebview() {
		ll_faq_net_err.setVisibility(View.GONE);
		rl_webview.setVisibility(View.VISIBLE);
	}

	private class MyWebChromeClient extends WebChromeClient {

		/**
		 * Leaves fullscreen video: the video view is removed from the overlay, portrait
		 * orientation is requested, and the fullscreen window flag is cleared.
		 */
		public void onHideCustomView() {
			if (customView == null)
				return;

			ab_faq_web_full_video.removeView(customView);
			ab_faq_web_full_video.setVisibility(View.GONE);
			// 恢复成Activity的请求的横竖屏
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}

		public void onShowCustomView(View view, CustomViewCallback callback) {
			// Enters fullscreen video: the page's view goes into the overlay frame above the
			// WebView, and landscape orientation and a fullscreen window are requested.
			customView = view;
			ab_faq_web_full_video.setVisibility(View.VISIBLE);
			ab_faq_web_full_video.addView(customView);
			ab_faq_web_full_video.bringToFront();
			// 设置请求的屏幕方向
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}

		public void onProgressChanged(WebView view, int progress) {
			// Progress from 0 to 59 shows the bar, and 60 to 100 hides it.
			if (60 <= progress) {
				if (View.GONE != webProgress.getVisibility()) {
					webProgress.setVisibility(View.GONE);
				}
			} else {
				if (View.VISIBLE != webProgress.getVisibility()) {
					webProgress.setVisibility(View.VISIBLE);
				}
			}
		}

		/**
		 * Legacy chooser callbacks stored in mUploadMessage and answered by FILE_CHOSE_RESULT_CODE. The keyboard is
		 * hidden and the chooser started after 100 ms. When the permission check fails, nothing is
		 * started and uploadMsg is not kept.
		 */
		public void openFileChooser(ValueCallback<Uri> uploadMsg) {
			ABMobileUtil.hideIMM(WebViewActivity.this);
			boolean isSuccess = ABMobileUtil.onActivityResultCheckSelfPermission(WebViewActivity.this, null, 3, 0, 0);
			if (isSuccess) {
				mUploadMessage = uploadMsg;
				new Thread(new Runnable() {

					public void run() {
						try {
							Thread.sleep(100);
							Intent i = new Intent(Intent.ACTION_GET_CONTENT);
							i.addCategory(Intent.CATEGORY_OPENABLE);
							i.setType("image/*");
							startActivityForResult(Intent.createChooser(i, "File Chooser"), Constants.FILE_CHOSE_RESULT_CODE);
						} catch (Exception e) {
							e.printStackTrace();
						}

					}
				}).start();
			} else {
				return;
			}
		}

		/**
		 * The acceptType argument is ignored, and the chooser accepts any MIME type.
		 */
		public void openFileChooser(ValueCallback uploadMsg, java.lang.String acceptType) {
			ABMobileUtil.hideIMM(WebViewActivity.this);
			boolean isSuccess = ABMobileUtil.onActivityResultCheckSelfPermission(WebViewActivity.this, null, 3, 0, 0);
			if (isSuccess) {
				mUploadMessage = uploadMsg;
				new Thread(new Runnable() {

					public void run() {
						try {
							Thread.sleep(100);
							Intent i = new Intent(Intent.ACTION_GET_CONTENT);
							i.addCategory(Intent.CATEGORY_OPENABLE);
							i.setType("*/*");
							startActivityForResult(Intent.createChooser(i, "File Browser"), Constants.FILE_CHOSE_RESULT_CODE);
						} catch (Exception e) {
							e.printStackTrace();
						}

					}
				}).start();
			} else {
				return;
			}
		}

		/**
		 * acceptType and capture are ignored, and only images are offered.
		 */
		public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
			ABMobileUtil.hideIMM(WebViewActivity.this);
			boolean isSuccess = ABMobileUtil.onActivityResultCheckSelfPermission(WebViewActivity.this, null, 3, 0, 0);
			if (isSuccess) {
				mUploadMessage = uploadMsg;
				new Thread(new Runnable() {

					public void run() {
						try {
							Thread.sleep(100);
							Intent i = new Intent(Intent.ACTION_GET_CONTENT);
							i.addCategory(Intent.CATEGORY_OPENABLE);
							i.setType("image/*");
							startActivityForResult(Intent.createChooser(i, "File Chooser"), Constants.FILE_CHOSE_RESULT_CODE);
						} catch (Exception e) {
							e.printStackTrace();
						}

					}
				}).start();
			} else {
				return;
			}
		}

		@TargetApi(21)
		@SuppressLint("NewApi")
		public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
			ABMobileUtil.hideIMM(WebViewActivity.this);
			boolean isSuccess = ABMobileUtil.onActivityResultCheckSelfPermission(WebViewActivity.this, null, 3, 0, 0);
			if (isSuccess) {
				// An earlier request that was never answered is cancelled with null before the new
				// callback replaces it.
				if (mFilePathCallback != null) {
					mFilePathCallback.onReceiveValue(null);
					mFilePathCallback = null;
				}
				mFilePathCallback = filePathCallback;
				// The intent comes from the page's file input parameters, so it carries the accept
				// types the page asked for.
				final Intent intent = fileChooserParams.createIntent();
				try {
					new Thread(new Runnable() {

						public void run() {
							try {
								Thread.sleep(100);
								startActivityForResult(intent, Constants.FILE_CHOSE_RESULT_CODE);
							} catch (Exception e) {
								e.printStackTrace();
							}

						}
					}).start();
				} catch (ActivityNotFoundException e) {
					e.printStackTrace();
					mFilePathCallback = null;
					return false;
				}
				// Returning true tells the WebView that this callback will be answered later.
				// false is returned when the permission check fails.
				return true;
			} else {
				mFilePathCallback = null;
				return false;
			}

		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only FILE_CHOSE_RESULT_CODE, used by every file chooser, is handled; results other than OK or
		// CANCELED are ignored.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case Constants.FILE_CHOSE_RESULT_CODE:
				activityResultOK(data, resultCode);
				break;
			default:
				break;
			}
		} else if (resultCode == RESULT_CANCELED) {
			switch (requestCode) {
			case Constants.FILE_CHOSE_RESULT_CODE:
				activityResultCancel(data, resultCode);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * On Lollipop and later, parseResult turns the result into a Uri array for onShowFileChooser.
	 * On older versions, data.getData() supplies the single Uri for the legacy callback. Either
	 * callback is cleared once it is answered.
	 */
	private void activityResultOK(Intent data, int resultCode) {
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
			// This method runs only for RESULT_CANCELED, so resultCode is never RESULT_OK here and
			// the legacy callback always receives null.
			Uri result = data == null || resultCode != RESULT_OK ? null : data.getData();
			mUploadMessage.onReceiveValue(result);
			mUploadMessage = null;
		}
	}

	//the beginning of android P screen adaptation
	private void notchAdapter() {
		// Notch detection depends on the device brand string, with a generic check on API 28 and
		// later for other brands. Other brands below API 28 keep type 0 and isNotch false, and the
		// result is applied to ll_web_layout.
		String deviceBrand = ABNotchPhoneUtils.getDeviceBrand();
		if ("vivo".equals(deviceBrand)) {
			type = 1;
			isNotch = ABNotchPhoneUtils.HasNotchVivo(WebViewActivity.this);
		} else if ("HUAWEI".equals(deviceBrand) || "HONOR".equals(deviceBrand)) {
			type = 2;
			isNotch = ABNotchPhoneUtils.hasNotchAtHuawei(WebViewActivity.this);
		} else if ("OPPO".equals(deviceBrand)) {
			type = 3;
			isNotch = ABNotchPhoneUtils.HasNotchOPPO(WebViewActivity.this);
		} else if ("Xiaomi".equals(deviceBrand)) {
			type = 4;
			isNotch = ABNotchPhoneUtils.HasNotchXiaoMi(WebViewActivity.this);
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			type = 0;
			isNotch = ABNotchPhoneUtils.hasNotchOther(WebViewActivity.this);
		}
		ABNotchPhoneUtils.onConfigurationChanged(WebViewActivity.this, isNotch, type, ll_web_layout);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Resources are reapplied for the user's language on every configuration change, for
		// example the rotation caused by fullscreen video, and the notch layout is applied again.
		ResUtils.setResourcesByLocale(this, ABMobileUtil.getDefaultForLocalLanguage(ElvaData.getInstance().getUserLanguage()));
		ABNotchPhoneUtils.onConfigurationChanged(WebViewActivity.this, isNotch, type, ll_web_layout);
	}
	// the end of android P screen adaptation
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// permissions and grantResults are parallel arrays, and every permission that was not
		// granted is collected. An empty result, such as a cancelled request, leads to no dialog.
		List<String> perms = new ArrayList<>();
		for (int i = 0; i < permissions.length; i++) {
			String perm = permissions[i];
			if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
				perms.add(perm);
			}
		}
		if (!perms.isEmpty()) {
			// A dialog offering app settings appears only when at least one denied permission can
			// no longer be requested.
			if (ABMobileUtil.somePermissionPermanentlyDenied(WebViewActivity.this, perms)) {
				ABMobileUtil.showMessageOKCancel(WebViewActivity.this, getString(ResUtils.getId(getApplicationContext(), "string", "permission_denied_message")), getString(ResUtils.getId(getApplicationContext(), "string", "setting")), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						ABMobileUtil.startAppSettings(WebViewActivity.this);
					}
				});
			}
		}
	}
	@Override
    protected void onPause() {
		super.onPause();
		// Cancelling the timer stops the delayed flag update if the screen pauses within a second
		// of resuming. pauseTimers pauses JavaScript timers for every WebView in the process, not
		// just this one.
		if (timer != null) {
			timer.cancel();
		}
		mWebView.onPause();
	    mWebView.pauseTimers();
    }
	@Override
    protected void onResume() {
        super.onResume();
    	 // One second after each resume, isInSDKPageView is set to true again, using a new Timer
    	 // each time.
    	 TimerTask task = new TimerTask(){  
		   public void run(){  
			   ElvaData.isInSDKPageView=true;
	       }  
		 };  
   timer=new Timer();  
	    timer.schedule(task,1000);  
		mWebView.onResume();
	    mWebView.resumeTimers();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The flag is cleared once this screen is gone.
        ElvaData.isInSDKPageView=false;
        try {
            // Deletes the app databases named webview.db and webviewCache.db, and a failure is
            // only printed.
            deleteDatabase("webview.db");
            deleteDatabase("webviewCache.db");
        }catch (Exception e){
            e.printStackTrace();
        }
        if (mWebView != null) {
            mWebView.clearSslPreferences();
            mWebView.clearDisappearingChildren();
            mWebView.clearAnimation();
            mWebView.clearView();
            mWebView.clearHistory();
            mWebView.clearCache(true);
            mWebView.clearFormData();
            mWebView.removeAllViews();
            mWebView.freeMemory();
            // An empty document is loaded before destroy. The field is then set to null, which
            // makes back() return false.
            mWebView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
            mWebView.destroy();
            mWebView = null;
        }
    }
}
