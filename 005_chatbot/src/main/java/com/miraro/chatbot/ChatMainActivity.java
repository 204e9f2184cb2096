/*
 * Hosts a support chat screen with four entry modes chosen by the "showType" launch extra: 0 opens
 * the chat view, 1 one FAQ page, 2 the FAQ list and 3 the VIP chat view. onCreate merges the
 * launch extras into the shared UserInfo, builds the layout and calls showMainScreen. The chosen
 * show method binds the views, wires the input watcher, and then either starts a RunTask or
 * RunTask2 worker thread or loads a URL into the embedded WebView. Messages live in two lists,
 * msgDataList for the bot chat and conversationDataList for the conversation, and
 * isShowConversation decides which one the single ListView draws; refreshConversationFlag switches
 * between them and drives the header button and badge. Text and image URLs go out through
 * NetController as command objects, and the refresh methods post incoming items to the UI thread.
 * Picked gallery images are shrunk, saved as PNG, shown as a local preview and uploaded on an
 * UploadTask thread that reports back through getUploadResult.
 */
package com.miraro.chatbot;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jauker.widget.BadgeView;
import com.miraro.chatbot.controller.ElvaData;
import com.miraro.chatbot.controller.ElvaServiceController;
import com.miraro.chatbot.controller.NetController;
import com.miraro.chatbot.core.mqtt.NetMQTT;
import com.miraro.chatbot.core.sfsapi.RunTask;
import com.miraro.chatbot.core.sfsapi.RunTask2;
import com.miraro.chatbot.core.sfsapi.UploadTask;
import com.miraro.chatbot.db.model.Faq;
import com.miraro.chatbot.model.ChatMsg;
import com.miraro.chatbot.model.UserInfo;
import com.miraro.chatbot.net.command.CBConversationCommand;
import com.miraro.chatbot.net.command.CBEvaluationCommand;
import com.miraro.chatbot.net.command.CBLogoutCommand;
import com.miraro.chatbot.net.command.CBPlayerSendMsgCommand;
import com.miraro.chatbot.utils.CommonUtils;
import com.miraro.chatbot.utils.FileType;
import com.miraro.chatbot.utils.Log;
import com.miraro.chatbot.utils.ResUtils;
import com.miraro.chatbot.view.AndroidBug5497Workaround;
import com.miraro.chatbot.view.ChatBotMsgListNewAdapter;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Back presses and the back arrow both go to exitActivity, whose result depends on isShowFAQMode,
 * isShowConversation, conversationType and isWebViewOpen, so these flags must stay in step with
 * what is on screen.
 */
public class ChatMainActivity extends Activity {
	//view container.
	private LinearLayout actionBarTop;
	private LinearLayout replayBar;
	private ProgressBar mainProgress;
	public RelativeLayout webviewContainer;
	private WebView mWebView;
	private ProgressBar webProgress;
	public ListView msgListView;
	/**
	 * True while the WebView container is showing; exitActivity and refreshConversationFlag(3)
	 * read it to decide whether to hide the page or skip the badge.
	 */
	private boolean isWebViewOpen = false;
	/**
	 * Set by showWebView and showListView; in non-FAQ mode it makes back log out and finish
	 * instead of only hiding the page.
	 */
	private boolean isDirectShowFAQ = false;
	
	private ImageButton backButton;
	private ImageButton manuButton;
	private ImageButton msgShowButton;
	private ImageButton conversationShowButton;
	private ImageButton sendButton;
	private ImageButton uploadImgButton;
	/**
	 * Badge shown on the conversation button only when refreshConversationFlag is called with type
	 * 3.
	 */
	BadgeView badgeView ;
	private RelativeLayout bottomArena;
	private EditText contentEditText;
	private TextView mainTitle;
	/**
	 * Bot chat messages in display order; a new ChatBotMsgListNewAdapter is built over this list
	 * on each redraw.
	 */
	private ArrayList<ChatMsg> msgDataList = new ArrayList<ChatMsg>();
	/**
	 * Conversation messages, including evaluation rows with direct 10;
	 * getLastestConversationTimeStamp scans this list.
	 */
	private ArrayList<ChatMsg> conversationDataList = new ArrayList<ChatMsg>();
	/**
	 * Filled from a '|'-joined string by setActionReplyList and cleared on each text send or quick
	 * reply.
	 */
	private ArrayList<String> actionList = new ArrayList<String>();
	private ArrayList<String> replyList = new ArrayList<String>();
	
	/**
	 * Copy of the launch extras, kept for reading parameters in onCreate.
	 */
	protected Bundle bundle;
	public boolean interfaceWaitingFlag = false;
	/**
	 * Chooses the list the ListView shows; refresListView and refresConversationListView return
	 * early when it does not match them.
	 */
	public boolean isShowConversation = false;
	/**
	 * True when the conversation was opened with the header button; back then returns to the bot
	 * chat instead of logging out.
	 */
	public boolean conversationType = false;
	/**
	 * Whether the header conversation button should be visible; only refreshConversationFlag sets
	 * it.
	 */
	public boolean isShowConversationBtn = false;
	/**
	 * Entry mode from the launch extras: 0 chat, 1 single FAQ, 2 FAQ list, 3 VIP chat; any other
	 * value makes showMainScreen build nothing.
	 */
	private int showType = 0;
	/**
	 * Set when unread conversation messages make the badge appear; cleared when the conversation
	 * is opened.
	 */
	private boolean isFlick = false;
	private String faqId = "";
	private String appId = "";
	/**
	 * True in FAQ mode, entered through mode 1 or the settings menu item; it enables the options
	 * menu and changes the back handling.
	 */
	private boolean isShowFAQMode =false;
	private String lastestUrl;
	private String tempgetimgurl = "";
	/**
	 * Picture key stored into UserInfo for the player in modes 0 and 3.
	 */
	private String player_elva_pic = "default_player_elva";
	/**
	 * Local FAQ store read by displayFaq; created in onCreate before any view is shown.
	 */
	private ElvaData elvaData;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Portrait is fixed before any layout work begins.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		Log.o().out1("ChatMainActivity onCreate()1");
		// Without extras only super.onCreate runs, so no views are bound and the screen stays
		// empty.
		Bundle extras = getIntent().getExtras();
		if (extras != null)
		{
			bundle = new Bundle(extras);
			if (null != bundle)
			{
				// get params,such as showType.
				if (bundle.containsKey("showType"))
				{
					showType = bundle.getInt("showType");
				} else
				{
					showType = 0;
				}
				UserInfo userInfo = ElvaServiceController.getInstance().getUserInfo();
				String deviceId = ElvaServiceController.getInstance().getDeviceInfo().getDeviceId();
				// userId, serverId and userName each fall back from UserInfo to a default, namely
				// the device id, "-1" and "anonymous". E.g. an empty user id on a device with id
				// D1 gives D1. These values are used only when the extras lack the matching key.
				String userId = "";
				if (userInfo==null||userInfo.getUserId()==null||userInfo.getUserId().equals(""))
				{
					userId = deviceId;
				} else
				{
					userId = userInfo.getUserId();
				}
				String serverId = "-1";
				if (userInfo==null||userInfo.getServerId()==null||userInfo.getServerId().equals(""))
				{
					serverId = "-1";
				} else
				{
					serverId = userInfo.getServerId();
				}
				String userName = "anonymous";
				if (userInfo==null||userInfo.getUserName()==null||userInfo.getUserName().equals(""))
				{
					userName = "anonymous";
				} else
				{
					userName = userInfo.getUserName();
				}
				
				// Only modes 0 and 3 write into the shared UserInfo. An extra in the bundle wins
				// over the fallback computed above, and customData and parseId are reset to empty
				// when they are absent.
				if (3==showType||0 == showType)
				{
					if (bundle.containsKey("userName"))
					{
						userInfo.setUserName(bundle.getString("userName"));
					} else {
						userInfo.setUserName(userName);
					}
					userInfo.setUserPic(player_elva_pic);
					if (bundle.containsKey("userId"))
					{
						userInfo.setUserId(bundle.getString("userId"));
					} else {
						userInfo.setUserId(userId);
					}
					if (bundle.containsKey("serverId"))
					{
						userInfo.setServerId(bundle.getString("serverId"));
					} else {
						userInfo.setServerId(serverId);
					}
					if (bundle.containsKey("customData"))
					{
						String temCustomData = bundle.getString("customData");
						userInfo.setCustomData(temCustomData);
					}else{
						userInfo.setCustomData("");
					}
					if (bundle.containsKey("parseId"))
					{
						userInfo.setParseId(bundle.getString("parseId"));
					}else{
						userInfo.setParseId("");
					} 
					// The conversation flag is only written in chat mode and defaults to "0".
					if (0 == showType )
					{
						if (bundle.containsKey("showConversationFlag"))
						{
							userInfo.setShowConversationFlag(bundle.getString("showConversationFlag"));
						}else{
							userInfo.setShowConversationFlag("0");
						}
					}
					
				}
				Log.o().out1("ChatMainActivity onCreate() getParams ok");
				
				// Window features must be requested before setContentView, so these calls stay
				// ahead of it.
				requestWindowFeature(Window.FEATURE_NO_TITLE);
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
				setTheme(16974105);
				
				// The layout id is looked up by name through ResUtils at run time.
				setContentView(ResUtils.getId(this, "layout", "ab__main_message"));
				
				badgeView = new BadgeView(this);

				Log.o().out1("ChatBotActivity onCreate1.1");
				
				super.onCreate(savedInstanceState);
				Log.o().out1("ChatBotActivity onCreate1.2");

				// Create global configuration and initialize ImageLoader with this configuration
				ImageLoaderConfiguration configuration = ImageLoaderConfiguration.createDefault(this);
				// Initializes the ImageLoader singleton with default settings each time the
				// activity is created.
				ImageLoader.getInstance().init(configuration);
				// set current activity.
				ElvaServiceController.getInstance().currentActivity = this;
				//get elvadata
				elvaData = new ElvaData();
				if (Build.VERSION.SDK_INT>=23)
				{
				
				}
								
				// Must run after setContentView, because every show method looks its views up in
				// that layout.
				showMainScreen();
				Log.o().out1("hasWriteContactsPermission 6");
			} else
			{
				Log.o().out1("ChatMainActivity onCreate() bundle = null");
			}

		} else
		{
			super.onCreate(savedInstanceState);
			Log.o().out1("ChatMainActivity onCreate() extras = null");
		}
	}
	@Override
	public void onBackPressed() {
		exitActivity();	
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(ResUtils.getId(this, "menu", "menu_chat_main"), menu);
		return true;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Returning false keeps the options menu hidden, so the settings entry is only reachable
		// in FAQ mode.
		if (!isShowFAQMode)
		{
			return false;
		} else {
			return true;
		}
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		// The settings item switches to FAQ mode. When NetMQTT reports no login, it also shows the
		// main spinner and runs RunTask on a new thread.
		if (id == ResUtils.getId(this, "id", "action_settings")) {
			if (!isShowFAQMode)
			{
				
			}
			isShowFAQMode = true;
			if (!(NetMQTT.getInstance().getHaveLogin()))
			{
				mainProgress.setVisibility(View.VISIBLE);
				RunTask task = new RunTask();            
		        Thread t = new Thread(task,"窗口一");    
		        t.start();
			} 
			return true;
		}

		return super.onOptionsItemSelected(item);
	}
	
	protected void onActivityResult(int requestCode,int resultCode,Intent data){
		super.onActivityResult(requestCode, resultCode, data);
		// Every branch below runs only for RESULT_OK, and any other result code is ignored,
		// including for the web file chooser.
		if(resultCode == RESULT_OK){				
			switch (requestCode) {
				// Request 1 is the gallery pick started by onOpenAlbum.
				case 1:
					Log.o().out1("onActivityResult upload 1");
					//for 23
					if (Build.VERSION.SDK_INT>=23)
					{
						// On API 23 and later, a missing READ_EXTERNAL_STORAGE grant stops here
						// with a toast; the permission is checked but not requested.
						if (checkSelfPermission("android.permission.READ_EXTERNAL_STORAGE")!=PackageManager.PERMISSION_GRANTED)
						{
							Log.o().out2("SDK 23  NO read External_storage permission！");
							Context context = getApplicationContext();
							Toast toast = Toast.makeText(context, getString(ResUtils.getId(context, "string", "no_png_upload")), Toast.LENGTH_SHORT);
							toast.setGravity(Gravity.CENTER, 0, 0);
							toast.show();
							return;
						}
					} 
					
					Uri imgUri = data.getData();
					String imageAbsolutePath = null;
					// CommonUtils turns the content Uri into a file path; an exception and a null
					// path both end with the same toast.
					try{
						imageAbsolutePath = CommonUtils.getImageAbsolutePath(ChatMainActivity.this, imgUri);
					}catch(Exception e){
						Log.o().out2("getImageAbsolutePath Failed! ！");
						Context context = getApplicationContext();
						Toast toast = Toast.makeText(context, getString(ResUtils.getId(context, "string", "no_png_upload")), Toast.LENGTH_SHORT);
						toast.setGravity(Gravity.CENTER, 0, 0);
						toast.show();
						return;
					}
					if(imageAbsolutePath == null){
						Context context = getApplicationContext();
						Toast toast = Toast.makeText(context, getString(ResUtils.getId(context, "string", "no_png_upload")), Toast.LENGTH_SHORT);
						toast.setGravity(Gravity.CENTER, 0, 0);
						toast.show();
						return;
					}
					//if SDK >=23, check that the SD card is mounted
					if (Build.VERSION.SDK_INT >= 23)
					{
						// If external storage is not mounted, this break leaves the switch and
						// skips the rest of the upload.
						if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
							Context context = getApplicationContext();
							Toast toast = Toast.makeText(context, getString(ResUtils.getId(context, "string", "no_png_upload")), Toast.LENGTH_SHORT);
							toast.setGravity(Gravity.CENTER, 0, 0);
							toast.show();
							break;
						}
					}
					try {
						Log.o().out2("Owning the authority to read and write SD card！And the directory of External Storage is：" + Environment.getExternalStorageDirectory().getCanonicalPath());
					} catch (IOException e) {
						e.printStackTrace();
					}

					File imgfile = new File(imageAbsolutePath);
					// Size is counted in thousands of bytes with integer division. E.g. 4,500,000
					// bytes gives 4500 and is refused, while 3,999,999 gives 3999 and passes.
					if (imgfile.length() / 1000 > 4000)
					{//limit maxsize of upload pic
						Context context = getApplicationContext();
						Toast toast = Toast.makeText(context, getString(ResUtils.getId(context, "string", "smaller_picture")), Toast.LENGTH_SHORT);
						toast.setGravity(Gravity.CENTER, 0, 0);
						toast.show();
						return;
					}
					// compress picture
					Log.o().out2("Origin absolutePath of image______>>>>>>>> " + imageAbsolutePath + "image size: " + imgfile.length() / 1000 + "KB");
					
					BitmapFactory.Options options = new BitmapFactory.Options();
					
					// This first pass reads only the dimensions into options, and the bitmap it
					// returns is null.
					options.inJustDecodeBounds = true;
					
					Bitmap originImg = null;
					originImg = BitmapFactory.decodeFile(imageAbsolutePath, options);// 此时返回bm为空 
					Log.o().out2(" origin Bitmap  width==：" + options.outWidth + " height:::" + options.outHeight);
					//计算缩放比例
					
					options.inSampleSize = CommonUtils.caculateInSampleSize(options, 2000, 2000);
					
					// inSampleSize comes from CommonUtils for a 2000 by 2000 target, using the
					// bounds just read. ARGB_4444 uses two bytes per pixel against four for
					// ARGB_8888, which lowers the memory needed for the decode.
					options.inPreferredConfig=Bitmap.Config.ARGB_4444;

					// Bounds-only mode must be turned off here, or the second decode would again
					// return no pixels.
					options.inJustDecodeBounds = false;//改为为false
					
					//重新读入图片，注意此时已经把options.inJustDecodeBounds 设回false了
					
				try
					{
						// An OutOfMemoryError is caught and leaves originImg null, and the check
						// below turns that into the upload-failed toast.
						originImg = BitmapFactory.decodeFile(imageAbsolutePath, options);
						if (null != originImg)
						{
							Log.o().out2("compressed Bitmap ：width：：" + options.outWidth + "height:::" + options.outHeight + "size:" + CommonUtils.getBitmapSize(originImg) / 1024 + "KB");
						}
					}catch (OutOfMemoryError e)
					{
						Log.o().out1("OutOfMemoryErrorOutOfMemoryErrorOutOfMemoryErrorOutOfMemoryError");
					}
					if (null == originImg)
					{
						Context context = getApplicationContext();
						Toast toast = Toast.makeText(context, getString(ResUtils.getId(context, "string", "no_png_upload")), Toast.LENGTH_SHORT);
						toast.setGravity(Gravity.CENTER, 0, 0);
						toast.show();
						return;
					}
					
					Log.o().out1("onActivityResult upload 2");
					// The file name is the user id, an underscore and the current epoch
					// milliseconds, so repeated picks by the same user get distinct names.
					String picName = ElvaServiceController.getInstance().getUserInfo().getUserId() + "_" + Long.toString(System.currentTimeMillis());
					String path = Environment.getExternalStorageDirectory() + "/ElvaUploadImg/";
					Log.o().out1("onActivityResult upload 3");
					File imagePath = new File(path);
					// mkdir creates only the last directory level, and its result is not checked;
					// a failure surfaces when the file is opened below.
					if (!imagePath.exists())
					{
						imagePath.mkdir();
					}
					File imageFile = new File(path, picName + ".png");
					try
					{
						imageFile.createNewFile();
						FileOutputStream fos = new FileOutputStream(imageFile);
						try
						{
							// PNG is lossless, so the quality value 10 has no effect. The stream
							// is flushed only after a successful compress and is closed in every
							// case.
							if (originImg.compress(Bitmap.CompressFormat.PNG, 10, fos))
							{
								fos.flush();
							}
						} finally
						{
							fos.close();// 关闭输出流
						}
					} catch (FileNotFoundException e)
					{
						e.printStackTrace();
						Context context = getApplicationContext();
						Toast toast = Toast.makeText(context, getString(ResUtils.getId(context, "string", "no_png_upload")), Toast.LENGTH_SHORT);
						toast.setGravity(Gravity.CENTER, 0, 0);
						toast.show();
						return;
					} catch (IOException e)
					{
						e.printStackTrace();
						Context context = getApplicationContext();
						Toast toast = Toast.makeText(context, getString(ResUtils.getId(context, "string", "no_png_upload")), Toast.LENGTH_SHORT);
						toast.setGravity(Gravity.CENTER, 0, 0);
						toast.show();
						return;
					}
					
					// The saved PNG is checked again against a lower limit of 2000 thousand bytes.
					// A larger file stays on disk and is neither sent nor previewed.
					if (imageFile.length() / 1000 > 2000)
					{//limit maxsize of upload pic
						Context context = getApplicationContext();
						Toast toast = Toast.makeText(context, getString(ResUtils.getId(context, "string", "smaller_picture")), Toast.LENGTH_SHORT);
						toast.setGravity(Gravity.CENTER, 0, 0);
						toast.show();
					} else
					{
						FileType.getFileType(path + picName + ".png");

						Log.o().out2("在新目录 ElvaUploadImg 下创建的文件：" + path + picName + ".png +的大小：" + imageFile.length() / 1024 + "KB");
						File newfile = new File(path + picName + ".png");

						//请求上传文件
						UploadTask task = new UploadTask(this, newfile);
						// UploadTask uploads the file on its own thread; the URL it gets back is
						// sent as a message through getUploadResult.
						Thread t = new Thread(task, "窗口一");
						t.start();
						// send msg to display
						UserInfo userInfo = ElvaServiceController.getInstance().getUserInfo();
						Map<String, String> contentMap = new HashMap<String, String>();
						contentMap.put("imgFlag", "1");
						contentMap.put("msg", "file://" + newfile.getAbsolutePath());
						if (isShowConversation)
						{
							showConversationInList(userInfo.getUserName(), userInfo.getUserPic(), contentMap, 0);
						} else
						{
							showMsgInList(userInfo.getUserName(), userInfo.getUserPic(), contentMap, 0);
						
						}
						hideIMM();
					}
					// The decoded bitmap is released after it has been written, whichever way the
					// size check went.
					originImg.recycle();
					break;
					
				// Result of a web page file chooser: on API 21 and later the parsed Uris go to
				// mUMA, on older versions one Uri goes to mUM. Each callback is cleared after one
				// use.
				case FILE_CHOSE_RESULT_CODE:
				if (Build.VERSION.SDK_INT >= 21) {
					if (mUMA == null)
					{
						return;
					}
					mUMA.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data));
					mUMA = null;
				}else {
					if (null == mUM)
					{
						return;
					}
					Uri result = data.getData();
					
						mUM.onReceiveValue(result);
						mUM = null;
				}
				
					break;
		}
		}

	
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode)
		{
		// Request 1 concerns phone-state access. A denial clears the controller's permissionFlag,
		// and the main screen is built in either case.
		case 1:
			if(grantResults[0] == PackageManager.PERMISSION_GRANTED){
				Toast.makeText(ChatMainActivity.this, "READ_PHONE_STATE ALLOWED", Toast.LENGTH_SHORT).show();
			}else{
				ElvaServiceController.getInstance().permissionFlag = false;
				Toast.makeText(ChatMainActivity.this, "READ_PHONE_STATE Denied", Toast.LENGTH_SHORT).show();
			}
			
			showMainScreen();
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
	}

	/**
	 * Dispatches on showType. Mode 1 also turns on FAQ mode, so the menu and exitActivity treat
	 * the screen as a FAQ page.
	 */
	public void showMainScreen()
	{
		//choose show type.
		if (0 == showType)
		{
			showChatView();
		} else if(1 == showType) {
			isShowFAQMode =true;
			showWebView(faqId);
		} else if (2 == showType){
			showListView();
		} else if (3 == showType) {
			showVipChatView();
		}
		
}
	/**
	 * Receives the uploaded image URL from any thread and posts the send to the UI thread. The URL
	 * goes to whichever list is showing, and any exception ends in the upload-failed toast.
	 */
	public void getUploadResult(final String getImgUrl){
	    	runOnUiThread(new Runnable() {				
		@Override
		public void run() {   
			try {
				if (isShowConversation)
				{
					doSendConversationMsg(true, getImgUrl);
				} else
				{
					doSendMsg(true, getImgUrl);
				}
			}catch(Exception e){
				Log.o().out2("sending uploaded image url failed: " + e);
				Context context = getApplicationContext();
				Toast.makeText(context, getString(ResUtils.getId(context, "string", "no_png_upload")), Toast.LENGTH_SHORT).show();
			}
		}
	    	});
	    }
	    /**
	     * Scales a bitmap to exactly w by h pixels with separate x and y factors, with filtering
	     * on. E.g. 400 by 200 scaled to 200 by 200 uses 0.5 and 1.0, so the aspect ratio can
	     * change.
	     */
	    public Bitmap zoomBitmap(Bitmap bitmap, float w, float h)  
	    {  
	        int width = bitmap.getWidth();  
	        int height = bitmap.getHeight();  
	        Matrix matrix = new Matrix();  //创建操作图片用的矩阵对象
	        float scaleWidht = w / width;  
	        float scaleHeight = h / height;  
	        matrix.postScale(scaleWidht, scaleHeight); //进行缩放     
	        Bitmap newbmp = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);  //创建缩放后的图片对象
	        return newbmp;
	    }  
	
	/**
	 * Send button handler; the target command depends on which list is showing.
	 */
	public void onSendMsgClick(View v)
	{
		if (isShowConversation)
		{
			doSendConversationMsg(false, "");
		} else
		{
			doSendMsg(false, "");
		}
	}
	
	/**
	 * Sends a star rating for the given id and clears the controller's evaluation flag, so
	 * refreshConversationFlag(1) stops forcing the badge. Nothing is sent while disconnected.
	 */
	public void sendEvaluation(int star, int id)
	{
		if (false == checkDisConnect())
		{
			return;
		}
		CBEvaluationCommand command = new CBEvaluationCommand(star, id);
		NetController.getInstance().sendClientRequest(command);
		ElvaServiceController.getInstance().setEvaluationFlag(false);
	}
	
	/**
	 * Sends either the editor text (isImg false) or an uploaded image URL (isImg true) as a bot
	 * chat message. Text is added to the list at once, while an image is not echoed because
	 * onActivityResult already showed the local preview. Returns silently while disconnected.
	 */
	public void doSendMsg(boolean isImg, String exString)
	{
		if (false == checkDisConnect())
		{
			return;
		}
			
		UserInfo userInfo = ElvaServiceController.getInstance().getUserInfo();
		Map<String, String> contentMap = new HashMap<String, String>();		
		String contents = "";
		String imgFlag = "";

		if (!isImg)
		{
			if (null == contentEditText)
			{
				return;
			}
			// The editor and the pending action and reply choices are cleared before sending, so
			// old quick replies do not outlive the message.
			contents = contentEditText.getText().toString();
			contentEditText.setText("");
			actionList.clear();
			replyList.clear();
			setActionButton();
			imgFlag = "0";
		}else{
			contents = exString;
			contentMap.put("imgFlag", "1");
			imgFlag = "1";
		}
		contentMap.put("msg", contents);
		if (!isImg)
		{
			showMsgInList(userInfo.getUserName(), userInfo.getUserPic(), contentMap, 0);
		}

		hideIMM();

		// imgFlag is "0" when contents is typed text and "1" when it is an image URL.
		CBPlayerSendMsgCommand cmd = new CBPlayerSendMsgCommand(contents, imgFlag);
		NetController.getInstance().sendClientRequest(cmd);
	}

	/**
	 * Same steps as doSendMsg, but the echo goes to conversationDataList and the command is
	 * CBConversationCommand.
	 */
	public void doSendConversationMsg(boolean isImg, String exString)
	{
		if (false == checkDisConnect())
		{
			return;
		}

		UserInfo userInfo = ElvaServiceController.getInstance().getUserInfo();
		Map<String, String> contentMap = new HashMap<String, String>();		
		String contents = "";
		String imgFlag = "";

		if (!isImg)
		{
			if (null == contentEditText)
			{
				return;
			}
			contents = contentEditText.getText().toString();
			contentEditText.setText("");
			actionList.clear();
			replyList.clear();
			setActionButton();
			imgFlag = "0";
		}else{
			contents = exString;
			contentMap.put("imgFlag", "1");
			imgFlag = "1";
		}
		contentMap.put("msg", contents);
		if (!isImg)
		{
			showConversationInList(userInfo.getUserName(), userInfo.getUserPic(), contentMap, 0);
		}

		hideIMM();

		CBConversationCommand cmd = new CBConversationCommand(contents, imgFlag);
		NetController.getInstance().sendClientRequest(cmd);
	}
	
	
	public void onOpenAlbum(View v)
	{
	
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		// Request code 1 sends the picked image to the upload branch of onActivityResult.
		this.startActivityForResult(intent, 1);
	
	}
	public void onBackArrowClick(View v)
	{
		exitActivity();
	}
	
	public void onManuClick(View v)
	{
		openOptionsMenu();
	}
	
	public void onMsgShowClick(View v)
	{
		// Switches the list back to the bot chat. Type 1 can turn into type 3 while an evaluation
		// is pending.
		refreshConversationFlag(1);
		refresListView();
	}
	
	
	public void onConversationShowClick(View v)
	{
		 // Opens the conversation from the header button. Setting conversationType to true makes
		 // back return to the bot chat, and the button's flicking animation is stopped.
		 refreshConversationFlag(2);
		 refresConversationListView();
		 conversationType = true;
		 isFlick = false;
		 CommonUtils.stopFlick(v);
	}
	
	/**
	 * Opens the conversation without the button, so conversationType false makes back log out and
	 * finish.
	 */
	public void showConversation()
	{
		refreshConversationFlag(2);
		refresConversationListView();
		conversationType = false;
		isFlick = false;
	}
	
	/**
	 * The work is posted to the UI thread, so callers may be on any thread; the menu button is
	 * hidden together with the page.
	 */
	public void hideWebView ()
	{
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				webviewContainer.setVisibility(View.GONE);
				isWebViewOpen = false;
				manuButton.setVisibility(View.GONE);
			
			}
		});
	}
	
	/**
	 * In FAQ mode, back from an open page finishes the activity; from the chat it sends a logout
	 * carrying a resolution code and shows the FAQ page again. Outside FAQ mode, a page that was
	 * not opened directly is hidden first. In the conversation, back then returns to the bot chat
	 * if the conversation came from the button, and otherwise logs out with type 2 and finishes;
	 * in the bot chat it logs out with the resolution code and finishes.
	 */
	private void exitActivity()
	{
		if (isShowFAQMode)
		{
			Log.o().out1("FAQ模式下退出");
			if (isWebViewOpen)
			{
				Log.o().out1("网页模式下直接退出");
				finish();
			} else {
				Log.o().out1("聊天模式下先发消息再回到网页");
				// The resolution code is set by the last message with comment status 2 or 3,
				// giving "1" or "2"; with neither it stays "1". E.g. statuses 2, 3, 0 give "2",
				// and 3 then 2 give "1".
				String contents = "1";
				ChatMsg msg;
				for (int i=0; i<msgDataList.size(); i++)
	          	{
	          		msg = msgDataList.get(i);
	          		if (2 == msg.getCommentStatus())
	          		{
	          			// resolve
	          			contents = "1";
	          		}else if (3 == msg.getCommentStatus())
	          		{
	          			// not resolve.
	          			contents = "2";
	          		}
	          	}
				CBLogoutCommand cmd = new CBLogoutCommand(1, contents);
				NetController.getInstance().sendClientRequest(cmd);
				webviewContainer.setVisibility(View.VISIBLE);
				manuButton.setVisibility(View.VISIBLE); //可见
				isWebViewOpen = true;
			}	
		} else
		{
			if (isShowConversation)
			{
				
				if (isWebViewOpen&&false==isDirectShowFAQ)
				{
					webviewContainer.setVisibility(View.GONE);
					isWebViewOpen = false;
				} else {
					if (conversationType)
					{
						refreshConversationFlag(1);
						refresListView();
						setBottomArena(true);
					} else {
							CBLogoutCommand cmd = new CBLogoutCommand(2, "");
							NetController.getInstance().sendClientRequest(cmd);
							finish();
					}	
				}
			} else {
				if (isWebViewOpen&&false==isDirectShowFAQ)
				{
					webviewContainer.setVisibility(View.GONE);
					isWebViewOpen = false;
					// After the page is hidden, the header shows the badge if there are unread
					// conversation messages.
					if (ElvaServiceController.getInstance().getUnReadMsgAmount() > 0)
					{
						refreshConversationFlag(3);
					} else {
						refreshConversationFlag(1);
					}
				} else {
					String contents = "1";
					ChatMsg msg;
					for (int i=0; i<msgDataList.size(); i++)
		          	{
		          		msg = msgDataList.get(i);
		          		if (2 == msg.getCommentStatus())
		          		{
		          			// resolve
		          			contents = "1";
		          		}else if (3 == msg.getCommentStatus())
		          		{
		          			// not resolve.
		          			contents = "2";
		          		}
		          	}
					CBLogoutCommand cmd = new CBLogoutCommand(1, contents);
					NetController.getInstance().sendClientRequest(cmd);
					finish();
				}
				
			}
		}

		
	}
	
	public void onGoodClick(View v)
	{
		
	}
	
	public void onBadClick(View v)
	{
		
	}
	
	/**
	 * Mode 3 setup: binds the views, hides the header buttons and titles the bar with the game
	 * name, or the host app name when that is null. It then starts RunTask2 on a worker thread
	 * with the main spinner showing, and otherwise matches showChatView.
	 */
	public void showVipChatView()
	{
		Log.o().out1("showChatView");
		mainTitle = (TextView)findViewById(ResUtils.getId(this, "id", "ab__main_title"));
		
		if (ElvaServiceController.getInstance().getManufacturerInfo().getGameName()!=null)
		{
				Log.o().out2("gamenamebuweikong shi: "+ElvaServiceController.getInstance().getManufacturerInfo().getGameName());
				mainTitle.setText(ElvaServiceController.getInstance().getManufacturerInfo().getGameName());
			} else
			{
				mainTitle.setText(ElvaServiceController.getInstance().getManufacturerInfo().getHostAppName());
			}
		
		mainProgress = (ProgressBar)findViewById(ResUtils.getId(this,"id", "ab__progress_main"));
		mainProgress.setVisibility(View.GONE);
		
		replayBar = (LinearLayout)findViewById(ResUtils.getId(this,"id", "ab__reply_layout"));

		webviewContainer = (RelativeLayout)findViewById(ResUtils.getId(this,"id", "ab__webview_container"));
		mWebView = (WebView)findViewById(ResUtils.getId(this,"id", "ab__webview_main"));
		webProgress = (ProgressBar)findViewById(ResUtils.getId(this,"id", "ab__msg_web_progress"));
		webProgress.setVisibility(View.GONE);
		// The progress bar shows below 80 percent and hides from 80 up. E.g. 50 shows it and 85
		// hides it, and visibility changes only when it differs.
		mWebView.setWebChromeClient(new WebChromeClient() {
			public void onProgressChanged(WebView view, int progress) {
				if (80 <= progress)
				{
					if ( View.GONE != webProgress.getVisibility())
					{
						webProgress.setVisibility(View.GONE);
					}
				} else
				{
					if (View.VISIBLE != webProgress.getVisibility())
					{
						webProgress.setVisibility(View.VISIBLE);
					}
				}
			}
		});
		
		actionBarTop = (LinearLayout)findViewById(ResUtils.getId(this,"id", "ab__action_bar_top"));
		// removeAllViewsInLayout empties the top action bar without asking for a layout pass.
		actionBarTop.removeAllViewsInLayout();
		msgListView = (ListView)findViewById(ResUtils.getId(this,"id", "ab__msg_list"));
		backButton = (ImageButton)findViewById(ResUtils.getId(this,"id", "ab__btn_back"));
		msgShowButton = (ImageButton)findViewById(ResUtils.getId(this,"id", "ab__btn_msg"));
		msgShowButton.setVisibility(View.GONE);
		conversationShowButton = (ImageButton)findViewById(ResUtils.getId(this,"id", "ab__btn_conversation"));
		conversationShowButton.setVisibility(View.GONE);
		manuButton = (ImageButton)findViewById(ResUtils.getId(this,"id", "ab__btn_manu"));
		manuButton.setVisibility(View.GONE);
		Log.o().out1("ChatBotActivity onCreate1.3");
		sendButton = (ImageButton)findViewById(ResUtils.getId(this,"id", "ab__input_send_btn"));	
		sendButton.setScaleType(ScaleType.CENTER_INSIDE); 
		uploadImgButton = (ImageButton)findViewById(ResUtils.getId(this,"id", "ab__open_album"));	
		WindowManager wm = this.getWindowManager();

		int width = wm.getDefaultDisplay().getWidth();
		int height = wm.getDefaultDisplay().getHeight();
	
		bottomArena = (RelativeLayout)findViewById(ResUtils.getId(this, "id","ab__bottom_area"));
		contentEditText=(EditText)findViewById(ResUtils.getId(this,"id", "ab__input_edit")); 
	
		Log.o().out1("ChatBotActivity onCreate4");
		// Every text change refreshes the send button, and afterTextChanged enforces the
		// 200-character limit.
		contentEditText.addTextChangedListener(new TextWatcher() {
			
			private CharSequence charSequence;
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				refreshSendButton();
			}
			
		
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				// Keeps the CharSequence passed before the change; afterTextChanged compares its
				// length with 200.
				this.charSequence = s; 
			}
			@Override
			public void afterTextChanged(Editable s) {
				contentEditText.post(new Runnable() {
					@Override
					public void run() {
					}
				});
				 
				// Over 200 characters, the text from one before the cursor to the selection end is
				// deleted and the text turns red. Below 200 it turns black, and at exactly 200 the
				// color is left as it is. The delete runs this watcher again on the shorter text.
				int editStart = contentEditText.getSelectionStart();
				int editEnd = contentEditText.getSelectionEnd();
				
				Context context = getApplicationContext();
				// input is limited to 200 characters
				if (this.charSequence.length() > 200)
				{
					Toast toast = Toast.makeText(context, ChatMainActivity.this.getString(ResUtils.getId(context, "string", "no_more_than_chars")), Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
					s.delete(editStart-1,  editEnd);
					contentEditText.setTextColor(Color.RED);
					
				}
				if (this.charSequence.length() <200)
				{
					contentEditText.setTextColor(Color.BLACK);
				}
				
				
				}
			});
		// Sets the send button state for the initially empty editor.
		refreshSendButton();
		
		// The main spinner stays up until removeProgressMain is called.
		mainProgress.setVisibility(View.VISIBLE);
		RunTask2 task = new RunTask2();            
        Thread t = new Thread(task,"窗口一");    
        t.start();
	}
	/**
	 * Shows or hides the editor, image button and send button together, and closes the soft
	 * keyboard before hiding them. Each view is changed only when its visibility differs.
	 */
	public void setBottomArena(boolean can)
	{
		if (can)
		{
			if (contentEditText.getVisibility() != View.VISIBLE)
			{
				contentEditText.setVisibility(View.VISIBLE);
			}
			if (uploadImgButton.getVisibility() != View.VISIBLE)
			{
				uploadImgButton.setVisibility(View.VISIBLE);
			}
			if (sendButton.getVisibility() != View.VISIBLE)
			{
				sendButton.setVisibility(View.VISIBLE);
			}		
		} else {
			hideIMM();
			if (contentEditText.getVisibility() != View.GONE)
			{
				contentEditText.setVisibility(View.GONE);
			}
			if (uploadImgButton.getVisibility() != View.GONE)
			{
				uploadImgButton.setVisibility(View.GONE);
			}
			if (sendButton.getVisibility() != View.GONE)
			{
				sendButton.setVisibility(View.GONE);
			}
		}
		
	}
	
	/**
	 * Mode 0 setup, identical to showVipChatView except that the worker thread runs RunTask.
	 */
	public void showChatView()
	{
		Log.o().out1("showChatView");
		mainTitle = (TextView)findViewById(ResUtils.getId(this, "id", "ab__main_title"));
		
		if (ElvaServiceController.getInstance().getManufacturerInfo().getGameName()!=null)
		{
			Log.o().out2("gamenamebuweikong shi: "+ElvaServiceController.getInstance().getManufacturerInfo().getGameName());
			mainTitle.setText(ElvaServiceController.getInstance().getManufacturerInfo().getGameName());
		} else
		{
			mainTitle.setText(ElvaServiceController.getInstance().getManufacturerInfo().getHostAppName());
		}
		
		mainProgress = (ProgressBar)findViewById(ResUtils.getId(this,"id", "ab__progress_main"));
		mainProgress.setVisibility(View.GONE);
		replayBar = (LinearLayout)findViewById(ResUtils.getId(this,"id", "ab__reply_layout"));
		webviewContainer = (RelativeLayout)findViewById(ResUtils.getId(this,"id", "ab__webview_container"));
		mWebView = (WebView)findViewById(ResUtils.getId(this,"id", "ab__webview_main"));
		webProgress = (ProgressBar)findViewById(ResUtils.getId(this,"id", "ab__msg_web_progress"));
		webProgress.setVisibility(View.GONE);
		mWebView.setWebChromeClient(new WebChromeClient() {
			public void onProgressChanged(WebView view, int progress) {
				if (80 <= progress)
				{
					if ( View.GONE != webProgress.getVisibility())
					{
						webProgress.setVisibility(View.GONE);
					}
				} else
				{
					if (View.VISIBLE != webProgress.getVisibility())
					{
						webProgress.setVisibility(View.VISIBLE);
					}
				}
			}
		});
		
		
		actionBarTop = (LinearLayout)findViewById(ResUtils.getId(this,"id", "ab__action_bar_top"));
		actionBarTop.removeAllViewsInLayout();
		msgListView = (ListView)findViewById(ResUtils.getId(this,"id", "ab__msg_list"));
		backButton = (ImageButton)findViewById(ResUtils.getId(this,"id", "ab__btn_back"));
		msgShowButton = (ImageButton)findViewById(ResUtils.getId(this,"id", "ab__btn_msg"));
		msgShowButton.setVisibility(View.GONE);
		conversationShowButton = (ImageButton)findViewById(ResUtils.getId(this,"id", "ab__btn_conversation"));
		conversationShowButton.setVisibility(View.GONE);
		manuButton = (ImageButton)findViewById(ResUtils.getId(this,"id", "ab__btn_manu"));
		manuButton.setVisibility(View.GONE);
		Log.o().out1("ChatBotActivity onCreate1.3");
		sendButton = (ImageButton)findViewById(ResUtils.getId(this,"id", "ab__input_send_btn"));	
		sendButton.setScaleType(ScaleType.CENTER_INSIDE); 
		uploadImgButton = (ImageButton)findViewById(ResUtils.getId(this,"id", "ab__open_album"));	
		WindowManager wm = this.getWindowManager();

		int width = wm.getDefaultDisplay().getWidth();
		int height = wm.getDefaultDisplay().getHeight();
	
		bottomArena = (RelativeLayout)findViewById(ResUtils.getId(this, "id","ab__bottom_area"));
		contentEditText=(EditText)findViewById(ResUtils.getId(this,"id", "ab__input_edit"));

		Log.o().out1("ChatBotActivity onCreate4");
		// Same length-limiting watcher as in showVipChatView; the two must change together to keep
		// the 200-character rule the same across chat modes.
		contentEditText.addTextChangedListener(new TextWatcher() {
			
			private CharSequence charSequence;
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				refreshSendButton();
			}
			
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				this.charSequence = s; 
			}

			@Override
			public void afterTextChanged(Editable s) {
				contentEditText.post(new Runnable() {
					@Override
					public void run() {
					}
				});
				
				int editStart = contentEditText.getSelectionStart();
				int editEnd = contentEditText.getSelectionEnd();
				
				Context context = getApplicationContext();
				// input is limited to 200 characters
				if (this.charSequence.length() > 200)
				{
					Toast toast = Toast.makeText(context, ChatMainActivity.this.getString(ResUtils.getId(context, "string", "no_more_than_chars")), Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
					s.delete(editStart-1,  editEnd);
					contentEditText.setTextColor(Color.RED);
					
				}
				if (this.charSequence.length() <200)
				{
					contentEditText.setTextColor(Color.BLACK);
				}
				
				
				}
			});
		refreshSendButton();

		mainProgress.setVisibility(View.VISIBLE);
		RunTask task = new RunTask();            
        Thread t = new Thread(task,"窗口一");    
        t.start();
	}
	
	public void showWebView(String faqId)
	{
		mainTitle = (TextView)findViewById(ResUtils.getId(this,"id", "ab__main_title"));
		mainTitle.setText(ElvaServiceController.getInstance().getManufacturerInfo().getHostAppName());
		mainProgress = (ProgressBar)findViewById(ResUtils.getId(this,"id", "ab__progress_main"));
		mainProgress.setVisibility(View.GONE);
		replayBar = (LinearLayout)findViewById(ResUtils.getId(this,"id", "ab__reply_layout"));

		webviewContainer = (RelativeLayout)findViewById(ResUtils.getId(this,"id", "ab__webview_container"));
		mWebView = (WebView)findViewById(ResUtils.getId(this,"id", "ab__webview_main"));
		webProgress = (ProgressBar)findViewById(ResUtils.getId(this,"id", "ab__msg_web_progress"));
		webProgress.setVisibility(View.GONE);
		mWebView.setWebChromeClient(new WebChromeClient() {
			public void onProgressChanged(WebView view, int progress) {
				if (80 <= progress)
				{
					if ( View.GONE != webProgress.getVisibility())
					{
						webProgress.setVisibility(View.GONE);
					}
				} else
				{
					if (View.VISIBLE != webProgress.getVisibility())
					{
						webProgress.setVisibility(View.VISIBLE);
					}
				}
			}
		});
		
		actionBarTop = (LinearLayout)findViewById(ResUtils.getId(this,"id", "ab__action_bar_top"));
		actionBarTop.removeAllViewsInLayout();
		msgListView = (ListView)findViewById(ResUtils.getId(this,"id", "ab__msg_list"));
		backButton = (ImageButton)findViewById(ResUtils.getId(this,"id", "ab__btn_back"));
		manuButton = (ImageButton)findViewById(ResUtils.getId(this,"id", "ab__btn_manu"));
		msgShowButton = (ImageButton)findViewById(ResUtils.getId(this,"id", "ab__btn_msg"));
		msgShowButton.setVisibility(View.GONE);
		conversationShowButton = (ImageButton)findViewById(ResUtils.getId(this,"id", "ab__btn_conversation"));
		conversationShowButton.setVisibility(View.GONE);
		manuButton.setVisibility(View.VISIBLE);
		sendButton = (ImageButton)findViewById(ResUtils.getId(this,"id", "ab__input_send_btn"));
		sendButton.setScaleType(ScaleType.CENTER_INSIDE); 
		uploadImgButton = (ImageButton)findViewById(ResUtils.getId(this,"id", "ab__open_album"));	
		WindowManager wm = this.getWindowManager();

		int width = wm.getDefaultDisplay().getWidth();
		int height = wm.getDefaultDisplay().getHeight();
		bottomArena = (RelativeLayout)findViewById(ResUtils.getId(this, "id","ab__bottom_area"));
		contentEditText=(EditText)findViewById(ResUtils.getId(this,"id", "ab__input_edit"));

		// In the FAQ modes the watcher only keeps the send button state, and there is no length
		// limit.
		contentEditText.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				refreshSendButton();
			}
			
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}

			@Override
			public void afterTextChanged(Editable s) {
				contentEditText.post(new Runnable() {
					@Override
					public void run() {
					}
				});
			}
			});
		refreshSendButton();
		//*************get url faq_detail
		
		isDirectShowFAQ = true ;
		
		
		// The page URL for faqId comes from NetMQTT and is loaded with a GET, since reqType is 0.
		String faqUrl= NetMQTT.getSingleFAQUrl(faqId);
	    	Log.o().out2("Faqurl........................"+faqUrl);
			displayWebViewDirect(0, 90, 620, 853,
					faqUrl, "", 0);
	}
	/**
	 * Mode 2 setup, like showWebView but loading the FAQ list. The conversation and menu buttons
	 * are INVISIBLE rather than GONE, so they keep their space and the header layout stays the
	 * same.
	 */
	public void showListView()
	{
		mainTitle = (TextView)findViewById(ResUtils.getId(this,"id", "ab__main_title"));
		mainTitle.setText(ElvaServiceController.getInstance().getManufacturerInfo().getHostAppName());
		mainProgress = (ProgressBar)findViewById(ResUtils.getId(this,"id", "ab__progress_main"));
		mainProgress.setVisibility(View.GONE);
		replayBar = (LinearLayout)findViewById(ResUtils.getId(this,"id", "ab__reply_layout"));

		webviewContainer = (RelativeLayout)findViewById(ResUtils.getId(this,"id", "ab__webview_container"));
		mWebView = (WebView)findViewById(ResUtils.getId(this,"id", "ab__webview_main"));
		webProgress = (ProgressBar)findViewById(ResUtils.getId(this,"id", "ab__msg_web_progress"));
		webProgress.setVisibility(View.GONE);
		mWebView.setWebChromeClient(new WebChromeClient() {
			public void onProgressChanged(WebView view, int progress) {
				if (80 <= progress)
				{
					if ( View.GONE != webProgress.getVisibility())
					{
						webProgress.setVisibility(View.GONE);
					}
				} else
				{
					if (View.VISIBLE != webProgress.getVisibility())
					{
						webProgress.setVisibility(View.VISIBLE);
					}
				}
			}
		});
		
		actionBarTop = (LinearLayout)findViewById(ResUtils.getId(this,"id", "ab__action_bar_top"));
		actionBarTop.removeAllViewsInLayout();
		msgListView = (ListView)findViewById(ResUtils.getId(this,"id", "ab__msg_list"));
		backButton = (ImageButton)findViewById(ResUtils.getId(this,"id", "ab__btn_back"));
		manuButton = (ImageButton)findViewById(ResUtils.getId(this,"id", "ab__btn_manu"));
		msgShowButton = (ImageButton)findViewById(ResUtils.getId(this,"id", "ab__btn_msg"));
		msgShowButton.setVisibility(View.GONE);
		conversationShowButton = (ImageButton)findViewById(ResUtils.getId(this,"id", "ab__btn_conversation"));
		conversationShowButton.setVisibility(View.INVISIBLE);
		//只是压缩控件 不会看到 仅保证界面一致效果
		manuButton.setVisibility(View.INVISIBLE);
		sendButton = (ImageButton)findViewById(ResUtils.getId(this,"id", "ab__input_send_btn"));	
		sendButton.setScaleType(ScaleType.CENTER_INSIDE); 
		uploadImgButton = (ImageButton)findViewById(ResUtils.getId(this,"id", "ab__open_album"));	
		WindowManager wm = this.getWindowManager();

		int width = wm.getDefaultDisplay().getWidth();
		int height = wm.getDefaultDisplay().getHeight();
		bottomArena = (RelativeLayout)findViewById(ResUtils.getId(this, "id","ab__bottom_area"));
		contentEditText=(EditText)findViewById(ResUtils.getId(this,"id", "ab__input_edit"));

	
		contentEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
					refreshSendButton();
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				contentEditText.post(new Runnable() {
					@Override
					public void run() {
					}
				});
			}
		});
		

		refreshSendButton();
		//*************get url faq_list
		
		isDirectShowFAQ = true ;
		// isDirectShowFAQ is already set, so back finishes the activity instead of only hiding the
		// list page.
		String faqListUrl = NetMQTT.getFAQsUrl();
	    	Log.o().out2("FaqListUrl....................."+faqListUrl);
			displayWebViewDirect(0, 90, 620, 853,
					faqListUrl, "", 0);
	}
	
	/**
	 * Builds a ChatMsg from contentMap and appends it to conversationDataList. Going by the
	 * callers, direction 0 is the local user, 1 a server reply and 2 an announcement. Only
	 * direction 1 reads comment status, start flag and the two link blocks, and refreshes the
	 * action and reply lists. A "GMName" entry overrides the sender name, and "timeStamp" sets
	 * both the date and the message id.
	 */
	public void showConversationInList(String name, String headPic, Map<String, String> contentMap, int direction)
	{
		ChatMsg newMsg = new ChatMsg();

		newMsg.setName(name);
		if (contentMap.containsKey("GMName"))
		{
			newMsg.setName(contentMap.get("GMName"));
		}
		
		if (contentMap.containsKey("timeStamp"))
		{
			newMsg.setDateStamp(contentMap.get("timeStamp"));
			newMsg.setMsgId(contentMap.get("timeStamp"));
		}
		
		// An empty headPic leaves the message's default picture in place.
		if (!headPic.equals(""))
		{
			newMsg.setPic(headPic);
		}
		
		
		if (1 == direction)
		{
			if (contentMap.containsKey("commentStatus"))
			{
				// commentStatus and startFlag must hold integer strings, because Integer.parseInt
				// throws otherwise.
				newMsg.setCommentStatus(Integer.parseInt(contentMap.get("commentStatus")));
			}else
			{
				newMsg.setCommentStatus(0);
			}
			
			if (contentMap.containsKey("startFlag") && contentMap.containsKey("startStr"))
			{
				newMsg.setStartFlag( Integer.parseInt(contentMap.get("startFlag")) );
				newMsg.setStartStr( contentMap.get("startStr") );
			} else
			{
				newMsg.setStartFlag(0);
			}
			
			String urlTitle = contentMap.get("urlTitle");
			String urlContent = contentMap.get("urlContent");
			// A link block is attached only when both its title and content are non-empty; here
			// the second block needs no type.
			if (urlTitle!=null &&
					(!urlTitle.equals("")) &&
					urlContent!=null &&
					(!urlContent.equals("")))
			{
				newMsg.setUrlFlag(1);
				newMsg.setUrlTitle(urlTitle);
				newMsg.setUrlContent(urlContent);
			}
			
			String url2Title = contentMap.get("url2Title");
			String url2Content = contentMap.get("url2Content");
			String url2Type = contentMap.get("url2Type");
			String url2Id = contentMap.get("url2Id");
			if (url2Title!=null &&
					(!url2Title.equals("")) &&
					url2Content!=null &&
					(!url2Content.equals("")))
			{
				newMsg.setUrl2Flag(1);
				newMsg.setUrl2Title(url2Title);
				newMsg.setUrl2Content(url2Content);
				newMsg.setUrl2Id(url2Id);
			}
								
			setActionReplyList(contentMap.get("actionStr"), contentMap.get("replyStr"));
			setActionButton();
		}
		
		// add action layout and state text.
		if (contentMap.containsKey("actionStr") && 
				contentMap.containsKey("replyStr"))
		{
			String actionStr = contentMap.get("actionStr");
			String replyStr = contentMap.get("replyStr");
			// Action buttons are stored only when both strings are non-empty. When the keys are
			// present their values must not be null, as equals is called on them.
			if (!actionStr.equals("") && !replyStr.equals(""))
			{
				newMsg.setActionFlag(1);
				newMsg.setActionStr(actionStr);
				newMsg.setReplyStr(replyStr);
			}
		}

		newMsg.setContents(contentMap.get("msg"));
		
		// a local file path means the image is still uploading
		if (contentMap.containsKey("imgFlag"))
		{
			newMsg.setImgFlag(1);
			String imgPath = newMsg.getContents();
			if (imgPath.startsWith("file://"))
			{
				newMsg.setUploading(true);

			}
		}

		newMsg.setDirect(direction);
		
		conversationDataList.add(newMsg);
		
		// The list is redrawn only while the conversation is the one on screen.
		refresConversationListView();
	}
	
	/**
	 * Same as showConversationInList but for msgDataList, with two differences: there is no GMName
	 * override, and the second link block also needs a non-empty url2Type, which it stores.
	 */
	public void showMsgInList(String name, String headPic, Map<String, String> contentMap, int direction)
	{
		ChatMsg newMsg = new ChatMsg();

		newMsg.setName(name);

		
		if (contentMap.containsKey("timeStamp"))
		{
			newMsg.setDateStamp(contentMap.get("timeStamp"));
			newMsg.setMsgId(contentMap.get("timeStamp"));
		}
		
		if (!headPic.equals(""))
		{
			newMsg.setPic(headPic);
		}
		if (1 == direction)
		{
			if (contentMap.containsKey("commentStatus"))
			{
				newMsg.setCommentStatus(Integer.parseInt(contentMap.get("commentStatus")));
			}else
			{
				newMsg.setCommentStatus(0);
			}
			
			if (contentMap.containsKey("startFlag") && contentMap.containsKey("startStr"))
			{
				newMsg.setStartFlag( Integer.parseInt(contentMap.get("startFlag")) );
				newMsg.setStartStr( contentMap.get("startStr") );
			} else
			{
				newMsg.setStartFlag(0);
			}
			
			String urlTitle = contentMap.get("urlTitle");
			String urlContent = contentMap.get("urlContent");
			if (urlTitle!=null &&
					(!urlTitle.equals("")) &&
					urlContent!=null &&
					(!urlContent.equals("")))
			{
				newMsg.setUrlFlag(1);
				newMsg.setUrlTitle(urlTitle);
				newMsg.setUrlContent(urlContent);
			}
			
			String url2Title = contentMap.get("url2Title");
			String url2Content = contentMap.get("url2Content");
			String url2Type = contentMap.get("url2Type");
			String url2Id = contentMap.get("url2Id");
			if (url2Title!=null &&
					(!url2Title.equals("")) &&
					url2Content!=null &&
					(!url2Content.equals("")) &&
					url2Type!=null &&
					(!url2Type.equals("")))
			{
				newMsg.setUrl2Flag(1);
				newMsg.setUrl2Title(url2Title);
				newMsg.setUrl2Content(url2Content);
				newMsg.setUrl2Id(url2Id);
				newMsg.setUrl2Type(url2Type);
			}
								
			setActionReplyList(contentMap.get("actionStr"), contentMap.get("replyStr"));
			setActionButton();
		}
		
		// add action layout and state text.
		if (contentMap.containsKey("actionStr") && 
				contentMap.containsKey("replyStr"))
		{
			String actionStr = contentMap.get("actionStr");
			String replyStr = contentMap.get("replyStr");
			if (!actionStr.equals("") && !replyStr.equals(""))
			{
				newMsg.setActionFlag(1);
				newMsg.setActionStr(actionStr);
				newMsg.setReplyStr(replyStr);
			}
		}

		newMsg.setContents(contentMap.get("msg"));
		
		// a local file path means the image is still uploading
		if (contentMap.containsKey("imgFlag"))
		{
			newMsg.setImgFlag(1);
			String imgPath = newMsg.getContents();
			if (imgPath.startsWith("file://"))
			{
				newMsg.setUploading(true);

			}
		}

		newMsg.setDirect(direction);
		
		msgDataList.add(newMsg);
		
		refresListView();

	}

	/**
	 * Posts a server reply to the bot chat on the UI thread, with a fixed sender name and no
	 * picture.
	 */
	public void refreshMsgListFromServr(final Map<String, String> contentMap)
	{
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				String name = "Maggie";
				showMsgInList(name, "", contentMap, 1);
			}
		});
	}	
	
	/**
	 * Reads the user's name and picture on the calling thread, then adds the message as outgoing
	 * on the UI thread.
	 */
	public void refreshMsgListFromClient(final Map<String, String> contentMap)
	{
		final String userName = ElvaServiceController.getInstance().getUserInfo().getUserName();
		final String userPic = ElvaServiceController.getInstance().getUserInfo().getUserPic();
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				showMsgInList(userName, userPic, contentMap, 0);
			}
		});
	}
	
	public void refreshConversationListFromServr(final Map<String, String> contentMap)
	{
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				String name = "Maggie";
				showConversationInList(name, "", contentMap, 1);
			}
		});
	}	
	
	/**
	 * Adds the message to the conversation as outgoing, direction 0, on the UI thread.
	 */
	public void refreshConversationListFromClient(int direct, final Map<String, String> contentMap)
	{
		
		final String userName = ElvaServiceController.getInstance().getUserInfo().getUserName();
		final String userPic = ElvaServiceController.getInstance().getUserInfo().getUserPic();
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				showConversationInList(userName, userPic, contentMap, 0);
			}
		});
	}
	
	/**
	 * Announcements use direction 2, with no name or picture.
	 */
	public void refreshConversationFromAnnouce(final Map<String, String> contentMap)
	{
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				showConversationInList("", "", contentMap, 2);
			}
		});
	}
	
	/**
	 * Marks an evaluation as pending in the controller and appends a row with direct 10 and
	 * comment status 1; setConversationEvaluation later moves that row to status 2.
	 */
	public void refreshConversationEvaluation()
	{
		runOnUiThread(new Runnable() {
			
            @Override
            public void run() {
            	ElvaServiceController.getInstance().setEvaluationFlag(true);
            	ChatMsg msg = new ChatMsg();
            	msg.setDirect(10);
            	msg.setCommentStatus(1);	            	
            	conversationDataList.add(msg);
            	refresConversationListView();
            }
		});
	}
	
	public void refreshMsgListFromAnnouce(final Map<String, String> contentMap)
	{
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				showMsgInList("", "", contentMap, 2);
			}
		});
	}
	
	/**
	 * Splits '|'-joined strings into actionList and replyList, e.g. "Yes|No" gives two entries. A
	 * null or empty string leaves that list unchanged rather than clearing it. The bar is escaped
	 * because split takes a regex, and a bare | would split between every character.
	 */
	public void setActionReplyList(String actionNameJoined, String replyNameJoined)
	{
		if (actionNameJoined!=null && !actionNameJoined.equals(""))
		{
			String tempStr[] = actionNameJoined.split("\\|");
			actionList.clear();
			for (int i=0; i<tempStr.length; i++)
			{
				actionList.add(tempStr[i]);
			}
		}
		
		if (replyNameJoined!=null && !replyNameJoined.equals(""))
		{
			String tempStr[] = replyNameJoined.split("\\|");
			replyList.clear();
			for (int i=0; i<tempStr.length; i++)
			{
				replyList.add(tempStr[i]);
			}
		}
	}
	
	/**
	 * Hides the top action bar; it is called after each send and after each server reply.
	 */
	public void setActionButton()
	{
		actionBarTop.setVisibility(View.GONE);
	}

	/**
	 * Disables the send button and dims its background to alpha 80 of 255 when the text is empty
	 * or only whitespace. E.g. "  " disables it and " a" enables it.
	 */
	private void refreshSendButton() {
		if (contentEditText.getText().toString().trim().length() == 0){
			sendButton.setEnabled(false);
			sendButton.getBackground().setAlpha(80);
		}else{
			sendButton.setEnabled(true);
			sendButton.getBackground().setAlpha(255);
		}
	}
	/**
	 * Sends a quick-reply choice as a text message to the bot chat and echoes it locally, then
	 * clears the editor and the pending choices. Nothing is sent while disconnected.
	 */
	public void sendActionMsg(String msgInAction)
	{
		if (false == checkDisConnect())
		{
			return;
		}
		
		Map<String, String> contentMap = new HashMap<String, String>();		
		contentMap.put("msg", msgInAction);
	
		showMsgInList(ElvaServiceController.getInstance().getUserInfo().getUserName(), 
				ElvaServiceController.getInstance().getUserInfo().getUserPic(), 
				contentMap, 
				0);
		
		CBPlayerSendMsgCommand cmd = new CBPlayerSendMsgCommand(msgInAction, "0");
		NetController.getInstance().sendClientRequest(cmd);
		clearEditText();
		actionList.clear();
		replyList.clear();
		setActionButton();
	}

	
	/**
	 * Prepares the WebView for display: closes the keyboard, shows the container, turns off
	 * caching and file access, enables JavaScript and installs the clients. With isFaqWeb true the
	 * chrome client ignores progress; this is used for FAQ HTML rendered from the local store.
	 */
	private void setWebView(boolean isFaqWeb)
	{
		hideIMM();
		if (View.GONE != webProgress.getVisibility())
		{
			webProgress.setVisibility(View.GONE);
		}
		if (webviewContainer.getVisibility() != View.VISIBLE)
		{
			webviewContainer.setVisibility(View.VISIBLE);
		}
		isWebViewOpen = true;
		mWebView.requestFocus();
		WebSettings mWebSettings = mWebView.getSettings();
		mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		mWebView.getSettings().setAppCacheEnabled(false);
		mWebView.getSettings().setAllowFileAccess(false);
		mWebSettings.setSupportZoom(false);
        mWebSettings.setAllowFileAccess(false);
        mWebSettings.setAllowFileAccessFromFileURLs(false);
        mWebSettings.setAllowUniversalAccessFromFileURLs(false);
        mWebSettings.setAllowContentAccess(true);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.setBackgroundColor(Color.WHITE);
		
		
		// Links open in the same WebView, and the chrome client is swapped for one that shows
		// progress, because the next page comes from the network.
		mWebView.setWebViewClient(new WebViewClient() {		 		        
	        @Override
	        public boolean shouldOverrideUrlLoading(WebView view, String url) {
	            view.loadUrl(url);
	            view.setWebChromeClient(new MyWebChromeClient(false));
				return true;
	       }
		});
		
		mWebView.setWebChromeClient(new MyWebChromeClient(isFaqWeb));
	}
	
	/**
	 * Shows a FAQ from the ElvaData store by id on the UI thread. If the entry is missing or its
	 * body is empty, url is loaded instead, as a POST of args when args is non-empty and as a GET
	 * otherwise. Stored HTML is rendered with a null base URL.
	 */
	public void displayFaq(final String faqId, final String url, final String args) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Faq faq = elvaData.getFaq(faqId);
				if (null == faq || TextUtils.isEmpty(faq.getBody())) {
					AndroidBug5497Workaround.assistActivity(ChatMainActivity.this);
					setWebView(false);
					if (TextUtils.isEmpty(args)) {
						// 判断加载方式
						mWebView.loadUrl(url);
					} else {
						// args.getBytes() encodes with the platform default charset.
						mWebView.postUrl(url, args.getBytes());
					}
					
				} else {
					setWebView(true);
					mWebView.loadDataWithBaseURL(null, faq.getBody(), "text/html",
							"utf-8", null);                
				}
            }      
		});
	}
	/**
	 * Opens a network page over the chat on the UI thread. reqType 1 POSTs args, and any other
	 * value does a GET. If the conversation button is showing, refreshConversationFlag(0) first
	 * resets the screen to the bot chat and hides that button.
	 */
	public void displayWebView(int x, int y, int width, int height, final String url, final String args, final int reqType)
	{
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				if (isShowConversationBtn)
				{
					refreshConversationFlag(0);
				}
			
				AndroidBug5497Workaround.assistActivity(ChatMainActivity.this);
				
				setWebView(false);
				if (1 == reqType)
				{
					mWebView.postUrl(url, args.getBytes());
				} else {
					mWebView.loadUrl(url);
				}
				
			}
		});
	}
	//supply for display the faq list and faq detail
	public void displayWebViewDirect(int x, int y, int width, int height, final String url, final String args, final int reqType)
	{
		// Used by modes 1 and 2. It shows the container and sets up the WebView inline, without
		// setWebView's keyboard handling or chrome client swap, while links still load in place.
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				AndroidBug5497Workaround.assistActivity(ChatMainActivity.this);
				
				
				webviewContainer.setVisibility(View.VISIBLE);
				isWebViewOpen = true;
				mWebView.requestFocus();
				mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
				mWebView.getSettings().setAppCacheEnabled(false);
				mWebView.getSettings().setAllowFileAccess(false);
				mWebView.getSettings().setAllowFileAccessFromFileURLs(false);
				mWebView.getSettings().setAllowUniversalAccessFromFileURLs(false);
						
				mWebView.getSettings().setJavaScriptEnabled(true);
				mWebView.setBackgroundColor(Color.WHITE);
				
				mWebView.setWebViewClient(new WebViewClient() {		 		        
			        @Override
			        public boolean shouldOverrideUrlLoading(WebView view, String url) {
			            view.loadUrl(url);
					return true;
			        }
				});
				if (1 == reqType)
				{
					mWebView.postUrl(url, args.getBytes());
				} else {
						mWebView.loadUrl(url);
				}
				
			}
		});
	}	
	
	public void getDeviceInfo()
	{
		
	}
	
	public void hideIMM()
	{
		// isActive() with no argument reports whether any view holds the input method, not only
		// the editor. When it does, the editor loses focus and the keyboard is hidden unless it
		// was forced open.
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		boolean isOpen = imm.isActive();
		
		if (isOpen)
		{
			contentEditText.clearFocus();
			imm.hideSoftInputFromWindow(contentEditText.getWindowToken(),
		        InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}
	
	/**
	 * Updates the bot chat message whose id equals seqId, but only while its comment status is 1.
	 * A status of 1 gives 2, a status of 2 gives 3 and any other value gives 2, and non-empty
	 * feedback is attached. The list is redrawn even when nothing matched, and seqId must be
	 * non-null.
	 */
	public void setMsgCommentFlag(String seqId, int status, String feedback)
	{
		for (int i=0; i<msgDataList.size(); i++)
  		{
  			ChatMsg msg = msgDataList.get(i);
  			// find it, only while it is still waiting for a comment.
  			if (seqId.equals( msg.getMsgId() ) && 1 == msg.getCommentStatus())
  			{
  				// check status.
  				if (1 == status)
  				{
  					// resolve
  					msg.setCommentStatus(2);
  				}else if (2 == status)
  				{
  					// not resolve.
  					msg.setCommentStatus(3);
  				} else
  				{
  					msg.setCommentStatus(2);
  				}
  				
  				// add feedback if it is exists
  				if (null != feedback && !feedback.equals(""))
  				{
  					msg.setFeedbackFlag(1);
  					msg.setFeedbackStr(feedback);
  				}
  			}
  		}
		refresListView();
	}
	
	/**
	 * Moves every conversation message with comment status 1 to status 2 and attaches non-empty
	 * feedback to each of them.
	 */
	public void setConversationEvaluation(String feedback)
	{
		for (int i=0; i<conversationDataList.size(); i++)
  		{
  			ChatMsg msg = conversationDataList.get(i);	
  			if (1 == msg.getCommentStatus())
  			{
  				// not comment.
  				msg.setCommentStatus(2);
  				
				// add feedback if it is exists
				if (null != feedback && !feedback.equals(""))
				{
					msg.setFeedbackFlag(1);
					msg.setFeedbackStr(feedback);
				}
  			}
		}
		refresConversationListView();
	}
	
	
	/**
	 * Sets a new adapter over msgDataList and scrolls to the last item; for an empty list
	 * setSelection gets -1. It returns without drawing while the conversation is showing, and
	 * exceptions in the redraw are swallowed.
	 */
	private void refresListView()
	{
		if(isShowConversation){
			return;
		}
		runOnUiThread(new Runnable() {
			@Override
			public void run()
			{
				try{
					msgListView.setAdapter(new ChatBotMsgListNewAdapter(ChatMainActivity.this, msgDataList));
					msgListView.setSelection(msgDataList.size() - 1);
				}catch(Exception e){
				}
			}
		});
	}
	
	/**
	 * Mirror of refresListView for conversationDataList; it draws only while the conversation is
	 * showing.
	 */
	private void refresConversationListView()
	{
		if(!isShowConversation){
			return;
		}
		
		runOnUiThread(new Runnable() {
			@Override
			public void run()
			{
				try{
					msgListView.setAdapter(new ChatBotMsgListNewAdapter(ChatMainActivity.this, conversationDataList));
					msgListView.setSelection(conversationDataList.size() - 1);
				}catch(Exception e){
				}
			}
		});
	}
	
	/**
	 * Clears the editor on the UI thread, swallowing any exception.
	 */
	private void clearEditText()
	{
		runOnUiThread(new Runnable() {
			@Override
			public void run()
			{
				try{
					contentEditText.setText("");
				}catch(Exception e){
					
				}
			}
		});
	}
	
	/**
	 * Hides the reply bar. Unlike its neighbours it does not post to the UI thread, so callers
	 * must already be on it.
	 */
	public void refreshReplyBar()
	{
		if (View.GONE != replayBar.getVisibility())
		{
			replayBar.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Hides the main spinner started by the show methods or the settings item, posting to the UI
	 * thread.
	 */
	public void removeProgressMain()
	{
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				if (View.GONE != mainProgress.getVisibility())
				{
					mainProgress.setVisibility(View.GONE);
				}
			}
		});
	}
	
	/**
	 * Picks the list and header button. 0 shows the bot chat with no button. 1 shows the bot chat
	 * with the button, unless an evaluation is pending, in which case the unread count is raised
	 * to at least 1 and type 3 is used instead. 3 does the same and adds badge and flick, but does
	 * nothing while a page is open. Any other value, such as 2, shows the conversation and sets
	 * the unread count to 0.
	 */
	public void refreshConversationFlag(final int isShowType)
	{
		if (isShowType == 0)
		{
			isShowConversation = false;
			isShowConversationBtn = false;
		} else if (isShowType == 1)
		{
			if (ElvaServiceController.getInstance().isEvaluationFlag())
			{
				if (ElvaServiceController.getInstance().getUnReadMsgAmount() == 0)
				{
					ElvaServiceController.getInstance().setUnReadMsgAmount(1);
				}
				refreshConversationFlag(3);
				return;
			} else {
				isShowConversation = false;
				isShowConversationBtn = true;	
			}
		} else if (isShowType == 3) {
			if (isWebViewOpen)
			{
				return;
			}
			isShowConversation = false;
			isShowConversationBtn = true;
			isFlick = true;
		} else {
			isShowConversation = true;
			isShowConversationBtn = false;	
			ElvaServiceController.getInstance().setUnReadMsgAmount(0);
		}
		
		// The views are updated on the UI thread. The badge shows only for type 3, and when
		// flicking with no animation on the button it is attached there with the unread count,
		// e.g. 4.
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				try{
					if(isShowType == 3){
						if(badgeView.getVisibility() == View.GONE){
							badgeView.setVisibility(View.VISIBLE);
						}
					}else{
						if(badgeView.getVisibility() == View.VISIBLE){
							badgeView.setVisibility(View.GONE);
						}
					}
					// The image button is made visible for every type.
					uploadImgButton.setVisibility(View.VISIBLE);
					if (msgShowButton.getVisibility() == View.VISIBLE)
					{
						msgShowButton.setVisibility(View.GONE);
					}
					if (isShowConversationBtn)
					{
						if (conversationShowButton.getVisibility() == View.GONE)
						{
							conversationShowButton.setVisibility(View.VISIBLE);
						}
						if (isFlick && conversationShowButton.getAnimation() == null)
						{
							badgeView.setTargetView(conversationShowButton);
							badgeView.setBadgeCount(ElvaServiceController.getInstance().getUnReadMsgAmount());
						}
					} else
					{
						if (conversationShowButton.getVisibility() == View.VISIBLE)
						{
							conversationShowButton.setVisibility(View.GONE);
						}
					}
				}catch(Exception e){
					
				}
			}
		});
	}
	
	/**
	 * Returns the largest message id in conversationDataList read as a long, e.g. ids "100" and
	 * "250" give 250, and an empty list gives 0. Every message must carry a numeric id, since
	 * Long.parseLong throws otherwise.
	 */
	public long getLastestConversationTimeStamp()
	{
		long max = 0;
		
		for (int i=0; i<conversationDataList.size(); i++)
		{
			if (max < Long.parseLong(conversationDataList.get(i).getMsgId()))
			{
				max = Long.parseLong(conversationDataList.get(i).getMsgId());
			}
		}
		
		return max;
	}
	
	public boolean getisShowConversation()
	{
		return isShowConversation;
	}
	
	/**
	 * Returns false and shows a toast when NetMQTT's e_type equals "disconnect", ignoring case;
	 * any other value counts as connected. Each send method calls this first.
	 */
	private boolean checkDisConnect() {
		String e_type = NetMQTT.getInstance().getE_type();
		if (e_type.equalsIgnoreCase("disconnect")) {
			Context context = getApplicationContext();
			Toast.makeText(context, getString(ResUtils.getId(context, "string", "break_off_remind")),
					Toast.LENGTH_SHORT).show();
			return false;
		} else {
			return true;
		}
	}
	
	/**
	 * Chrome client used by setWebView. It drives webProgress with the same 80 percent rule unless
	 * isFaqWeb is set, and sends page file inputs to the system picker, keeping the callback in
	 * mUM or mUMA until onActivityResult delivers a result.
	 */
	private class MyWebChromeClient extends WebChromeClient {
		
		private boolean isFaqWeb;
	
		public MyWebChromeClient(boolean isFaqWeb) {
			super();
			this.isFaqWeb = isFaqWeb;
		}
	
	
		@Override
		public void onProgressChanged(WebView view, int progress) {
			if (isFaqWeb)
			{
				return;
			}
			
			if (80 <= progress)
			{
				if ( View.GONE != webProgress.getVisibility())
				{
					webProgress.setVisibility(View.GONE);
				}
			} else
			{
				if (View.VISIBLE != webProgress.getVisibility())
				{
					webProgress.setVisibility(View.VISIBLE);
				}
			}
		}

		// file chooser callbacks of older WebView versions
		public void openFileChooser(ValueCallback<Uri> uploadMsg) {
			// Older WebView versions call these openFileChooser overloads. The one- and
			// three-argument forms ask for images, and the two-argument form asks for any type.
			mUM = uploadMsg;
			Intent i = new Intent(Intent.ACTION_GET_CONTENT);
			i.addCategory(Intent.CATEGORY_OPENABLE);
			i.setType("image/*");
			startActivityForResult(Intent.createChooser(i, "File Chooser"), FILE_CHOSE_RESULT_CODE);
		}
		
		public void openFileChooser(ValueCallback uploadMsg, String acceptType) {
			mUM = uploadMsg;
			Intent i = new Intent(Intent.ACTION_GET_CONTENT);
			i.addCategory(Intent.CATEGORY_OPENABLE);
			i.setType("*/*");
			startActivityForResult(Intent.createChooser(i, "File Browser"), FILE_CHOSE_RESULT_CODE);
		}
		
		public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
			mUM = uploadMsg;
			Intent i = new Intent(Intent.ACTION_GET_CONTENT);
			i.addCategory(Intent.CATEGORY_OPENABLE);
			i.setType("image/*");
			startActivityForResult(Intent.createChooser(i,"File Chooser"), FILE_CHOSE_RESULT_CODE);
		}

		@TargetApi(Build.VERSION_CODES.LOLLIPOP)
		public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
			// A callback still pending from an earlier chooser is answered with null before the
			// new one is stored, so the earlier request is not left waiting.
			if (mUMA != null) {
				mUMA.onReceiveValue(null);
				mUMA = null;
			}
			mUMA = filePathCallback;
			
			Intent intent = null;
			// createIntent builds the picker intent from the page's accept settings. If no
			// activity can handle it, the callback is dropped and false is returned.
			intent = fileChooserParams.createIntent();
			try {
				startActivityForResult(intent, FILE_CHOSE_RESULT_CODE);
			} catch (ActivityNotFoundException e) {
				mUMA = null;
				return false;
			}
			return true;
		}
	}
	
	/**
	 * Pending callback for the older single-Uri file chooser; it is cleared once answered.
	 */
	private ValueCallback mUM;
	/**
	 * Pending callback for the file chooser on API 21 and later; it is cleared once answered or
	 * replaced.
	 */
	private ValueCallback<Uri[]> mUMA;
	/**
	 * Request code for web file choosers, kept apart from the gallery request code 1.
	 */
	private static final int FILE_CHOSE_RESULT_CODE = 1111;
}
