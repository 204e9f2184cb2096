/*
 * Shows help content in one activity: a list of FAQ sections, the FAQs of one section, or a single
 * FAQ rendered in a WebView, chosen in onCreate from the launching extras' showType. Local data
 * comes from ElvaData. When the section list, the section or the FAQ body is missing locally, a
 * remote page URL from NetMQTT is loaded into the WebView instead. goType records the level
 * reached through local data, and together with historyUrl it drives back() for both the Back key
 * and the action-bar home button. The activity registers itself on the ElvaServiceController
 * singleton and releases those references in onDestroy.
 */
package com.miraro.chatbot;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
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

import com.miraro.chatbot.controller.ElvaData;
import com.miraro.chatbot.controller.ElvaServiceController;
import com.miraro.chatbot.core.mqtt.NetMQTT;
import com.miraro.chatbot.db.model.Faq;
import com.miraro.chatbot.db.model.Section;
import com.miraro.chatbot.model.UserInfo;
import com.miraro.chatbot.utils.CommonUtils;
import com.miraro.chatbot.utils.Log;
import com.miraro.chatbot.utils.ResUtils;
import com.miraro.chatbot.utils.SendLogUtil;
import com.miraro.chatbot.view.FaqListNewAdapter;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class FAQActivity  extends Activity { 
	private Bundle bundle;
	/**
	 * Read from the extras; 1 shows one FAQ and 2 shows one section, and showMain sends any other
	 * value to the section list.
	 */
	private Integer showType = null ;
	/**
	 * Publish id for showType 1; also the fallback id for the remote single-FAQ URL and the faqId
	 * parameter of the self-service post.
	 */
	private String faqId = "";
	/**
	 * Section publish id for showType 2; also used to build the remote section URL when the
	 * section is not found locally.
	 */
	private String sectionPublishId = "";
	/**
	 * Passed unchanged as the customData extra when goElva opens the chat screen.
	 */
	String customDataStr = "";
	public enum ViewType { SECTIONLIST, FAQLIST, FAQDETAIL }
	private RelativeLayout listViewLayout, webviewContainer;
	private ProgressBar webProgress;
	public ListView faqListView;
	private WebView mWebView;
	private LinearLayout questionFooter;
	private TextView questionMsg, questionNO, questionYes, questionGoElva;
	/**
	 * Adapter sources for the list view; back() checks their sizes before returning to a list
	 * level.
	 */
	private List<Section> sectionList = new ArrayList<Section>();
	private List<Faq> faqList = new ArrayList<Faq>();
	/**
	 * The FAQ last rendered from its local body; the footer reads and writes its helpful state,
	 * and back() re-renders it.
	 */
	private Faq faqQuestion;
	/**
	 * Starts at 0, and showSectionList sets 1 only when local sections exist, so back() treats 0
	 * and 1 alike as the top level.
	 */
	private int goType; // 页面返回标识1：列表页为按钮  2：分类faq列表 3：单个faq页面 
	private ElvaData elvaData;
	/**
	 * While true, the outer WebChromeClient ignores progress so a local HTML body never shows the
	 * progress bar.
	 */
	private boolean isFaqWeb; // faqweb :true ,普通web:false
	/**
	 * URLs of links followed inside the WebView, in click order; back() trims it as it steps back.
	 */
	private List<String> historyUrl = new ArrayList<String>();
	private boolean hideSelferviceInterface;
	private boolean hideContactCustomer;
	/**
	 * Checked first by displayQuestionFooter(); when false the feedback footer is never shown.
	 */
	private boolean displayQuestionFooter = true;

	@Override  
    protected void onCreate(Bundle savedInstanceState) {  
		Log.o().out1("FAQActivity onCreate()1");
		super.onCreate(savedInstanceState);
    	// A null extras, a null copy, or no showType key each finish the activity and return
    	// before any layout is set, so showMain never unboxes a null showType.
    	Bundle extras = getIntent().getExtras();
    	if (extras != null){
	    	bundle = new Bundle(extras);
    		if (null != bundle){
    			if(bundle.containsKey("showType")){
	    			showType = bundle.getInt("showType");
	    			// Fallbacks: userId becomes the device id when the user id is null or empty,
	    			// serverId becomes "-1" and userName "anonymous".
	    			UserInfo userInfo = ElvaServiceController.getInstance().getUserInfo();
					String deviceId = ElvaServiceController.getInstance().getDeviceInfo().getDeviceId();
					String userId ="";
					if (userInfo != null && userInfo.getUserId() != null 
							&& !userInfo.getUserId().equals("")) {
						userId = userInfo.getUserId();
					}else{
						userId = deviceId;
					}
					String serverId = "-1";
					if(userInfo != null && userInfo.getServerId() != null 
							&& !userInfo.getServerId().equals(""))
					{
						serverId = userInfo.getServerId();
					}
					String userName = "anonymous";
					if(userInfo != null && userInfo.getUserName() != null 
							&& !userInfo.getUserName().equals(""))
					{
						userName = userInfo.getUserName();
					}
					
					// Only showType 1 and 2 write these defaults back into the shared UserInfo
					// (with parseId "0") and read the id, customData and hide flags; other values
					// keep the fields' initial values.
					if( 1 == showType || 2 == showType){
						if(userInfo != null){
							userInfo.setUserName(userName);
							userInfo.setUserId(userId);
							userInfo.setServerId(serverId);
							userInfo.setParseId("0");
						}
						if( 1 == showType ){
							if(bundle.containsKey("faqId")){
				                faqId = bundle.getString("faqId");
				            }
						}else{
							if(bundle.containsKey("sectionPublishId")){
				    			sectionPublishId = bundle.getString("sectionPublishId");
				    		}
						}
						
						 // 获取自定义customData string值 1.接收参数
		                if(bundle.containsKey("customData")){
		                	customDataStr =  bundle.getString("customData");
		                	Log.o().out2("进入到faq~,从得到的customData:----" + customDataStr);
		                }
		                // 隐藏自助服务界面按钮2.控制显示
		                if( bundle.containsKey("hideSelferviceInterface") ){
		                	hideSelferviceInterface =  bundle.getBoolean("hideSelferviceInterface");
		                }
		                // 隐藏联系客服按钮2.控制显示
		                if( bundle.containsKey("hideContactCustomer") ){
		                	hideContactCustomer =  bundle.getBoolean("hideContactCustomer");
		                }
					}
    			}else{
    				Log.o().out1("FAQActivity onCreate() showType = null");
    				finish();
    				return;
    			}
	    	}else{
    			Log.o().out1("FAQActivity onCreate() bundle = null");
    			finish();
    			return;
    		}
	    }else{
			Log.o().out1("FAQActivity onCreate() extras = null");
			finish();
			return;
		}	
		Log.o().out1("FAQActivity onCreate() getParams ok");
		
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        this.setContentView(ResUtils.getId(this, "layout", "ab__faq"));
		
		// The singleton references let other code reach this screen; currentActivity is claimed
		// only when no other activity holds it.
		ElvaServiceController.getInstance().faqActivity = this;
		if(ElvaServiceController.getInstance().currentActivity == null){
			ElvaServiceController.getInstance().currentActivity = this;
		}
		// The up arrow is handled as android.R.id.home in onOptionsItemSelected.
		if(Build.VERSION.SDK_INT >= 11){
			getActionBar().setDisplayHomeAsUpEnabled(true);
		}
		
		listViewLayout = (RelativeLayout)findViewById(ResUtils.getId(this, "id", "ab__faq_list_container"));
		faqListView = (ListView)findViewById(ResUtils.getId(this, "id","ab__faq_list"));
		webviewContainer = (RelativeLayout)findViewById(ResUtils.getId(this, "id", "ab__faq_web_container"));
		mWebView = (WebView)findViewById(ResUtils.getId(this, "id","ab__faq_web_main"));
		questionFooter = (LinearLayout)findViewById(ResUtils.getId(this, "id", "ab__faq_question_footer"));
		questionMsg = (TextView)findViewById(ResUtils.getId(this, "id", "ab__faq_question_footer_message"));
		questionNO = (TextView)findViewById(ResUtils.getId(this, "id", "ab__faq_unhelpful_button"));
		questionYes = (TextView)findViewById(ResUtils.getId(this, "id", "ab__faq_helpful_button"));
		questionGoElva = (TextView)findViewById(ResUtils.getId(this, "id", "ab__faq_contact_us_button"));
		// One listener serves all three footer buttons and dispatches on the clicked view's id.
		QuestionClickListener questionClickListener = new QuestionClickListener();
		questionYes.setOnClickListener(questionClickListener);
		questionNO.setOnClickListener(questionClickListener);
		questionGoElva.setOnClickListener(questionClickListener);
		webProgress = (ProgressBar)findViewById(ResUtils.getId(this, "id", "ab__faq_progressbar"));
		webProgress.setVisibility(View.GONE);
		
		elvaData = new ElvaData();
		
		// Called last because every show path touches the views looked up above.
		showMain();
    }

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Compared with this so that a newer instance which already replaced the references is not
		// cleared.
		if(ElvaServiceController.getInstance().faqActivity == this){
			ElvaServiceController.getInstance().faqActivity = null;
		}
		if(ElvaServiceController.getInstance().currentActivity == this){
			ElvaServiceController.getInstance().currentActivity = null;
		}
	}

	/**
     * 默认显示列表
     */
    private void showMain(){
    	// showType 2 with an empty sectionPublishId falls to the section list; for example
    	// showType 2 and sectionPublishId "" call showSectionList().
    	if( showType == 1 ){ //显示一条faq:publishId
    		showFaqByPublishId(faqId);
        }else if( showType == 2 && !TextUtils.isEmpty(sectionPublishId) ){//显示一个sction下的faq对象
        	showFaqList(sectionPublishId);
        }else{
        	showSectionList();
        }
    }
	
    
    /**
	 * 显示帮助类别 
	 */
	public void showSectionList(){
		// With no local sections the remote FAQ index is loaded and goType stays unchanged, so
		// back() does not return to a list from that page.
		runOnUiThread(new Runnable(){
			public void run(){
				try{
					showView( ViewType.SECTIONLIST );//默认显示Faq列表
					sectionList = elvaData.getAllSection();
					if(sectionList == null || sectionList.size() == 0){
						String faqsUrl = NetMQTT.getFAQsUrl();
						// reqType 0 makes displayWebViewDirect do a plain loadUrl.
						displayWebViewDirect(0, 90, 620, 853, faqsUrl, "", 0);
						getOverflowMenu();
						return;
					}
					refreshListView(ViewType.SECTIONLIST);
					goType = 1;
				}catch(Exception e){
					e.printStackTrace();
				}								
			}
		});	
	}
	
	/**
	 * 显示分类详情
	 * @param sectionId
	 */
	public void showFaqList(String sectionId){
		// A null lookup result is passed on; the overload then loads the remote section page.
		Section section = elvaData.getSection(sectionId);
		showFaqList(section);
	}
    
	/**
	 * 显示faq分类下的问题和解答列表
	 * @param section
	 */
	public void showFaqList(Section section){
		runOnUiThread(new Runnable(){
			public void run(){
				try{					
					if (section == null){
						// The remote URL is built from the sectionPublishId field, not from the
						// section argument.
						String faqsUrl = NetMQTT.getFAQSectionUrl(sectionPublishId);
						displayWebViewDirect( 0, 90, 620, 853, faqsUrl, "", 0);
						getOverflowMenu();
						return;
					}	
					showView(ViewType.FAQLIST);
					faqList = elvaData.getFaqListBySectionId(section.getSectionId());
					// An empty local list leaves the empty list layout showing and goType
					// unchanged.
					if( faqList == null || faqList.size() == 0 ){
						return;
					}
					refreshListView(ViewType.FAQLIST);
					goType = 2;
				}catch(Exception e){
					e.printStackTrace();
				}
							
			}
		});		
	}
	
	// 通过faqId显示
	public void showFaq(String faqId){
		// Looks up by FAQ id, whereas showFaqByPublishId looks up by publish id; both lead to the
		// same rendering.
		Faq que = elvaData.getFaq(faqId);
		showFaq(que);
	}
	
	// 默认显示
    private void showFaqByPublishId(String publishId){
		Faq que = elvaData.getFaqByPublishId(publishId);
		showFaq(que);		
	}
	
	private void showFaq(Faq que){		
		runOnUiThread(new Runnable(){
			public void run(){
				try{
					showView(ViewType.FAQDETAIL);
					// Without a local body the remote page is built from que's faqId, or from the
					// faqId field of the launching extras when no FAQ was found.
					if( que == null || TextUtils.isEmpty(que.getBody()) ){
						if( questionFooter.getVisibility() != View.GONE ){
							questionFooter.setVisibility( View.GONE );
						}
						String faqsUrl = NetMQTT.getSingleFAQUrl(que == null ? faqId : que.getFaqId());
						displayWebViewDirect(0, 90, 620, 853, faqsUrl, "", 0);
						getOverflowMenu();
						// goType moves from 2 to 3 only when coming from a FAQ list, so back() can
						// return to that list; an FAQ opened directly leaves goType at 0.
						if(goType == 2){
							goType = 3;
						}
						return;
					}
					// Stored before displayQuestionFooter(), which reads its helpful state.
					faqQuestion = que;
					isFaqWeb = true;
					setWebView();
					// The body is rendered as UTF-8 HTML with no base URL.
					mWebView.loadDataWithBaseURL(null, que.getBody(), "text/html", "utf-8",null);
					displayQuestionFooter();
					getOverflowMenu();
					if(goType == 2){
						goType = 3;
					}
				}catch(Exception e){
					e.printStackTrace();
				}
								 
			}
		});		
	}
    
    
    private void displayQuestionFooter(){
    	if( !displayQuestionFooter ){
    		return;
    	}
		if(questionFooter.getVisibility() != View.VISIBLE){
			questionFooter.setVisibility(View.VISIBLE);
		}
		
		// 1 means marked helpful, -1 marked unhelpful, anything else unanswered; the contact
		// button is hidden in all three cases.
		int type = faqQuestion.getIsHelpFull();
	
		if(type == 1){
			questionMsg.setText(ResUtils.getId(this, "string", "hs__mark_helpful_toast"));
			questionGoElva.setVisibility(View.GONE);
			questionYes.setVisibility(View.GONE);
			questionNO.setVisibility(View.GONE);			
		}else if(type == -1){
			questionMsg.setText(ResUtils.getId(this, "string", "hs__mark_unhelpful_toast"));
			questionGoElva.setVisibility(View.GONE);
			questionYes.setVisibility(View.GONE);
			questionNO.setVisibility(View.GONE);			
		}else{
			questionMsg.setText(ResUtils.getId(this, "string", "hs__mark_yes_no_question"));
			questionGoElva.setVisibility(View.GONE);
			questionNO.setVisibility(View.VISIBLE);
			questionYes.setVisibility(View.VISIBLE);			
		}
    }

	/**
	 * Runs before every load and installs fresh clients each time, replacing the ones set by
	 * earlier loads.
	 */
	private void setWebView(){
		mWebView.requestFocus();
    	WebSettings settings = mWebView.getSettings();
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        settings.setJavaScriptEnabled(true);
        settings.setAppCacheEnabled(true);
        String appCaceDir = getApplicationContext().getDir("cache", Context.MODE_PRIVATE).getPath();
        settings.setAppCachePath(appCaceDir);   
        settings.setAllowFileAccess(true);
        mWebView.setBackgroundColor(Color.WHITE);
        if(webProgress.getVisibility() != View.GONE){
			webProgress.setVisibility(View.GONE);
		}
		//如果不设置WebViewClient，请求会跳转系统浏览器
        mWebView.setWebViewClient(new WebViewClient(){
        	// Each followed link hides the feedback footer, is appended to historyUrl and loads in
        	// this same WebView; returning true keeps it from opening an outside browser.
        	public boolean shouldOverrideUrlLoading(WebView view, String url){        		
        		if(questionFooter.getVisibility() != View.GONE){
					questionFooter.setVisibility( View.GONE );
				}
        		historyUrl.add(url);
        		
                view.loadUrl(url);
                // This client ignores isFaqWeb, so pages reached by links from a local FAQ still
                // show the progress bar.
                view.setWebChromeClient( new WebChromeClient(){
                	@Override
                    public void onProgressChanged(WebView view, int newProgress){
						// The bar shows below 80 percent and hides from 80 on: progress 50 shows
						// it, 85 hides it.
						if( 80 <= newProgress) {
							if(View.GONE != webProgress.getVisibility()){
								webProgress.setVisibility(View.GONE);
							}
						}else{
							if(View.VISIBLE != webProgress.getVisibility()){
								webProgress.setVisibility(View.VISIBLE);
							}
						}
                	}        		
                }  );  
                return true;
        	}
        });
        
        mWebView.setWebChromeClient( new WebChromeClient(){
        	@Override
			public void onProgressChanged(WebView view, int newProgress){
        		// Replaced by the inner client once a link is followed.
        		if(isFaqWeb) return;
				if( 80 <= newProgress ) {
					if(View.GONE != webProgress.getVisibility()){
						webProgress.setVisibility(View.GONE);
					}
				}else{
					if(View.VISIBLE != webProgress.getVisibility()){
						webProgress.setVisibility(View.VISIBLE);
					}
				}
        	}
        } );
	}
	
	/**
	 * Only url, args and reqType are read here.
	 */
	private void displayWebViewDirect( final int x, final int y, final int width, final int height, final String url, final String args, final int reqType ){
		runOnUiThread(new Runnable(){
			public void run(){
				showView(ViewType.FAQDETAIL);
				isFaqWeb = false;
				setWebView();
				// reqType 1 posts args as the request body bytes through postUrl; any other value
				// issues a GET and ignores args.
				if(1== reqType){
					mWebView.postUrl(url,args.getBytes());  
				}else{
					mWebView.loadUrl(url);
				}
			}
		});		
	}
	
	private String getStyledBody(Faq que){
		return que.getBody();
	}
	
	private void refreshListView( final ViewType viewType ){			
		runOnUiThread(new Runnable(){
			public void run(){
				try{
					if( viewType == ViewType.SECTIONLIST ){
						// A new adapter is built on each refresh, and setSelection(0) scrolls the
						// list back to the top.
						faqListView.setAdapter(new FaqListNewAdapter(FAQActivity.this, sectionList));
					}else{
						faqListView.setAdapter(new FaqListNewAdapter(FAQActivity.this, faqList));
					}
					faqListView.setSelection(0);
				}catch(Exception e){}				
			}
		});	
	}
	
	private void getOverflowMenu() {
        try {
        	ViewConfiguration config = ViewConfiguration.get(this);
            // Clearing ViewConfiguration's private sHasPermanentMenuKey through reflection makes
            // the action bar show its overflow button even on devices with a hardware menu key;
            // any failure is only printed.
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            if(menuKeyField != null) {
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
	
	
	private void showView( ViewType viewType ){		
		if( viewType == ViewType.FAQDETAIL ){
			if(listViewLayout.getVisibility() != View.GONE){
				listViewLayout.setVisibility(View.GONE);
			}
			if(webviewContainer.getVisibility() != View.VISIBLE){
				webviewContainer.setVisibility(View.VISIBLE);
			}			
		}else{
			if(listViewLayout.getVisibility() != View.VISIBLE){
				listViewLayout.setVisibility(View.VISIBLE);
			}
			if(webviewContainer.getVisibility() != View.GONE){
				webviewContainer.setVisibility(View.GONE);
			}
			// Both list modes also hide the feedback footer, which belongs only to the detail
			// view.
			if(questionFooter.getVisibility() != View.GONE){
				questionFooter.setVisibility(View.GONE);
			}			
		}
	}
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
		// With hideContactCustomer set, no menu is inflated, but returning true still shows a menu
		// so onPrepareOptionsMenu can add the self-service item.
		if(!hideContactCustomer){
			getMenuInflater().inflate( ResUtils.getId(this, "menu", "menu_chat_main"), menu);
		}
        return true;
    }
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu){		
		// Item 999 is added in group 1, so removing group 1 first stops repeated prepares from
		// stacking duplicate items.
		menu.removeGroup(1);//先移除之前添加的菜单组，再重新添加
		//判断是否增加自助服务界面按钮2
		if(ElvaServiceController.getInstance().SSIFlag&&!hideSelferviceInterface){
			menu.add( 1, 999, 1, this.getString(ResUtils.getId(this, "string", "self_service_interface")) );
		}
		
		return true;
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The inflated menu's action_settings item opens the chat screen.
        if (id == ResUtils.getId(this, "id", "action_settings")) {
        	goElva();
        	return true;
        }
        
		//点击自助服务界面按钮的响应
		if( id == 999 ){	
			// 如果正在显示提交解决差评界面则隐藏界面
			if(questionFooter.getVisibility() != View.GONE){
				questionFooter.setVisibility(View.GONE);
			}			
			StringBuilder hashString = new StringBuilder();
			// uid
			String uid = ElvaServiceController.getInstance().getUserInfo().getUserId();
			// serverId
			String servierId = ElvaServiceController.getInstance().getUserInfo().getServerId();
			// appId
			String appId = ElvaServiceController.getInstance().getManufacturerInfo().getAppId();
			// timestamp
			Long nowTime = System.currentTimeMillis();
			// The same nowTime value goes into both the hash and the timestamp parameter, so the
			// two always match.
			hashString.append(Long.toString(nowTime)).append(uid).append("SSI_SIGN_KEY_PLACEHOLDER").append(servierId).append(appId);
			String authKey = CommonUtils.md5(hashString.toString());
			
			// sig=32位md5(timestamp + uid + key + serverId + appId)
			StringBuilder argsBuilder = new StringBuilder();
			argsBuilder.append("uid=").append(uid).append("&")
			.append("serverId=").append(servierId).append("&")
			.append("sig=").append(authKey).append("&")
			.append("appId=").append(appId).append("&")
			.append("timestamp=").append(Long.toString(nowTime)).append("&")
			.append("faqId=").append(faqId);
			String args = argsBuilder.toString();
			// The post is one-shot: once SSIFlag is cleared, the next onPrepareOptionsMenu leaves
			// out item 999.
			mWebView.postUrl(ElvaServiceController.getInstance().SSIUrl, args.getBytes());
			// 点击过设置为false
			ElvaServiceController.getInstance().SSIFlag = false;
			ElvaServiceController.getInstance().SSIUrl = "";
			
			return true;
		}  
        
		if(id == android.R.id.home){
			// back() steps through the levels within this activity; only when it has nothing left
			// does home close the activity.
			boolean rtn = back();
			if(rtn){
				return true;
			}
			this.finish();
			return true;
		}
        return super.onOptionsItemSelected(item);
    }

	public boolean onKeyDown(int keyCode, KeyEvent event){
		// When back() returns false, the default handling runs and closes the activity.
		if(keyCode==KeyEvent.KEYCODE_BACK){
    		boolean rtn = back();
            if(rtn){
                return true;
            }
    	}
		return super.onKeyDown(keyCode, event);
	}
  
	public boolean back(){
		// Example: after clicking links A then B, historyUrl [A, B] becomes [B] and the WebView
		// goes back one page. At size 1 a locally rendered FAQ is shown again and the list is
		// cleared; with no such FAQ the checks fall through to goType.
		if (mWebView != null && mWebView.canGoBack() && historyUrl.size() > 0){
            if( historyUrl.size() > 1 ){
            	historyUrl.remove(historyUrl.size()-2 );
            	mWebView.goBack();
            	return true;
            }else{
            	if( faqQuestion != null ){
            		historyUrl.clear();
            		showFaq(faqQuestion);
            		return true;
            	}
            }         
        }
		
		// Level 3 returns to the FAQ list and level 2 to the section list, each only if that list
		// still has entries. The WebView is blanked first so the old FAQ does not linger.
		if(goType > 1){
			if(goType == 3 && faqList.size() > 0){
				mWebView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
				showView(ViewType.FAQLIST);
				refreshListView(ViewType.FAQLIST);
				goType = 2;
				return true;
			}
			if(goType == 2 && sectionList.size() > 0){
				showView(ViewType.SECTIONLIST);
				refreshListView(ViewType.SECTIONLIST);
				goType = 1;
				return true;				
			}			
		}
		return false;
	}
	
	private void goElva(){
		Intent intent = new Intent(FAQActivity.this, ChatMainActivity.class);
		// Unlike onCreate, an empty server id falls back to "1" here; the chat screen is opened
		// with showType 0 and a fixed picture name.
		String pic = "default_player_elva";
		String uid = ElvaServiceController.getInstance().getUserInfo().getUserId();
		if(CommonUtils.isEmpty(uid)){
			uid = ElvaServiceController.getInstance().getDeviceInfo().getDeviceId();
		}
		String name = ElvaServiceController.getInstance().getUserInfo().getUserName();		
		if(CommonUtils.isEmpty(name)){
			name = "anonymous";
		}
		String serverId = ElvaServiceController.getInstance().getUserInfo().getServerId();
		if(CommonUtils.isEmpty(serverId)){
			serverId = Integer.toString(1);
		}
		
		intent.putExtra("userName", name );
		intent.putExtra("userPic", pic);
		intent.putExtra("userId", uid);
		intent.putExtra("serverId", serverId);
		intent.putExtra("parseId", "PARSE_ID_PLACEHOLDER");
		String customData = customDataStr;
		Log.o().out2("FAQActivity 到 ChatMainActivity传的是----" + customData);
		intent.putExtra("customData", customData);
		intent.putExtra("showType", 0);
		FAQActivity.this.startActivity(intent);
	}
	
	private class QuestionClickListener implements View.OnClickListener{
		
		/**
		 * Unhelpful and helpful record a vote; contact opens chat without voting.
		 */
		public void onClick(View view){			
			int id = view.getId();
			boolean need = false;
			boolean helpFullTmp = false;
			if(id == ResUtils.getId( FAQActivity.this, "id", "ab__faq_unhelpful_button")){
				need = true;
		    }else if(id == ResUtils.getId( FAQActivity.this, "id", "ab__faq_helpful_button")){
		    	need = true;
		    	helpFullTmp = true;
		    }else if(id == ResUtils.getId( FAQActivity.this, "id", "ab__faq_contact_us_button")){
		    	goElva();
		    }
			
			if(need){
				final boolean helpFull = helpFullTmp;
				// The local state is updated first so the footer switches to the thank-you text at
				// once. Saving the vote and sending the log ("5" helpful, "6" unhelpful) run on a
				// new thread so the click handler does not wait for them.
				faqQuestion.setIsHelpFull(helpFull ? 1 : -1);
				displayQuestionFooter();
				new Thread(new Runnable() { 
					public void run() {
					    try {
					    	elvaData.setIsHelpFull(faqQuestion.getFaqId(), helpFull);
					    	SendLogUtil.sendFaqLog(faqQuestion.getFaqId(), helpFull ? "5" : "6");
					    } catch (Exception e) {
					        e.printStackTrace();
					    }
					}
				}).start();
			}
		}
	}
}
