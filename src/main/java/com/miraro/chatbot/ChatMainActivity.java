/*
 * Runs a chat screen with two modes that share one message ListView: a bot chat (showType 0) kept
 * in msgDataList, and a live conversation (showType 3) kept in conversationDataList. onCreate
 * reads the launch extras, binds and wires the views, then starts a RunTask thread for the chosen
 * mode. Outgoing text is echoed into the matching list and sent as a command through
 * NetController, while incoming messages arrive through the public refresh methods, which update a
 * list and redraw it inside runOnUiThread. The fields isShowConversation, showType, goShowVip and
 * conversationType decide which list is drawn, which bottom controls show and what leaving does.
 * Exiting sends a CBLogoutCommand, and onDestroy clears the lists and resets shared static state.
 */
package com.miraro.chatbot;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.miraro.chatbot.PhotoView.PhotoView;
import com.miraro.chatbot.adapter.ABFaqAdapter;
import com.miraro.chatbot.bot.AIBotManager;
import com.miraro.chatbot.controller.ABPopManager;
import com.miraro.chatbot.controller.ElvaServiceController;
import com.miraro.chatbot.controller.NetController;
import com.miraro.chatbot.core.mqtt.NetMQTT;
import com.miraro.chatbot.core.sfsapi.RunTask;
import com.miraro.chatbot.data.ElvaData;
import com.miraro.chatbot.data.ElvaDbData;
import com.miraro.chatbot.db.model.Faq;
import com.miraro.chatbot.model.ChatMsg;
import com.miraro.chatbot.model.UserInfo;
import com.miraro.chatbot.net.command.CBConversationCommand;
import com.miraro.chatbot.net.command.CBEvaluationCommand;
import com.miraro.chatbot.net.command.CBLogoutCommand;
import com.miraro.chatbot.net.command.CBPlayerSendMsgCommand;
import com.miraro.chatbot.reward.CBReadBalanceRewardCommand;
import com.miraro.chatbot.timer.ABGanTanHaoTimerTask;
import com.miraro.chatbot.timer.ABLoadingTimerTask;
import com.miraro.chatbot.utils.ABLogoutCommentTypeUtil;
import com.miraro.chatbot.utils.ABMediaUtil;
import com.miraro.chatbot.utils.ABMobileUtil;
import com.miraro.chatbot.utils.ABMqttUtil;
import com.miraro.chatbot.utils.ABNotchPhoneUtils;
import com.miraro.chatbot.utils.ABSharePreferenceUtil;
import com.miraro.chatbot.utils.CommonUtils;
import com.miraro.chatbot.utils.DeviceLocalInfoService;
import com.miraro.chatbot.utils.ElvaChatServiceSDKUtil;
import com.miraro.chatbot.utils.NetWorkStateReceiver;
import com.miraro.chatbot.utils.ResUtils;
import com.miraro.chatbot.view.ChatBotMsgListNewAdapter;
import com.miraro.chatbot.view.ChatServiceActivity;
import com.miraro.chatbot.view.view.EvaluationView;
import com.miraro.chatbot.utils.Constants;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;

/**
 * Registers itself with ChatServiceActivity in initView and again in every onResume; exitActivity
 * clears that registration only on the bot-mode exit path.
 */
public class ChatMainActivity extends BaseActivity {
	private ArrayList<ChatMsg> msgDataList = new ArrayList<ChatMsg>(); // 聊天机器人对话List集合
	/**
	 * showMsgInList adds to both lists, but refreshMsgListFromClientReturnInfo adds only here, so
	 * this cache can hold more entries than msgDataList; exitActivity serialises it into the
	 * logout command only while AIBotManager.isLocalGetData is set.
	 */
	private ArrayList<ChatMsg> msgDataListReturn = new ArrayList<ChatMsg>(); // 聊天机器人对话List集合（缓存数据，只在用户返回时同步给服务器）
	/**
	 * Grows with every non-empty server reply list in refreshMsgListFromServr and is sent as the
	 * tag array in the logout commands built by exitActivity.
	 */
	private ArrayList<ChatMsg> tagList = new ArrayList<ChatMsg>(); // 问题集合
	private ArrayList<ChatMsg> conversationDataList = new ArrayList<ChatMsg>(); // 联网会话List集合
	private ArrayList<String> actionList = new ArrayList<String>(); // 动作及功能集合（预留字段）
	private ArrayList<String> replyList = new ArrayList<String>(); // 问题集合（预留字段）
	/**
	 * alertFaqInfo replaces this reference with each search result, and the suggestion click
	 * handler indexes it by list position, so it must match what the adapter shows.
	 */
	private List<Faq> faqList = new ArrayList<Faq>(); // 联想问题集合
	public PhotoView fullImage; // 图片View
	public RelativeLayout mainLayout, fullImageLayout;
	public FrameLayout videoLayout;
	public VideoView mVideoView; // 播放View
	public ImageView load_vedio_anim; // 视频播放时进度条图标
	private NetWorkStateReceiver netWorkStateReceiver; // 广播接收器

	public ListView msgListView; // 对话主View
	private LinearLayout ll_uploadImgButton; // 上传图片父组件
	private ElvaDbData elvaDbData; // 数据获取实例
	private ListView listView; // 问题联想ListView
	private ABFaqAdapter adapter; // 问题联想Adapter
	private EditText contentEditText; // 输入框EditText
	private TextView mainTitle; // 顶部标题TextView
	private TextView conversationShowButton; // 右上角跳转至联网会话View
	private ImageView iv_conversation_reward, iv_reddot_alert; // 领奖图标View，联网会话红点View
	private ImageButton sendButton, uploadImgButton, wordVoiceImgButton; // 发送按钮View，上传图片按钮View，语音按钮View
	private ProgressBar pb_loading; // 页面加载进度条圈圈
	/**
	 * Static, so its value outlives this instance; showConversation does nothing while it is true,
	 * and exitActivity resets it when leaving the conversation screen.
	 */
	public static boolean isShowReqForm = false; // 是否显示提交Form表单
	/**
	 * The value from the extras can be any int, but initShowMainView starts a mode only for 0 and
	 * 3; every later write in this class stores 0 or 3.
	 */
	private int showType; // 0:聊天机器人模式，3:联网会话模式
	/**
	 * alertFaqInfo hides the suggestion list whenever the text it receives has exactly this
	 * length; picking a suggestion sets it to that title's length.
	 */
	private int inputEditLength; // 上一次输入框文字长度
	/**
	 * Set in sendEvaluation to the list size at rating time; setNeedElvaOpenValue and
	 * isHaveConversationChatData treat entries past this index as new since the last rating, and 0
	 * means no rating recorded.
	 */
	private int conversationDataListSize; // 上一次有效输入框聊天数据List长度
	public boolean goShowVip; // 对话框页面模式(true:处于选择平星模式，false:不处于选择平星模式)
	public boolean isShowConversation; // 对话框页面模式(true:联网会话页面，false:聊天机器人模式页面)
	public boolean conversationType; // 联网成功后，对话框页面模式(true:表示之前为聊天机器人模式，false:表示直接进入联网会话页面)
	public boolean isShowConversationBtn; // 对话框页面模式(true:显示右上角跳转至联网会话View，false:隐藏右上角跳转至联网会话View)
	private boolean isSuccessEvaluateSubmit; // 是否成功点击提交平星按钮
	private boolean canVoice; // 手机语音功能是否支持
	private boolean isFlick; // 闪烁控制开关
	private boolean isOnlyVip; // 仅限机器人联网模式
	private boolean isAIBotLogin; // 进入联网会话时，是否处于本地聊天机器人模式
	private boolean openElvaFaq; // 进入新窗口时，第一默认进入的是否为Faq界面(true:是，false:否)
	private boolean openElvaWeb; // 进入新窗口时，第一默认进入的是WEB页面(true:是，false:否)
	private boolean isEvaluation; //如果有编辑过联网会话，调用结束会话功能时，为"true",否则为"false"
	private boolean isShowRewardIcon; // 是否显示奖励图形
	private boolean isConversation; //判断是否进入了联网会话界面
	/**
	 * Rescheduled on each resume and cancelled in onDestroy; see onResume.
	 */
	private Timer timer;
	private LinearLayout ll_chatmain_layout;
	/**
	 * Filled once by notchAdapter and reused by onConfigurationChanged; type is a brand code 1 to
	 * 4, or 0 for the generic check.
	 */
	private boolean isNotch = false;
	private int type;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The steps must run in this order: initBundleData sets showType before initShowMainView
		// reads it, and initLayoutView must find the views before initControlView wires listeners
		// to them.
		super.onCreate(savedInstanceState);
		// onResume sets this flag again after a one-second delay, and onDestroy sets it false.
		ElvaData.isInSDKPageView = true;
		DeviceLocalInfoService.getInstance().isNeedReconnect(this);

		initBundleData();

		initView();

		initLayoutView();

		initControlView();

		initShowMainView();

		notchAdapter();
	}

	private void initBundleData() {
		// A copy of the extras is read; with no extras, showType stays 0, openElvaFaq and
		// openElvaWeb stay false, and neither the locale reset nor the user-info setup runs.
		Bundle b1 = getIntent().getExtras();
		Bundle bundle = null;
		if(b1 != null){
			bundle = new Bundle(b1);
		}
		if (null != bundle) {
			// 切换语言，重新设置ResUtils的语言包
			ResUtils.setResourcesByLocale(this,
					ABMobileUtil.getDefaultForLocalLanguage(ElvaData.getInstance().getUserLanguage()));

			if (bundle.containsKey("showType")) {
				showType = bundle.getInt("showType");
			} else {
				// Missing key falls back to bot mode, the same as a launch without extras.
				showType = 0; // 这里默认为0:
			}
			if (bundle.containsKey("openElvaFaq")) {
				openElvaFaq = bundle.getBoolean("openElvaFaq");
			}
			if (bundle.containsKey("openElvaWeb")) {
				openElvaWeb = bundle.getBoolean("openElvaWeb");
			}
			// 根据传入的参数建立用户信息
			DeviceLocalInfoService.getInstance().setUserInfo(bundle,showType);
		}
		
	}

	private void initView() {

		// Layouts and view ids are resolved by name through ResUtils, so the names here must match
		// the resource names exactly.
		setContentView(ResUtils.getId(this, "layout", "ab__main_message"));

		// The image loader is initialised with a default configuration on every create.
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));

		ChatServiceActivity.setChatActivity(this);

		NetController.getInstance().init();

		// 初始化离线聊天机器人缓冲数据
		tagList.clear();
		// Alongside the lists, the static values below live beyond one activity instance;
		// onDestroy resets the same ones, so each new screen starts from the same state.
		conversationDataList.clear();
		msgDataList.clear();
		msgDataListReturn.clear();

		// static数据初始化
		ABMqttUtil.setMsgbot("");
		// Local welcome text and local bot data are switched off until the running mode turns them
		// on.
		ABMqttUtil.setUseLocalWelcomeText(false);
		AIBotManager.isInitLocalData = false;

		// 相关界面受用的数据初始化
		ABLogoutCommentTypeUtil.isAlertDialogShowing = false;

		// 获取数据实例
		elvaDbData = new ElvaDbData();

		// 联想问题Adapter初始化
		adapter = new ABFaqAdapter(this);
	}

	private void initLayoutView() {
		// Every view is looked up once here and kept in fields; the later methods assume these
		// lookups found their views.
		ll_chatmain_layout = (LinearLayout) findViewById(
				ResUtils.getId(this, "id", "ll_chatmain_layout"));

		ll_uploadImgButton = (LinearLayout) findViewById(ResUtils.getId(this, "id", "ab__open_albumParent"));

		msgListView = (ListView) findViewById(ResUtils.getId(this, "id", "ab__msg_list"));

		mainTitle = (TextView) findViewById(ResUtils.getId(this, "id", "ab__main_title"));

		conversationShowButton = (TextView) findViewById(ResUtils.getId(this, "id", "ab__btn_conversation"));

		iv_reddot_alert = (ImageView) findViewById(ResUtils.getId(this, "id", "iv_reddot_alert"));

		iv_conversation_reward = (ImageView) findViewById(ResUtils.getId(this, "id", "iv_conversation_reward"));

		sendButton = (ImageButton) findViewById(ResUtils.getId(this, "id", "ab__input_send_btn"));

		uploadImgButton = (ImageButton) findViewById(ResUtils.getId(this, "id", "ab__open_album"));

		wordVoiceImgButton = (ImageButton) findViewById(ResUtils.getId(this, "id", "ab__chat_word_voice"));

		contentEditText = (EditText) findViewById(ResUtils.getId(this, "id", "ab__input_edit"));

		pb_loading = (ProgressBar) findViewById(ResUtils.getId(this, "id", "pb_loading"));

		mainLayout = (RelativeLayout) findViewById(ResUtils.getId(this, "id", "rl_id1"));

		fullImageLayout = (RelativeLayout) findViewById(ResUtils.getId(this, "id", "rl_id2"));

		videoLayout = (FrameLayout) findViewById(ResUtils.getId(this, "id", "rl_id3"));

		mVideoView = (VideoView) findViewById(ResUtils.getId(this, "id", "videoView"));

		load_vedio_anim = (ImageView) findViewById(ResUtils.getId(this, "id", "load_vedio_anim"));

		fullImage = (PhotoView) findViewById(ResUtils.getId(this, "id", "imageViewFull"));

		listView = (ListView) findViewById(ResUtils.getId(this, "id", "lv_alert_faq"));
	}

	private void initControlView() {
		// 根据游戏名称or宿主应用名称，加载标题
		if (ElvaServiceController.getInstance().getManufacturerInfo().getGameName() != null)
			mainTitle.setText(ElvaServiceController.getInstance().getManufacturerInfo().getGameName());
		else
			mainTitle.setText(ElvaServiceController.getInstance().getManufacturerInfo().getHostAppName());

		// 手机语音功能初始化
		if (ABMobileUtil.isSpeechRecognitionActivityPresented(this)) {
			// canVoice is read again in setBottomArena, so the voice button only reappears on
			// devices where a speech recognition activity was found here.
			canVoice = true;
			wordVoiceImgButton.setVisibility(View.VISIBLE);
		} else {
			wordVoiceImgButton.setVisibility(View.GONE);
		}
		
		// 领奖点击事件
		iv_conversation_reward.setOnClickListener(new View.OnClickListener() {
			// The dialog is shown before the balance request goes out.
			@Override
			public void onClick(View view) {
				// The dialog is queued for showing first: the balance reply only fills a dialog
				// that shows.
				ABPopManager.getInstance().showRewardDialog(ChatMainActivity.this);
				CBReadBalanceRewardCommand cmd = new CBReadBalanceRewardCommand();
				NetController.getInstance().sendClientRequest(cmd);
			}
		});

		// 图片显示PhotoView点击事件
		fullImage.enable();
		// Tapping the enlarged image returns to the main layout and hides the image and video
		// views.
		fullImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (fullImage.getVisibility() == View.VISIBLE) {
					showMainView();
				}
			}
		});

		// ListView的点击事件
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			// Picking a suggestion copies its title into the input with the cursor at the end,
			// then hides the list and empties faqList so a stale position cannot be reused.
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (null != faqList) {
					if (faqList.size() > 0) {
						Faq faq = faqList.get(position); // 获取Faq
						String title = faq.getTitle(); // 获取Faq的标题
						// The length is stored before setText, so the text-change callbacks that
						// follow can compare against the picked title's length.
						inputEditLength = title.length();
						contentEditText.setText(title);
						contentEditText.setSelection(inputEditLength);
						listView.setVisibility(View.GONE);
						faqList.clear();
					}
				}
			}
		});

		// 视频点击事件
		videoLayout.setOnClickListener(new View.OnClickListener() {
			// Playback is stopped before the layouts are switched, so a hidden video does not keep
			// playing.
			@Override
			public void onClick(View view) {
				if (mVideoView.getVisibility() == View.VISIBLE) {
					if (mVideoView.isPlaying()) {
						mVideoView.stopPlayback();
					}
					showMainView();
				}
			}
		});

		// 输入框EditText监听
		contentEditText.addTextChangedListener(new TextWatcher() {
			// beforeTextChanged stores the old text, and onTextChanged passes that old text, not
			// s, to alertFaqInfo; typing "b" after "a" searches for "a".
			private CharSequence textBeforeChange;

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// The draft is saved on every keystroke, but only after the conversation screen
				// has been entered.
				if (isConversation) {
					// 联网会话界面保存草稿
					ABSharePreferenceUtil.saveSPString("draftTxt", s.toString());
				}
				if (!s.equals("")) {
					// 聊天机器人模式下，联想Faq问题
					if (showType == 0) {
						alertFaqInfo(textBeforeChange.toString());
					}
				}
				// Re-evaluated on every change so the button follows the trimmed length of the
				// current input.
				refreshSendButton();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				textBeforeChange = s;
			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		// 草稿箱
		showDraftTxt();

		// Sets the starting enabled state; with an empty input the button starts disabled.
		refreshSendButton();
	}

	// 联想Faq问题查询匹配
	private void alertFaqInfo(final String msg) {
		// The search and all view changes run on the UI thread; an exception is only printed and
		// leaves the list as it was.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					// Empty input or a length equal to inputEditLength hides the list; after
					// picking a 12-character title, any 12-character text hides it.
					if (CommonUtils.isEmpty(msg) || msg.length() == inputEditLength) {
						listView.setVisibility(View.GONE);
					} else {
						ABFaqAdapter.faqInputText = msg; // 关键字标记
						// Matches are fetched from ElvaDbData for the given text, then
						// de-duplicated and cut to three before the adapter is refreshed.
						faqList = elvaDbData.getSearchFaqByMsg(msg);
						if (null != faqList && faqList.size() > 0) {
							listView.setVisibility(View.VISIBLE);
							faqList = CommonUtils.removeDuplicate(faqList); // 集合去重复处理
							faqList = CommonUtils.showTopThreeInfo(faqList); // 最多显示3条
							adapter.refreshListData(faqList); // 刷新adapter数据
							// The adapter is attached again after each refresh.
							listView.setAdapter(adapter);
						} else {
							listView.setVisibility(View.GONE);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	// 设置发送按钮的可视性
	private void refreshSendButton() {
		// Trimmed, so whitespace counts as empty: "   " gives length 0, which disables the button
		// and dims its background to alpha 80 of 255.
		final int length = contentEditText.getText().toString().trim().length();
		if (length == 0) {
			sendButton.setEnabled(false);
			sendButton.getBackground().setAlpha(80);
		} else {
			sendButton.setEnabled(true);
			sendButton.getBackground().setAlpha(255);
		}
	}

	// 初始化
	private void initShowMainView() {
		// Any showType other than 0 or 3 starts no mode, and the screen stays as laid out.
		switch (showType) {
		case 0:
			showChatView();
			break;
		case 3:
			showConversationView(); // 进入联网会话
			break;
		default:
			break;
		}
	}

	/**
	 * 进入聊天机器人模式
	 */
	public void showChatView() {
		// When local data is in use, AIBotManager first replies its default action data, and then
		// RunTask(0) runs on a new thread; the RunTask argument matches the mode value.
		showType = 0;
		if (AIBotManager.isLocalGetData){
			AIBotManager.replyDefaultActionData();
		}
		RunTask runnable1 = new RunTask(0);
		Thread t1 = new Thread(runnable1, "窗口一");
		t1.start();
	}

	/**
	 * 进入联网会话模式
	 */
	public void showConversationView() {
		// Enters conversation mode: shows the upload button, marks the conversation screen as
		// entered for draft saving, and sets isOnlyVip so that exiting later sends a logout
		// instead of returning to the bot.
		showType = 3;
		setShowUploadImgButton();
		isConversation = true;
		isOnlyVip = true; //直接点击"联系我们"的动作时候，flag = true;
		// The unread count comes from ABMqttUtil using the current list and the size recorded at
		// the last rating.
		ABSharePreferenceUtil.saveInt("unreadCount",
				ABMqttUtil.getConversationDataListSize(conversationDataList, conversationDataListSize));
		RunTask runnable1 = new RunTask(3);
		Thread t1 = new Thread(runnable1, "窗口一");
		t1.start();
	}

	// 发送按钮点击事件
	public void onSendMsgClick(View view) {
		// Sending requires at least one conversation entry; an empty conversationDataList only
		// shows the break_off_remind toast.
		if (null != conversationDataList && conversationDataList.size() > 0) {
			if (!isShowConversation) {
				// Bot screen: when the check passes, the text goes to the local bot or the server;
				// when it fails, a disabled button still clears the input, and enabled text is
				// left in place.
				if (ABMqttUtil.checkDisConnect(ChatMainActivity.this)) {
					if (!sendButton.isEnabled()) {
						contentEditText.setText("");
						return;
					}
					if (AIBotManager.isLocalGetData) {
						doAIBotReply(false, "");
					} else {
						doSendMsg("0", "");
					}
				} else {
					if (!sendButton.isEnabled()) {
						contentEditText.setText("");
						return;
					}
				}
			} else {
				// The current time in milliseconds, as a decimal string, becomes the message
				// timestamp; it is parsed back with Long.valueOf later.
				doSendConversationMsg("0", "", String.valueOf(System.currentTimeMillis()));
			}
		} else {
			Toast.makeText(ChatMainActivity.this, getString(ResUtils.getId(this, "string", "break_off_remind")),
					Toast.LENGTH_SHORT).show();
		}
	}

	private void doSendConversationMsg(String mediaType, String exString, String timeStamp) {
		// A fresh send uses the default check type. A resend passes the caller's value.
		NetMQTT.networkCheckType = ABLogoutCommentTypeUtil.NETWORK_DEFAULT_TYPE;
		String contents;
		String imgFlag;
		Map<String, String> contentMap = new HashMap<String, String>();
		// "0" means text taken from the input box; any other mediaType uses exString, the uploaded
		// URL from getUploadResult, and passes mediaType on as imgFlag.
		if ("0".equals(mediaType)) { // 文字会话
			if (!sendButton.isEnabled()) {
				contentEditText.setText("");
				return;
			}
			contents = contentEditText.getText().toString();
			// The input is cleared before the network check, so without network the text survives
			// only in the list entry marked with msgStatus 2.
			contentEditText.setText("");
			actionList.clear();
			replyList.clear();
			imgFlag = "0";
		} else { // 媒体会话
			contents = exString;
			contentMap.put("imgFlag", mediaType);
			imgFlag = mediaType;
		}
		contentMap.put("timeStamp", timeStamp);
		contentMap.put("msg", contents);
		// The keyboard is hidden for every send, text or media.
		ABMobileUtil.hideIMM(this);

		// 判断当前网络是否可用
		if (ABMqttUtil.isNetworkAvailable(ChatMainActivity.this)) {
			// 客户填写内容直接显示在聊天界面上
			if ("0".equals(mediaType)) {
				// With network, text is shown through the SDK util before the command is sent;
				// media is sent without a local echo here.
				ElvaChatServiceSDKUtil.disponseShowMySelfConversationInList(contentMap, ChatMainActivity.this);
			}
			// Long.valueOf throws NumberFormatException if timeStamp is not a decimal number.
			CBConversationCommand cmd = new CBConversationCommand(contents, imgFlag, Long.valueOf(timeStamp));
			NetController.getInstance().sendClientRequest(cmd);
		}else {
			// 没有网络时，文字消息以发送失败状态显示
			if ("0".equals(mediaType)) {
				// Without network, only text is listed, with msgStatus "2", and no command is
				// sent; a media message is dropped.
				contentMap.put("msgStatus", String.valueOf(2));
				UserInfo userInfo = ElvaServiceController.getInstance().getUserInfo();
				showConversationInList(userInfo.getUserName(), userInfo.getUserPic(), contentMap, 0);
			}
		}
	}

	// 供联网会话界面的发送失败重发调用
	public void doSendConversationNetworkPingMsg(String mediaType,String sendMsg,String timeStamp,int showType){
		// The showType parameter is not the field: it goes into NetMQTT.networkCheckType, unlike
		// doSendConversationMsg, which resets that value to the default.
		NetMQTT.networkCheckType = showType;
		Map<String, String> contentMap = new HashMap<String, String>();
		contentMap.put("timeStamp", timeStamp);
		contentMap.put("msg", sendMsg);
		ABMobileUtil.hideIMM(this);

		// 判断当前网络是否可用
		if (ABMqttUtil.isNetworkAvailable(ChatMainActivity.this)) {
			// 客户填写内容直接显示在聊天界面上
			if ("0".equals(mediaType)) {
				ElvaChatServiceSDKUtil.disponseShowMySelfConversationInList(contentMap, ChatMainActivity.this);
			}
			// The command always carries imgFlag "0", whatever mediaType is.
			CBConversationCommand cmd = new CBConversationCommand(sendMsg, "0", Long.valueOf(timeStamp));
			NetController.getInstance().sendClientRequest(cmd);
		}else {
			// 没有网络时，文字消息以发送失败状态显示
			if ("0".equals(mediaType)) {
				contentMap.put("msgStatus", String.valueOf(2));
				UserInfo userInfo = ElvaServiceController.getInstance().getUserInfo();
				showConversationInList(userInfo.getUserName(), userInfo.getUserPic(), contentMap, 0);
			}
		}

	}

	// AIBot方式发送消息
	private void doAIBotReply(boolean isImg, String exString) {
		// Text path: reads and clears the input, hides the suggestions and shows the user's line;
		// image path: uses exString and shows nothing. Both paths then hand the contents to
		// AIBotManager.replyActionData.
		UserInfo userInfo = ElvaServiceController.getInstance().getUserInfo();
		String contents;
		Map<String, String> contentMap = new HashMap<String, String>();
		if (!isImg) {
			// A missing input view ends the method before anything is shown or sent.
			if (null == contentEditText) return;
			contents = contentEditText.getText().toString();
			contentEditText.setText("");
			if (null != listView)
				listView.setVisibility(View.GONE);
			actionList.clear();
			replyList.clear();
		} else {
			contents = exString;
			contentMap.put("imgFlag", "1");
		}
		contentMap.put("msg", contents);
		if (!isImg)
			showMsgInList(userInfo.getUserName(), userInfo.getUserPic(), contentMap, 0);
		ABMobileUtil.hideIMM(this);
		AIBotManager.replyActionData(contents);
	}

	// 点击ActionBar中的按钮向机器人发送请求
	public void sendActionMsg(final String msgInAction) {

		// A failed connection check drops the action without showing it.
		if (!ABMqttUtil.checkDisConnect(ChatMainActivity.this)) return;

		Map<String, String> contentMap = new HashMap<String, String>();
		contentMap.put("msg", msgInAction);
		// The user's action text is listed before the command is sent.
		showMsgInList(ElvaServiceController.getInstance().getUserInfo().getUserName(),
				ElvaServiceController.getInstance().getUserInfo().getUserPic(), contentMap, 0);

		// The last argument is false here and in doSendMsg, and true only in doAIBOTSendMsg.
		CBPlayerSendMsgCommand cmd = new CBPlayerSendMsgCommand(msgInAction, "0", false);
		NetController.getInstance().sendClientRequest(cmd);
		// clearEditText posts to the UI thread, so the input and suggestion list are cleared after
		// this method returns.
		clearEditText();
		actionList.clear();
		replyList.clear();

	}

	/**
	 * Clears the input, hides the suggestions and empties faqList together.
	 */
	private void clearEditText() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					contentEditText.setText("");
					listView.setVisibility(View.GONE);
					faqList.clear();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	// 点击ActionBar中的按钮，由本地机器人回复
	public void replyActionMsg(final String msgInAction) {
		// Unlike sendActionMsg, there is no connection check, because the reply comes from
		// AIBotManager.
		Map<String, String> contentMap = new HashMap<String, String>();
		contentMap.put("msg", msgInAction);
		showMsgInList(ElvaServiceController.getInstance().getUserInfo().getUserName(),
				ElvaServiceController.getInstance().getUserInfo().getUserPic(), contentMap, 0);

		AIBotManager.replyActionData(msgInAction);
		actionList.clear();
		replyList.clear();
	}

	/**
	 * Clears the input and sends exString to the server without listing it, unlike doSendMsg,
	 * which echoes text into msgDataList.
	 */
	public void doAIBOTSendMsg(String exString) {
		if (!ABMqttUtil.checkDisConnect(ChatMainActivity.this)) return;
		if (null == contentEditText) return;

		contentEditText.setText("");
		actionList.clear();
		replyList.clear();
		ABMobileUtil.hideIMM(this);

		CBPlayerSendMsgCommand cmd = new CBPlayerSendMsgCommand(exString, "0", true);
		NetController.getInstance().sendClientRequest(cmd);
	}

	//聊天机器人，发消息公用函数
	private void doSendMsg(String mediaType,String exString) {
			// A failed connection check skips the whole send, including clearing the input.
			if (ABMqttUtil.checkDisConnect(ChatMainActivity.this)) {
				UserInfo userInfo = ElvaServiceController.getInstance().getUserInfo();

				String contents;
				String imgFlag;
				Map<String, String> contentMap = new HashMap<String, String>();
				if ("0".equals(mediaType)) {
					if (null == contentEditText) return;
					contents = contentEditText.getText().toString();
					contentEditText.setText("");
					if (null != listView) listView.setVisibility(View.GONE);
					actionList.clear();
					replyList.clear();
					imgFlag = "0";
				} else {
					contents = exString;
					contentMap.put("imgFlag", mediaType);
					imgFlag = mediaType;
				}
				contentMap.put("msg", contents);
				// Only text is listed locally; media is sent without a list entry.
				if ("0".equals(mediaType)) {
					showMsgInList(userInfo.getUserName(), userInfo.getUserPic(), contentMap, 0);
				}
				ABMobileUtil.hideIMM(ChatMainActivity.this);

				CBPlayerSendMsgCommand cmd = new CBPlayerSendMsgCommand(contents, imgFlag, false);
				NetController.getInstance().sendClientRequest(cmd);
			}
	}

	// 评价更新状态：status为2时设为3，其余设为2
	public void setMsgCommentFlag(String seqId, int status, String feedback) {
		// Only messages whose id matches and whose status is still 1 change; every matching entry
		// is updated, so duplicate ids all change. Example: status 1 with argument 2 becomes 3.
		for (int i = 0; i < msgDataList.size(); i++) {
			ChatMsg msg = msgDataList.get(i);
			if (seqId.equals(msg.getMsgId()) && 1 == msg.getCommentStatus()) {
				if (1 == status) {
					msg.setCommentStatus(2);
				} else if (2 == status) {
					msg.setCommentStatus(3);
				} else {
					msg.setCommentStatus(2);
				}
				// Feedback is stored only when it is non-null and non-empty.
				if (null != feedback && !feedback.equals("")) {
					msg.setFeedbackFlag(1);
					msg.setFeedbackStr(feedback);
				}
			}
		}
		// This redraw is skipped while the conversation screen is shown.
		refresListView();
	}

	// 联网会话设置评价
	public void setConversationEvaluation(String feedback,String storeRateStr) {
		// isEvaluation is read later by startRefreshConversationFlag to decide whether the
		// top-right button stays visible after a rating.
		isEvaluation = true;
		for (int i = 0; i < conversationDataList.size(); i++) {
			ChatMsg msg = conversationDataList.get(i);
			// Every entry still at status 1 moves to 2, including the placeholder that
			// refreshConversationEvaluation adds.
			if (1 == msg.getCommentStatus()) {
					msg.setCommentStatus(2);
					if (null != feedback && !feedback.equals("")) {
						msg.setFeedbackFlag(1);
						msg.setFeedbackStr(feedback);
						// The store rating text is stored only together with non-empty feedback.
						if(null != storeRateStr && !storeRateStr.equals("")){
							msg.setStoreRateStr(storeRateStr);
						}
					}
			}
		}
		refresConversationListView();
		// Screens opened for the FAQ or the web page, and direct contact sessions, end here;
		// otherwise, while goShowVip is set and no store review is needed, the screen returns to
		// the bot list.
		if (openElvaFaq || openElvaWeb) {
			finishVIPView();
		} else {
			if (!isOnlyVip) {
				if (goShowVip && !ElvaServiceController.getInstance().isStoreReviewNeed()) {
					goShowVip = false;
					refreshConversationFlag(1);
					refreshMsgListViewInfo();
					setBottomArena(true);
				}
			} else { //联系我们界面
				finishVIPView();
			}
		}
	}
	
	//关闭游戏会话方法
	private void finishVIPView(){
		// When a store review is still needed, nothing is sent and the activity stays open.
		if (!ElvaServiceController.getInstance().isStoreReviewNeed()) {
			// Logout type 2 with no content, history or tags.
			CBLogoutCommand cmd = new CBLogoutCommand(2, "", null, null);
			NetController.getInstance().sendClientRequest(cmd);
			closeSelf();
		}
	}

	// 接收服务器消息，显示机器人消息
	public void refreshMsgListFromServr(final Map<String, String> contentMap, ArrayList<ChatMsg> list) {
		// Tags are kept and the network check starts only for a non-empty reply list.
		if (null != list && list.size() > 0) {
			tagList.addAll(list);
			ABLogoutCommentTypeUtil.startCheckNetwork(ChatMainActivity.this, list);
		}

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Server replies are listed under the name "Bot" with no picture and direction 1.
				showMsgInList("Bot", "", contentMap, 1);
			}
		});
	}

	// 接收我自己的消息
	public void refreshMsgListFromClient(final Map<String, String> contentMap) {
		// User info is read on the calling thread; only the list update is posted to the UI
		// thread.
		final String userName = ElvaServiceController.getInstance().getUserInfo().getUserName();
		final String userPic = ElvaServiceController.getInstance().getUserInfo().getUserPic();
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				showMsgInList(userName, userPic, contentMap, 0);
			}
		});
	}

	// 接收我自己的消息，只加入返回时同步给服务器的缓存
	public void refreshMsgListFromClientReturnInfo(final Map<String, String> contentMap) {
		final String userName = ElvaServiceController.getInstance().getUserInfo().getUserName();
		final String userPic = ElvaServiceController.getInstance().getUserInfo().getUserPic();
		// Adds to the return cache only, so the line is never drawn on screen.
		msgDataListReturn.add(CommonUtils.getBotChatNewMsg(userName, userPic, contentMap, 0));
	}

	/**
	 * Adds an entry to both lists on the calling thread and posts only the redraw to the UI
	 * thread.
	 */
	public void showMsgInList(final String name, final String headPic, final Map<String, String> contentMap, final int direction) {
		// getBotChatNewMsg is called once for each list.
		msgDataList.add(CommonUtils.getBotChatNewMsg(name, headPic, contentMap, direction));
		msgDataListReturn.add(CommonUtils.getBotChatNewMsg(name, headPic, contentMap, direction));
		refresListView();
	}

	/**
	 * Redraws the bot list unless the conversation list is currently on screen.
	 */
	private void refresListView() {
		// 如果已经显示联网会话了，就不更新普通聊天机器人聊天
		if (isShowConversation) return;
		refreshMsgListViewInfo();
	}

	//在UI线程刷新聊天机器人UI
	private void refreshMsgListViewInfo(){
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					// The reward icon belongs to the conversation screen and is hidden whenever
					// the bot list is drawn.
					iv_conversation_reward.setVisibility(View.GONE);
					// A new adapter is built for every redraw and the list scrolls to the last
					// entry.
					msgListView.setAdapter(new ChatBotMsgListNewAdapter(ChatMainActivity.this, msgDataList));
					msgListView.setSelection(msgDataList.size() - 1);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	// 联网会话收到（服务器推送）
	public void refreshConversationListFromServr(final Map<String, String> contentMap) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// A message with no nickname key is shown under an empty name.
				String nickname = "";
				if (contentMap.containsKey("nickname")) {
					nickname = contentMap.get("nickname");
				}
				showConversationInList(nickname, "", contentMap, 1);
			}
		});
	}

	// 联网会话收到（显示自己发送出去的消息）
	public void refreshConversationListFromClient(final int direct, final Map<String, String> contentMap) {
		final String userName = ElvaServiceController.getInstance().getUserInfo().getUserName();
		final String userPic = ElvaServiceController.getInstance().getUserInfo().getUserPic();
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Always listed as the user's own message, with direction 0.
				showConversationInList(userName, userPic, contentMap, 0);
			}
		});
	}

	public void showConversationInList(final String name, final String headPic, final Map<String, String> contentMap,
			final int direction) {
		// The entry is added first, then the top-right button visibility is re-evaluated, then the
		// list is redrawn.
		conversationDataList.add(CommonUtils.getConversationChatNewMsg(name, headPic, contentMap, direction));
		setShowHideConversationButton();
		refresConversationListView();
	}

	/**
	 * 显示自己发送的联网会话消息
	 * 
	 * @param name
	 * @param headPic
	 * @param contentMap
	 * @param direction
	 * @param loadingTimerTask
	 * @param msgStatus
	 * @param ganTanHaoTimerTask
	 */
	public void showMySelfConversationInList(final String name, final String headPic,
			final Map<String, String> contentMap, final int direction, final ABLoadingTimerTask loadingTimerTask,
			final int msgStatus, final ABGanTanHaoTimerTask ganTanHaoTimerTask) {
		// The message status and warning timer task are passed to getMySelfConversationChatNewMsg
		// so they belong to the listed entry.
		conversationDataList.add(CommonUtils.getMySelfConversationChatNewMsg(name, headPic, contentMap, direction,
				msgStatus, ganTanHaoTimerTask));
		setShowHideConversationButton();
		refresConversationListView();
	}

	/**
	 * Does nothing unless the conversation list is on screen, so additions made on the bot screen
	 * appear on the next conversation redraw.
	 */
	public void refresConversationListView() {
		if (!isShowConversation) return; // 如果当前页面不是联网会话界面，就不需要更新了。
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					// While the conversation is on screen, the top-right button and red dot stay
					// hidden.
					setHideConversation();

					// The reward icon is only re-evaluated when NetMQTT reports a reward.
					if (NetMQTT.getIsReward()) {
						setNeedElvaOpenValue();
					}

					// 只有联网会话界面，才存储这个数值
					if (showType == 3) {
						ABSharePreferenceUtil.saveInt("unreadCount",
								ABMqttUtil.getConversationDataListSize(conversationDataList, conversationDataListSize));
					}

					if (null != conversationDataList && conversationDataList.size() > 0) {
						// Drawn only when the list has entries; an empty list leaves the previous
						// adapter in place.
						EvaluationView.isNeedCloseReview = false;
						msgListView.setAdapter(new ChatBotMsgListNewAdapter(ChatMainActivity.this, conversationDataList));
						msgListView.setSelection(conversationDataList.size() - 1);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	private void setNeedElvaOpenValue() {
		// Needs at least two entries. If the size equals the size recorded at the last rating,
		// nothing is new and the icon hides; otherwise new entries are scanned and the icon shows
		// when isShowRewardIcon ends up true.
		int size = conversationDataList.size();
		if (size > 1) {

			if (size == conversationDataListSize) {
				isSuccessEvaluateSubmit = true;
			} else {
				isSuccessEvaluateSubmit = false;
			}

			if (isSuccessEvaluateSubmit) {
				iv_conversation_reward.setVisibility(View.GONE);
			} else {
				if (conversationDataListSize > 0) {
					// With a recorded size of 4 and a current size of 6, only indexes 4 and 5 are
					// checked; with no recorded size, all entries are.
					for (int i = conversationDataListSize; i < size; i++) {
						setShowRewardStatus(i);
					}
				} else {
					for (int i = 0; i < size; i++) {
						setShowRewardStatus(i);
					}
				}

				// isShowRewardIcon is not reset before the scan, so when no incoming message is
				// checked it keeps its earlier value.
				if (isShowRewardIcon) {
					iv_conversation_reward.setVisibility(View.VISIBLE);
				}
			}

		}
	}

	/**
	 * Index 0 is skipped and only incoming messages (direct 1) count; the last one checked decides
	 * the result: sender "System", in any case, hides the icon, and any other name, including
	 * null, shows it.
	 */
	private void setShowRewardStatus(int i) {
		String gmName;
		ChatMsg chatMsg = conversationDataList.get(i);
		if (null != chatMsg) {
			int direct = chatMsg.getDirect();
			if (1 == direct) { // 接收对方消息
				if (i != 0) {
					gmName = chatMsg.getGmName();
					if(gmName == null)
						gmName = "";
					if (gmName.equalsIgnoreCase("System")) {
						isShowRewardIcon = false;
					} else {
						isShowRewardIcon = true;
					}
				}
			}
		}
	}

	// 接收界面评价
	public void refreshConversationEvaluation() {
		// Sets the pending-evaluation flag and goShowVip, then posts a placeholder entry with
		// direct 10 and comment status 1, which setConversationEvaluation later moves to 2.
		ElvaServiceController.getInstance().setEvaluationFlag(true);
		goShowVip = true;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ChatMsg msg = new ChatMsg();
				msg.setDirect(10);
				msg.setCommentStatus(1);
				conversationDataList.add(msg);
				refresConversationListView();
			}
		});
	}

	// 设置Action（预留字段）
	public void setActionReplyList(String actionNameJoined, String replyNameJoined) {
		// Each string is split on a literal "|" (escaped because split takes a regex): "a|b" gives
		// two entries, and "a|" gives one because trailing empty parts are dropped.
		String[] tempStr;
		// A null or empty string leaves the matching list unchanged instead of clearing it.
		if (actionNameJoined != null && !actionNameJoined.equals("")) {
			tempStr = actionNameJoined.split("\\|");
			actionList.clear();
			for (int i = 0; i < tempStr.length; i++) {
				actionList.add(tempStr[i]);
			}
		}
		if (replyNameJoined != null && !replyNameJoined.equals("")) {
			tempStr = replyNameJoined.split("\\|");
			replyList.clear();
			for (int i = 0; i < tempStr.length; i++) {
				replyList.add(tempStr[i]);
			}
		}
	}

	// 对话框界面切换
	public void refreshConversationFlag(int isShowType) {

		// The user's language is applied again at every switch.
		ResUtils.setResourcesByLocale(this,
				ABMobileUtil.getDefaultForLocalLanguage(ElvaData.getInstance().getUserLanguage()));

		// 0 returns to the bot with the button hidden; 1 returns to the bot with the button shown;
		// 3 shows the button in flicker mode; 4 only redraws the conversation; any other value,
		// such as the 2 used by refreshConversationView, enters conversation mode.
		if (isShowType == 0) { // 切换离线机器人模式
			showType = 0;
			isShowConversation = false;
			isShowConversationBtn = false; // 主界面的联系我们隐藏
		} else if (isShowType == 1) {
			showType = 0;
			// A pending evaluation turns 1 into 3, with at least one unread message, so the button
			// flickers; the recursive call does the refresh, so this call returns.
			if (ElvaServiceController.getInstance().isEvaluationFlag()) {
				if(ElvaServiceController.getInstance().getUnReadMsgAmount() == 0){
					ElvaServiceController.getInstance().setUnReadMsgAmount(1);
				}
				refreshConversationFlag(3); // 尚未评价，按闪烁方式显示
				return;
			} else {
				isShowConversation = false;
				isShowConversationBtn = true; // 主界面的联系我们显示
			}
		} else if (isShowType == 3) {
			showType = 0;
			isShowConversation = false;
			isShowConversationBtn = true; // 主界面的联系我们显示,但是是闪烁
			isFlick = true;
		} else if (isShowType == 4) { // 只执行刷新联网会话界面方法
			runRefreshConversationView();
			return;
		} else { // 切换联网会话模式
			showType = 3;
			isShowConversation = true;
			isShowConversationBtn = false; // 主界面的联系我们隐藏
			// Entering the conversation marks all messages as read.
			ElvaServiceController.getInstance().setUnReadMsgAmount(0);
		}
		startRefreshConversationFlag(isShowType);
	}

	/**
	 * 在UI线程刷新红点和联网会话按钮
	 * @param isShowType
	 */
	private void startRefreshConversationFlag(final int isShowType){
		// The flag changes above happen on the calling thread; only the view updates are posted.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					// 红点处理
					if (isShowType == 3) {
						// The red dot shows only for mode 3; every other mode hides it.
						setShowRedbotView();
					} else {
						setHideRedbotView();
					}

					// runRefreshConversationView ends in refreshConversationView, which calls
					// refreshConversationFlag(2), so in mode 0 with pending conversation data this
					// branch switches the screen into conversation mode.
					if (isShowType == 0 && isHaveConversationChatData()) {
						setShowConversation();
						runRefreshConversationView(); // 刷新联网列表
					} else {
						// The button also requires evaluation info from NetMQTT; after a rating it
						// hides when no conversation is pending, CommonUtils reports none, and the
						// mode is not 3.
						if (isShowConversationBtn && NetMQTT.isReceiveEvaluationInfo) {
							if (isEvaluation) {
								if (!CommonUtils.isShowConversation() && !isHaveConversationChatData()
										&& isShowType != 3) {
									setHideConversation();
								} else {
									setShowConversation();
								}
							} else {
								setShowConversation();
							}
						} else {
							setHideConversation();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	//主界面联网会话隐藏显示
	public void hideMainConversationShowButton(final boolean show) {
		// Posted to the UI thread; showing also requires NetMQTT.isReceiveEvaluationInfo, and
		// otherwise the button is hidden.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					if (show && NetMQTT.isReceiveEvaluationInfo)
						setShowConversation();
					else
						setHideConversation();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * The button appears only in bot mode; the red dot additionally needs flicker mode and at
	 * least one unread message.
	 */
	private void setShowConversation() {
		if (showType == 0) {
			conversationShowButton.setVisibility(View.VISIBLE); // 右上角跳转至联网会话View显示
			if (isFlick) {
				if (ElvaServiceController.getInstance().getUnReadMsgAmount() > 0) { // 有未读消息时，才显示小红点
					setShowRedbotView();
				}
			}
		}
	}

	/**
	 * The red dot is hidden together with the button.
	 */
	private void setHideConversation() {
		conversationShowButton.setVisibility(View.GONE);
		setHideRedbotView();
	}

	/**
	 * 语音图标点击事件
 	 */
	public void onChangeWordVoice(View view) {
		// The request code matches the voice case in onActivityResult.
		ABMobileUtil.startVoiceRecognitionActivity(this, Constants.VOICE_RECOGNITION_REQUEST_CODE);
	}

	/**
	 * Posts refreshConversationView to the UI thread, where any exception is only printed.
	 */
	public void runRefreshConversationView() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					refreshConversationView();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Opens the conversation from the top-right button, stops its flicker, hides the suggestions,
	 * and marks the screen as entered so drafts start saving.
	 */
	public void onConversationShowClick(View view) {
		showType = 3;
		refreshConversationView();
		CommonUtils.stopFlick(view);
		listView.setVisibility(View.GONE); // 先隐藏联想问题listView
		isConversation = true;
		showDraftTxt();
	}

	/**
	 * The draft is only restored in mode 3, and the cursor goes to the end of the restored text.
	 */
	private void showDraftTxt() {
		if(showType == 3){
			String str = ABSharePreferenceUtil.getSPString("draftTxt");
			contentEditText.setText(str);
			contentEditText.setSelection(str.length());
		}

	}

	/**
	 * Stores the last entry's timestamp as read, saves the unread count, notes whether the local
	 * bot was active, and switches the flags to conversation mode.
	 */
	private void refreshConversationView() {
		showType = 3;
		if(conversationDataList.size() > 0)
			ElvaData.getInstance().setGMChatTimeStamp(conversationDataList.get(conversationDataList.size() - 1).getDateStamp());
		ABSharePreferenceUtil.saveInt("unreadCount", ABMqttUtil.getConversationDataListSize(conversationDataList, conversationDataListSize));
		if (AIBotManager.isLocalGetData) {
			isAIBotLogin = true;
		} else {
			isAIBotLogin = false;
		}
		goShowVip = true;
		showDraftTxt();
		setShowUploadImgButton();
		// Must run before the redraw: it sets isShowConversation, without which
		// refresConversationListView returns at once.
		refreshConversationFlag(2);
		refresConversationListView();
		conversationType = true; // 设置为联网会话模式
		// conversationType true makes exitActivity return to the bot instead of logging out,
		// unless isOnlyVip is set.
		isFlick = false;
	}

	/**
	 * 返回按钮点击事件
	 */
	public void onBackArrowClick(View view) {
		exitActivity();
	}

	// 处理退出
	private void exitActivity() {
		// From the conversation, a session entered from the bot (and not as direct contact)
		// returns to the bot; any other conversation exit sends logout type 2 with tags and
		// closes. From the bot, logout type 1 is sent with the comment type.
		if (isShowConversation) {
			EvaluationView.setClearCurrentCheckedData();
			isShowReqForm = false;
			goShowVip = false;
			if (conversationType && !isOnlyVip) {
				// 不是"联系我们"界面，返回聊天机器人
				isConversation = false;
				contentEditText.setText("");
				showType = 0; // 强制回归到聊天机器人
				// Clears isShowConversation before refresListView, which would otherwise skip the
				// redraw.
				refreshConversationFlag(1);
				refresListView(); // 返回聊天机器人界面时，刷新列表
				setBottomArena(true);
				setShowConversation();
			} else {
				CBLogoutCommand cmd = new CBLogoutCommand(2, "", null, CommonUtils.list2JsonArrayTags(tagList));
				NetController.getInstance().sendClientRequest(cmd);
				closeSelf();
			}
		} else {
			goShowVip = false;
			// The comment type is derived from the bot history before the command is built.
			String contents = ABLogoutCommentTypeUtil.getLogoutCommentType(msgDataList);
			CBLogoutCommand cmd;
			// The cached history is attached only when local bot data was used.
			if (AIBotManager.isLocalGetData) {
				cmd = new CBLogoutCommand(1, contents, CommonUtils.list2JsonArray(msgDataListReturn),
						CommonUtils.list2JsonArrayTags(tagList));
			} else {
				cmd = new CBLogoutCommand(1, contents, null, CommonUtils.list2JsonArrayTags(tagList));
			}
			NetController.getInstance().sendClientRequest(cmd);
			ChatServiceActivity.setChatActivity(null);
			closeSelf();
		}
	}

	/**
	 * True shows the input and send button, the upload button only in conversation mode, and the
	 * voice button only when canVoice; false hides them all and the keyboard.
	 */
	public void setBottomArena(final boolean can){
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (can) {
					if(isShowConversation)
						setShowUploadImgButton();
					else
						setHideUploadImgButton();
					if (contentEditText.getVisibility() != View.VISIBLE)
						contentEditText.setVisibility(View.VISIBLE);
					if (sendButton.getVisibility() != View.VISIBLE)
						sendButton.setVisibility(View.VISIBLE);
					if (canVoice && wordVoiceImgButton.getVisibility() != View.VISIBLE)
						wordVoiceImgButton.setVisibility(View.VISIBLE);
				} else {
					ABMobileUtil.hideIMM(ChatMainActivity.this);
					if (contentEditText.getVisibility() != View.GONE)
						contentEditText.setVisibility(View.GONE);
					setHideUploadImgButton();
					if (sendButton.getVisibility() != View.GONE)
						sendButton.setVisibility(View.GONE);
					if (wordVoiceImgButton.getVisibility() != View.GONE)
						wordVoiceImgButton.setVisibility(View.GONE);
				}
			}
		});
	}

	public void onOpenAlbum(View view) {
		// Picking media needs at least one conversation entry, as sending does. From API 19 the
		// picker takes an image MIME list, plus video when ABMediaUtil allows it; older versions
		// get images only.
		if (null != conversationDataList && conversationDataList.size() > 0) {
			Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
			if (Build.VERSION.SDK_INT >= 19) {
				intent.addCategory(Intent.CATEGORY_OPENABLE);
				if (ABMediaUtil.canVideoUpload()) {
					intent.setType("image/*, video/*");
					intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*", "video/*"});
				} else {
					intent.setType("image/*");
					intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*"});
				}
			} else {
				intent.setType("image/*");//选择图片
			}
			// The result comes back to onActivityResult under OPEN_ALBUM.
			startActivityForResult(intent, Constants.OPEN_ALBUM);
		} else {
			Toast.makeText(ChatMainActivity.this, getString(ResUtils.getId(this, "string", "break_off_remind")),
					Toast.LENGTH_SHORT).show();
		}
	}


	// 显示联网会话
	public void showConversation() {
		// Does nothing while the request form is shown.
		if (!isShowReqForm) {
			if(conversationDataList.size() > 0)
				ElvaData.getInstance().setGMChatTimeStamp(conversationDataList.get(conversationDataList.size() - 1).getDateStamp());
			refreshConversationFlag(2);
			refresConversationListView();
			// isAIBotLogin is set only by refreshConversationView and is consumed here, so only
			// the first call afterwards sets conversationType to true.
			if (isAIBotLogin) {
				conversationType = true; // 设置为联网会话模式
				isAIBotLogin = false; // 判定完成后，立马还原
			} else {
				conversationType = false;
			}
			isFlick = false;
		}
	}

	// 传递评价
	public void sendEvaluation(int star_index, JSONArray jsonArray, String else_msg) {
		// Sent only when the connection check passes: clears the checked options, sends the
		// rating, records the list size so later entries count as new, hides the reward icon and
		// clears the pending-evaluation flag.
		if (ABMqttUtil.checkDisConnect(ChatMainActivity.this)) {
			EvaluationView.setClearCurrentCheckedData();
			CBEvaluationCommand command = new CBEvaluationCommand(star_index, jsonArray, else_msg);
			NetController.getInstance().sendClientRequest(command);
			conversationDataListSize = conversationDataList.size(); // 记录评价时的会话列表长度
			iv_conversation_reward.setVisibility(View.GONE);

			ElvaServiceController.getInstance().setEvaluationFlag(false);

		}
	}

	/**
	 * Posted to the UI thread; on the conversation screen the upload URL is sent with its
	 * timestamp, while on the bot screen the timestamp is not used.
	 */
	public void getUploadResult(final String getImgUrl, final String mediaType,final String timeStamp) {

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					if (isShowConversation) {
						// 联网会话UI显示且发送图片信息至网络
						doSendConversationMsg(mediaType, getImgUrl,timeStamp);
					} else {
						// 机器人显示 发送图片信息
						doSendMsg(mediaType,getImgUrl);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

	}

	public int getShowType() {
		return showType;
	}

	/**
	 * Empties the list without redrawing it.
	 */
	public void clearConversationDataList() {
		if (conversationDataList != null) {
			conversationDataList.clear();
		}
	}

	public ArrayList<ChatMsg> getConversationDataList() {
		return conversationDataList;
	}

	/**
	 * Replaces the list object, so a reference obtained earlier from getConversationDataList still
	 * points to the old list; the redraw happens only while the conversation is shown.
	 */
	public void setConversationDataList(ArrayList<ChatMsg> conversationDataList) {
		this.conversationDataList = conversationDataList;
		refresConversationListView();
	}

	public boolean getisShowConversation() {
		return isShowConversation;
	}

	/**
	 * The parent layout and the button are shown together; setHideUploadImgButton mirrors this.
	 */
	private void setShowUploadImgButton() {
		ll_uploadImgButton.setVisibility(View.VISIBLE);
		if (uploadImgButton.getVisibility() != View.VISIBLE)
			uploadImgButton.setVisibility(View.VISIBLE);
	}

	private void setHideUploadImgButton(){
		ll_uploadImgButton.setVisibility(View.GONE);
		if (uploadImgButton.getVisibility() != View.GONE)
			uploadImgButton.setVisibility(View.GONE);
	}

	//显示加载进度条
	public void setShowProgressBarLoading(){
		// Posted to the UI thread, so the bar can be shown from any thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					pb_loading.setVisibility(View.VISIBLE);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	//隐藏加载进度条
	public void setHideProgressBarLoading(){
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					pb_loading.setVisibility(View.GONE);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		// The network check starts on the calling thread right after the hide is posted, before
		// the bar is actually hidden.
		ABLogoutCommentTypeUtil.startCheckInitNetwork(ChatMainActivity.this);
	}

	//判断是否已经有会话记录
	private boolean isHaveConversationChatData(){
		// With a recorded size of 3, a size of 5 gives true and 3 gives false; with no record, a
		// single entry that is incoming or from "System" gives false, and any other non-empty list
		// gives true.
		if (null != conversationDataList && conversationDataList.size() > 0) {
			int size = conversationDataList.size();
			if(conversationDataListSize > 0){
				if(size > conversationDataListSize)
					return true;
			}else {
				if(size == 1){
					ChatMsg chatMsg = conversationDataList.get(0);
					if(chatMsg != null){
						int direct = chatMsg.getDirect();
						String gmName = chatMsg.getGmName();
						if(gmName == null)
							gmName = "";
						if ((gmName.equalsIgnoreCase("System") || 1 == direct) ) { // 接收对方消息
							return false;
						}
					}
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * 根据是否为离线/联网情况，显示按钮状态
	 */
	private void setShowHideConversationButton() {
		// In bot mode the button shows when conversation data exists, CommonUtils reports one, or
		// the button flag is set, but only once evaluation info has arrived; in conversation mode
		// it is always hidden.
		if (showType == 0) {
			if ((isHaveConversationChatData()
					||
					CommonUtils.isShowConversation()
					||
					isShowConversationBtn)
					&&
					NetMQTT.isReceiveEvaluationInfo)
				hideMainConversationShowButton(true); // 主界面的联系我们显示
			else
				hideMainConversationShowButton(false);
		} else {
			hideMainConversationShowButton(false); // 主界面的联系我们隐藏
		}
	}

	//服务器处理回撤消息,需要本地删除
	public void responsePushWithdrawRefreshConversationData(String withdrawkey){
		// Removes only the first entry whose dateStamp equals the key, then redraws and re-checks
		// the red dot; no match leaves the list unchanged.
		if(conversationDataList != null && conversationDataList.size() >0 && !CommonUtils.isEmpty(withdrawkey)){
			int size = conversationDataList.size();
			for (int i = 0; i < size; i++) {
				ChatMsg chatMsg = conversationDataList.get(i);
				if(chatMsg != null) {
					String dateStamp = chatMsg.getDateStamp();
					if(!CommonUtils.isEmpty(dateStamp) && dateStamp.equals(withdrawkey)){
						conversationDataList.remove(i);
						refresConversationListView();
						refreshRedbotView();
						return;
					}
				}
			}
		}
	}
	
	/**
	 * The last entry's dateStamp is parsed as a long; the red dot is hidden when the stored read
	 * timestamp is at least that value. An empty list gives 0, and this method never shows the
	 * dot.
	 */
	private void refreshRedbotView(){
		long readedChatTimeStamp = ElvaData.getInstance().getGMChatTimestamp();
		long lastChatTimeStamp = 0;
		if (null != conversationDataList && conversationDataList.size() > 0) {
			ChatMsg chatMsg = conversationDataList.get(conversationDataList.size() - 1);
			lastChatTimeStamp = Long.parseLong(chatMsg.getDateStamp());
		}
		if(readedChatTimeStamp >= lastChatTimeStamp){ // 最后一条消息已读，隐藏小红点
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					setHideRedbotView();
				}
			});
		}
	}

	/**
	 * 联网会话小红点显示数据
	 */
	private void setShowRedbotView() {
		iv_reddot_alert.setVisibility(View.VISIBLE);
	}

	/**
	 * 联网会话小红点隐藏数据
	 */
	private void setHideRedbotView() {
		iv_reddot_alert.setVisibility(View.GONE);
	}

	// 刘海屏适配
	private void notchAdapter(){
		// The brand picks a vendor-specific check; any other brand uses the generic check from API
		// 28, and below that type stays 0 and isNotch stays false. The result is applied to the
		// main layout now and again on each configuration change.
		String deviceBrand = ABNotchPhoneUtils.getDeviceBrand();
		if ("vivo".equals(deviceBrand)) {
			type = 1;
			isNotch = ABNotchPhoneUtils.HasNotchVivo(this);
		} else if("HUAWEI".equals(deviceBrand) || "HONOR".equals(deviceBrand)){
			type = 2;
			isNotch = ABNotchPhoneUtils.hasNotchAtHuawei(this);
		}else if("OPPO".equals(deviceBrand)){
			type = 3;
			isNotch = ABNotchPhoneUtils.HasNotchOPPO(this);
		}else if("Xiaomi".equals(deviceBrand)) {
			type = 4;
			isNotch = ABNotchPhoneUtils.HasNotchXiaoMi(this);
		}else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P){
			type = 0;
			isNotch = ABNotchPhoneUtils.hasNotchOther(this);
		}
		ABNotchPhoneUtils.onConfigurationChanged(ChatMainActivity.this, isNotch, type, ll_chatmain_layout);
	}

	// 显示主要View
	private void showMainView() {
		// Shows the chat layout and hides both media layouts and their views.
		mainLayout.setVisibility(View.VISIBLE);
		fullImageLayout.setVisibility(View.GONE);
		videoLayout.setVisibility(View.GONE);
		fullImage.setVisibility(View.GONE);
		mVideoView.setVisibility(View.GONE);
	}

	//用户权限弹框回调
	@Override
	public void onRequestPermissionsResult(int requestCode, final String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Collects each permission whose result was not granted; the dialog leading to app
		// settings appears only when some of them are permanently denied.
		List<String> denied = new ArrayList<String>();
		for (int i = 0; i < permissions.length; i++) {
			String perm = permissions[i];
			if(grantResults[i] != PackageManager.PERMISSION_GRANTED) {
				denied.add(perm);
			}
		}
		if(!denied.isEmpty() && ABMobileUtil.somePermissionPermanentlyDenied(ChatMainActivity.this, denied)){
			ABMobileUtil.showMessageOKCancel(ChatMainActivity.this, getString(ResUtils.getId(getApplicationContext(), "string", "permission_denied_message")), getString(ResUtils.getId(getApplicationContext(), "string", "setting")),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							ABMobileUtil.startAppSettings(ChatMainActivity.this);
						}
					});
		}
	}

	@Override
	public void onBackPressed() {
		// The back key takes the same exit path as the back arrow.
		exitActivity();
	}

	//选取媒体文件及语音识别的返回数据处理
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled results are ignored; album picks go to the permission check, and voice results
		// are handled in place.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
				case Constants.OPEN_ALBUM:
					// 选取相册文件后检查权限
					ABMobileUtil.onActivityResultCheckSelfPermission(ChatMainActivity.this, data, 3, requestCode, resultCode);
					break;
				case Constants.VOICE_RECOGNITION_REQUEST_CODE:
					// 语音识别结果追加至输入框
					ArrayList<String> voices = data
							.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
					if (voices != null && voices.size() > 0) {
						// The first recognition result is appended to the current text and the
						// cursor is placed at the end: "hi " plus "there" gives "hi there".
						StringBuffer sb = new StringBuffer(contentEditText.getText().toString());
						sb.append(voices.get(0));
						contentEditText.setText(sb.toString());
						contentEditText.setSelection(sb.length());
					}
					break;
			}
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		try {
			// On each touch down, ABMobileUtil decides from the focused view and the event whether
			// to hide the keyboard; an exception is printed and the event is reported as not
			// handled.
			if (ev.getAction() == MotionEvent.ACTION_DOWN) {
				View v = getCurrentFocus();
				if (ABMobileUtil.isShouldHideInput(v, ev)) {
					ABMobileUtil.hideIMM(this);
				}
			}
			return super.dispatchTouchEvent(ev);
		} catch (Exception err) {
			err.printStackTrace();
		}
		return false;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// The locale and the notch layout are applied again using the values saved by
		// notchAdapter.
		super.onConfigurationChanged(newConfig);
		// 配置变化后重新设置语言包和刘海屏适配
		ResUtils.setResourcesByLocale(this,
				ABMobileUtil.getDefaultForLocalLanguage(ElvaData.getInstance().getUserLanguage()));
		ABNotchPhoneUtils.onConfigurationChanged(ChatMainActivity.this, isNotch, type, ll_chatmain_layout);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Any enlarged image or video is closed when the screen resumes.
		showMainView();
		// A new Timer sets the page flag again one second after each resume; the old one and the
		// last one at destroy are cancelled.
		TimerTask task = new TimerTask() {
			public void run() {
				ElvaData.isInSDKPageView = true;
			}
		};
		if (timer != null) {
			timer.cancel();
		}
		timer = new Timer();
		timer.schedule(task, 1000);
		// Re-registers this instance on every resume.
		ChatServiceActivity.setChatActivity(this);

		setShowHideConversationButton();

		// The receiver is created once and registered on every resume, matching the unregister
		// call in onPause.
		if (null == netWorkStateReceiver) {
			netWorkStateReceiver = new NetWorkStateReceiver();
		}
		IntentFilter filter = new IntentFilter();
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver(netWorkStateReceiver, filter);
	}

	@Override
	protected void onPause() {
		super.onPause();
		showMainView();
		// Pairs with the registration in onResume, so each pause removes the receiver registered
		// by the last resume.
		unregisterReceiver(netWorkStateReceiver);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the video and cancels the timer, so its delayed task cannot set the page flag back
		// to true after this clears it.
		mVideoView.stopPlayback();
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		ElvaData.isInSDKPageView = false;

		// Evaluation info is kept when the screen was opened for the web page.
		if (!openElvaWeb) {
			NetMQTT.isReceiveEvaluationInfo = false;
		}

		ElvaServiceController.getInstance().setIsNotConnected(false);
		ABMqttUtil.setUseLocalWelcomeText(false);
		AIBotManager.isInitLocalData = false;

		// Logout type 2 is sent on every destroy, even after exitActivity has already sent one.
		CBLogoutCommand cmd = new CBLogoutCommand(2, "", null, null);
		NetController.getInstance().sendClientRequest(cmd);

		// 离线聊天机器人数据清除
		tagList.clear();
		conversationDataList.clear();
		msgDataList.clear();
		msgDataListReturn.clear();
		ABMqttUtil.setMsgbot("");

		// 相关界面受用的数据初始化
		ABLogoutCommentTypeUtil.logoutCommentType_star = "0";
		ABLogoutCommentTypeUtil.logoutCommentType_url_click = "0";
		ABLogoutCommentTypeUtil.logoutCommentType_url_submit = "0";

	}

	// 按键拦截处理
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
		// Back first closes a visible video or enlarged image and consumes the key; otherwise the
		// key goes to the default handling.
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			if (isShowConversation) {
				EvaluationView.setClearCurrentCheckedData();
			}
			// 显示视频或大图时，返回键只关闭它们
			if (mVideoView != null && mVideoView.getVisibility() == View.VISIBLE) {
				if (mVideoView.isPlaying()) {
					mVideoView.stopPlayback();
				}
				showMainView();
			} else if (fullImage != null && fullImage.getVisibility() == View.VISIBLE) {
				showMainView();
			} else {
				return super.onKeyDown(keyCode, keyEvent);
			}
			return true;
		default:
			return super.onKeyDown(keyCode, keyEvent);
		}

	}

}
