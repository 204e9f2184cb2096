/*
 * Runs a support chat screen with two modes: bot chat (showType 0) and a live conversation with an
 * agent (showType 3). Typed text, picked media and voice input are echoed into msgDataList or
 * conversationDataList and sent as command objects through NetController. Incoming messages and
 * state changes arrive through the public refresh and show methods, which use runOnUiThread before
 * touching views, so they work from any thread. The flags isShowConversation, showType,
 * isShowConversationBtn and isFlick decide which list the single msgListView shows and whether the
 * conversation button and red dot appear, and refreshConversationFlag is the switch that sets
 * them. Views are bound once in onViewCreated, onResume registers the fragment and a connectivity
 * receiver that onPause removes, and exitActivity or botLogout send a logout command and finish
 * the activity.
 */
package com.miraro.chatbot.op;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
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

import com.miraro.chatbot.OPActivity;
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
import com.miraro.chatbot.utils.ABSharePreferenceUtil;
import com.miraro.chatbot.utils.CommonUtils;
import com.miraro.chatbot.utils.DeviceLocalInfoService;
import com.miraro.chatbot.utils.ElvaChatServiceSDKUtil;
import com.miraro.chatbot.utils.NetWorkStateReceiver;
import com.miraro.chatbot.utils.ResUtils;
import com.miraro.chatbot.view.BackHandledFragment;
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

import org.json.JSONArray;

/**
 * Both chat modes live in this one fragment: each refresh builds a new ChatBotMsgListNewAdapter
 * over either msgDataList or conversationDataList and sets it on msgListView, so the mode flags
 * alone decide which history is visible.
 */
public class ChatMainFragment extends BackHandledFragment {

    /**
     * Cached root view. onCreateView returns it instead of inflating again, and onViewCreated
     * returns early when it is set, so widget binding and the state reset in initView run once per
     * fragment instance.
     */
    private View view;
    public ListView msgListView;
    private EditText contentEditText;

    private TextView mainTitle;
    private TextView conversationShowButton;
    private ImageView iv_reddot_alert_op;
    private ImageView iv_conversation_reward;
    private ImageButton sendButton;
    private ImageButton uploadImgButton;
    private ImageButton wordVoiceImgButton;
    private ImageButton faqlistShowButton;
    private ProgressBar pb_loading_op;

    /**
     * Bot chat history. It is scanned by setMsgCommentFlag and passed to getLogoutCommentType at
     * logout. msgDataListReturn receives a separate ChatMsg built from the same data for every
     * displayed message, plus entries from refreshMsgListFromClientReturnInfo that are never
     * displayed, and botLogout sends it as JSON only in local-bot mode. tagList collects the lists
     * passed to refreshMsgListFromServr and is sent with every logout from exitActivity or
     * botLogout.
     */
    private ArrayList<ChatMsg> msgDataList = new ArrayList<ChatMsg>();
    //向后台返回信息列表
    private ArrayList<ChatMsg> msgDataListReturn = new ArrayList<ChatMsg>();

    //标签列表
    private ArrayList<ChatMsg> tagList = new ArrayList<ChatMsg>();
    //Conversation信息
    private ArrayList<ChatMsg> conversationDataList = new ArrayList<ChatMsg>();
    /**
     * Filled from '|'-joined strings by setActionReplyList and emptied by every send path, so they
     * only hold the choices offered with the latest reply.
     */
    private ArrayList<String> actionList = new ArrayList<String>();
    private ArrayList<String> replyList = new ArrayList<String>();

    //FAQ
    private ListView listView;
    private ABFaqAdapter adapter;
    private LinearLayout ll_uploadImgButton;
    public ImageView load_vedio_anim;
    /**
     * Static, so it is shared by every instance. While it is true, showConversation does nothing.
     * The classify-view close path in exitActivity sets it back to false.
     */
    public static boolean isShowReqForm;
    /**
     * Last argument given to refreshConversationFlag. hideConversationShowButton keeps the button
     * hidden while this is 2, the value used when the conversation is entered.
     */
    private int showTypeLast;
    //视频、图片显示
    public RelativeLayout mainLayout, fullImageLayout;
    public FrameLayout videoLayout;
    public VideoView mVideoView;
    public PhotoView fullImage;

    /**
     * Up to three search hits shown under the input, after removeDuplicate and showTopThreeInfo.
     * The item click handler indexes this list by position, so it must match what the adapter was
     * given.
     */
    private List<Faq> faqList = new ArrayList<Faq>();
    private ElvaDbData elvaDbData;
    /**
     * Length of the text last copied in from a FAQ click. alertFaqInfo hides the list instead of
     * searching when the text has this length, so the chosen title does not reopen its own
     * suggestions. Choosing a 14-character title sets 14, and 14-character text then keeps the
     * list hidden.
     */
    private int inputEditLength;
    /**
     * Size of conversationDataList when the last evaluation was sent. Messages at or past this
     * index count as new: setNeedElvaOpenValue scans only those, isHaveConversationChatData
     * requires more than this many, and it is passed into the saved unread count. While it is 0
     * the whole list is treated as new.
     */
    private int conversationDataListSize;

    //客户端网络变化接收器
    private NetWorkStateReceiver netWorkStateReceiver;

    /**
     * 显示的样式  0 聊天室   3:conversation
     */
    private int showType;

    //是否正在进行Conversation   true:正在进行Conversation  false:未触发Conversation
    public boolean isShowConversation;
    //是否显示Conversation按钮 true:是  false:否
    public boolean isShowConversationBtn;
    //conversation过程中标记   true:Conversation过程中  false:未触发Conversation过程
    public boolean conversationType;
    //是否需要触发conversation true:是  false:否
    private boolean isNeedConversation;
    //是否已评价成功
    private boolean isSuccessEvaluateSubmit;
    //是否支持语音
    private boolean canVoice;
    //是否显示动画
    private boolean isFlick;

    /**
     * Set by refreshConversationView from AIBotManager.isLocalGetData and read once by
     * showConversation, which copies it into conversationType and clears it.
     */
    private boolean isAIBotLogin;
    /**
     * Becomes true once setConversationEvaluation runs. startRefreshConversationFlag then applies
     * stricter rules before it shows the conversation button.
     */
    private boolean isEvaluation;

    //是否进入Conversation并显示评论view false:显示评论view跳回
    public boolean goShowVip;
    /**
     * While true, every text change is saved as the draft and restored by showDraftTxt on the next
     * entry into the conversation.
     */
    private boolean isConversation;

    /**
     * Result of the last setShowRewardStatus call. It keeps its old value when no scanned message
     * qualifies.
     */
    private boolean isShowRewardIcon;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The arguments are read here, before onCreateView, so showType and the user's language
        // are set before the layout is inflated and initShowMainView picks a mode.
        super.onCreate(savedInstanceState);
        initBundleData();
    }

    /**
     * With no arguments, showType stays at its default 0 and no user info is stored.
     */
    private void initBundleData() {
        Bundle bundle = getArguments();
        if (null != bundle) {
            if (getActivity() != null) {
                // Resources are switched to the user's language before any layout or string is
                // loaded from them.
                ResUtils.setResourcesByLocale(getActivity(), ABMobileUtil.getDefaultForLocalLanguage((ElvaData.getInstance().getUserLanguage())));
            }
            if (bundle.containsKey("showType")) {
                showType = bundle.getInt("showType");
            } else {
                // A missing key means bot chat.
                showType = 0;
            }
            //保存用户信息
            DeviceLocalInfoService.getInstance().setUserInfo(bundle, showType);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
        // Each call registers a new listener with the host, so the host must be an OPActivity or
        // the cast throws.
        super.onCreateView(inflater,container, savedInstanceState);

        //点击界面页面手机键盘响应 InputMethodManager
        OPActivity.MyTouchListener myTouchListener = new OPActivity.MyTouchListener() {
            @Override
            public void onTouchEvent(MotionEvent ev) {
                // 处理手势事件
                // 点击编辑框以外区域的处理，
                if (ev.getAction() == MotionEvent.ACTION_DOWN) {
                    if (getActivity() != null) {
                        View v = getActivity().getCurrentFocus(); // 得到当前页面的焦点,ps:有输入框的页面焦点一般会被输入框占据
                        if (ABMobileUtil.isShouldHideInput(v, ev)) { // 判断用户点击的是否是输入框以外的区域
                            ABMobileUtil.hideIMM(getActivity()); // 收起键盘
                        }
                    }
                }
            }
        };
        if (getActivity() != null) {
            ((OPActivity) getActivity()).registerMyTouchListener(myTouchListener);
        }
        // The layout is found by name through ResUtils, so a renamed resource shows up only at run
        // time.
        if (view == null) {
            return inflater.inflate(ResUtils.getId(getActivity(), "layout", "ab_op_main_message"), container, false);
        } else {
            return view;
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        //视图已初始化过则不再重复初始化
        if (this.view != null) {
            // Returning here keeps a second onViewCreated from rebinding listeners or clearing the
            // histories.
            return;
        }
        // Stored before the init calls, because initLayoutView looks up widgets through this
        // field.
        this.view = view;

        // The order matters: initView resets state and builds the FAQ adapter, initLayoutView
        // binds the widgets, initControlView attaches listeners to those widgets, and
        // initShowMainView starts a mode that draws into them.
        initView();
        initLayoutView();
        initControlView();
        initShowMainView();

    }


    private void initView() {
        // Resets shared static state (bot text, local-data and dialog flags) and the four lists,
        // so a new screen starts empty even if a previous one left data behind. It also registers
        // this fragment with ChatServiceActivity as the target for chat callbacks.
        DeviceLocalInfoService.getInstance().isNeedReconnect(getActivity());
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(getActivity()));
        ChatServiceActivity.setChatFragment(this);

        NetController.getInstance().init();
        tagList.clear();
        conversationDataList.clear();
        msgDataList.clear();
        msgDataListReturn.clear();
        ABMqttUtil.setMsgbot("");
        ABMqttUtil.setUseLocalWelcomeText(false);
        AIBotManager.isInitLocalData = false;
        ABLogoutCommentTypeUtil.isAlertDialogShowing = false;

        elvaDbData = new ElvaDbData();
        adapter = new ABFaqAdapter(getActivity());
    }

    /**
     * Title-bar widgets are looked up in the activity's layout and the chat widgets in the
     * fragment's root. Without an activity the title-bar fields stay null, and initControlView
     * needs mainTitle.
     */
    private void initLayoutView() {
        if (getActivity() != null) {
            mainTitle = (TextView) getActivity().findViewById(ResUtils.getId(getActivity(), "id", "tv_op_title"));
            conversationShowButton = (TextView) getActivity().findViewById(ResUtils.getId(getActivity(), "id", "tv_op_conversation"));
            iv_reddot_alert_op = (ImageView) getActivity().findViewById(ResUtils.getId(getActivity(), "id", "iv_op_reddot_alert"));
            iv_conversation_reward = (ImageView) getActivity().findViewById(ResUtils.getId(getActivity(), "id", "iv_conversation_reward"));
            faqlistShowButton = (ImageButton) getActivity().findViewById(ResUtils.getId(getActivity(), "id", "ib_op_faqlist"));
            pb_loading_op = (ProgressBar) getActivity().findViewById(ResUtils.getId(getActivity(), "id", "pb_loading_op"));
        }
        ll_uploadImgButton = (LinearLayout) view.findViewById(ResUtils.getId(getActivity(), "id", "ab__open_albumParent"));
        msgListView = (ListView) view.findViewById(ResUtils.getId(getActivity(), "id", "ab__msg_list"));
        sendButton = (ImageButton) view.findViewById(ResUtils.getId(getActivity(), "id", "ab__input_send_btn"));
        uploadImgButton = (ImageButton) view.findViewById(ResUtils.getId(getActivity(), "id", "ab__open_album"));
        wordVoiceImgButton = (ImageButton) view.findViewById(ResUtils.getId(getActivity(), "id", "ab__chat_word_voice"));
        contentEditText = (EditText) view.findViewById(ResUtils.getId(getActivity(), "id", "ab__input_edit"));

        //视频、图片显示
        mainLayout = (RelativeLayout) view.findViewById(ResUtils.getId(getActivity(), "id", "rl_id1"));
        fullImageLayout = (RelativeLayout) view.findViewById(ResUtils.getId(getActivity(), "id", "rl_id2"));
        videoLayout = (FrameLayout) view.findViewById(ResUtils.getId(getActivity(), "id", "rl_id3"));
        //视频显示
        mVideoView = (VideoView) view.findViewById(ResUtils.getId(getActivity(), "id", "videoView"));
        load_vedio_anim = (ImageView) view.findViewById(ResUtils.getId(getActivity(), "id", "load_vedio_anim"));
        fullImage = (PhotoView) view.findViewById(ResUtils.getId(getActivity(), "id", "imageViewFull"));

        //FAQ
        listView = (ListView) view.findViewById(ResUtils.getId(getActivity(), "id", "lv_alert_faq"));

    }

    private void initControlView() {
        // The game name is preferred for the title, and the host app name is used only when it is
        // null.
        if (ElvaServiceController.getInstance().getManufacturerInfo().getGameName() != null) {
            mainTitle.setText(ElvaServiceController.getInstance().getManufacturerInfo().getGameName());
        } else {
            mainTitle.setText(ElvaServiceController.getInstance().getManufacturerInfo().getHostAppName());
        }
        // The voice button appears only when a speech recognizer is installed. canVoice records
        // this so that setBottomArena never shows the button on a device without one.
        if (getActivity() != null && ABMobileUtil.isSpeechRecognitionActivityPresented(getActivity())) {
            canVoice = true;
            wordVoiceImgButton.setVisibility(View.VISIBLE);
        } else {
            wordVoiceImgButton.setVisibility(View.GONE);
        }
        wordVoiceImgButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The request code matches the voice branch in onActivityResult.
                ABMobileUtil.startVoiceRecognitionActivity(getActivity(), Constants.VOICE_RECOGNITION_REQUEST_CODE);
            }
        });
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendMessage();
            }
        });
        uploadImgButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uploading is allowed only after the conversation holds at least one message.
                // Before that, a toast is shown and no picker opens.
                if ((conversationDataList != null) && (conversationDataList.size() > 0)) {
                    Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                    // From API 19 the picker can be opened as openable documents with several MIME
                    // types in EXTRA_MIME_TYPES. Older versions fall back to images only. Video is
                    // added only when ABMediaUtil.canVideoUpload allows it.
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
                        intent.setType("image/*");
                    }
                    // The request code matches the picker branch in onActivityResult.
                    startActivityForResult(intent, Constants.OPEN_ALBUM); // 打开相册
                } else {
                    if (getActivity() != null) {
                        Toast.makeText(getActivity(), getActivity().getString(ResUtils.getId(getActivity(), "string", "break_off_remind")), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
        iv_conversation_reward.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is queued for showing first: the balance reply only fills a dialog
                // that shows.
                ABPopManager.getInstance().showRewardDialog(getActivity());
                // The balance is requested right after the dialog is queued, and the reply fills
                // that dialog.
                CBReadBalanceRewardCommand readBalanceRewardCommand = new CBReadBalanceRewardCommand();
                NetController.getInstance().sendClientRequest(readBalanceRewardCommand);
            }
        });
        //图片显示点击事件
        fullImage.enable();//支持缩放
        fullImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the full-screen image goes back to the chat layout. The visibility check
                // ignores taps while the image is hidden.
                if (fullImage.getVisibility() == View.VISIBLE) {
                    showMainView();
                }
            }
        });
        //FAQ列表点击事件
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A non-empty check protects get(position) after faqList has been cleared by an
                // earlier click or by clearEditText.
                if (faqList != null && faqList.size() > 0) {
                    Faq faq = faqList.get(position);
                    String title = faq.getTitle();
                    // Recording the title length before setText makes the watcher's search treat
                    // this exact text as already chosen and keep the list hidden.
                    inputEditLength = title.length();
                    contentEditText.setText(title);
                    contentEditText.setSelection(inputEditLength);
                    listView.setVisibility(View.GONE);
                    faqList.clear();
                }
            }
        });
        //视频显示点击事件
        videoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Playback is stopped before the layout is hidden, so the video does not keep
                // playing or buffering in the background.
                if (mVideoView.getVisibility() == View.VISIBLE) {

                    //判断视频显示点击后是否停止播放和缓冲
                    if (mVideoView.isPlaying()) {
                        mVideoView.stopPlayback();
                    }
                    showMainView();
                }
            }
        });
        contentEditText.addTextChangedListener(new TextWatcher() {
            private CharSequence charSequence;

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
                // The sequence seen before the change is kept for onTextChanged, which passes it
                // to the FAQ search.
                charSequence = s;
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // Drafts are saved on every keystroke, and only in conversation mode, so bot chat
                // text is never restored later.
                if (isConversation) {
                    //保存草稿
                    ABSharePreferenceUtil.saveSPString("draftTxt", s.toString());
                }
                //非Conversation过程中
                if (!s.equals("") && showType == 0) {
                    alertFaqInfo(charSequence.toString());
                }
                // Runs on every change, so the send button's enabled state always matches the
                // trimmed text length.
                refreshSendButton();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // When the fragment opens directly in mode 3, the saved draft is put back first and the
        // send button state is then computed for that text.
        showDraftTxt();
        refreshSendButton();
    }

    /**
     * Runs on the UI thread. Empty text, or text whose length equals inputEditLength, hides the
     * list. Otherwise it queries elvaDbData, removes duplicates, keeps the top three and shows
     * them. No hits hide the list. Exceptions are printed and the list is left as it was.
     */
    private void alertFaqInfo(final String msg) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (CommonUtils.isEmpty(msg) || msg.length() == inputEditLength) {
                            listView.setVisibility(View.GONE);
                        } else {
                            // The search text is stored in a static field of ABFaqAdapter so the
                            // adapter can read it while drawing rows.
                            ABFaqAdapter.faqInputText = msg;
                            faqList = elvaDbData.getSearchFaqByMsg(msg);
                            if (faqList != null && faqList.size() > 0) {
                                listView.setVisibility(View.VISIBLE);
                                faqList = CommonUtils.removeDuplicate(faqList);
                                faqList = CommonUtils.showTopThreeInfo(faqList);
                                adapter.refreshListData(faqList);
                                // The adapter is set again after the refresh, so the list is
                                // rebound with the new rows.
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
    }

    private void refreshSendButton() {
        // Trimming means text of only spaces disables sending. sendMessage and
        // doSendConversationMsg use isEnabled as their "has text" test, so this method defines
        // what counts as sendable.
        int length = contentEditText.getText().toString().trim().length();
        if (length == 0) {
            sendButton.setEnabled(false);
            // An alpha of 80 out of 255 dims the background to about a third of full opacity to
            // mark the button as disabled.
            sendButton.getBackground().setAlpha(80);
        } else {
            sendButton.setEnabled(true);
            sendButton.getBackground().setAlpha(255);
        }
    }

    private void initShowMainView() {
        // Only 0 and 3 start a mode. Any other value from the arguments leaves the list empty
        // until refreshConversationFlag is called.
        switch (showType) {
            case 0:
                showChatView();
                break;
            case 3:
                showConversationView();
                break;
            default:
                break;
        }
    }

    /**
     * 显示通话窗口
     */
    public void showChatView() {
        // Sets bot mode, lets AIBotManager post its default reply when it works from local data,
        // then starts RunTask(0) on a new thread named "窗口一".
        showType = 0;
        if (AIBotManager.isLocalGetData) {
            AIBotManager.replyDefaultActionData();
        }
        RunTask task = new RunTask(0);

        Thread t = new Thread(task, "窗口一");
        t.start();
    }

    /**
     * conversation显示
     */
    public void showConversationView() {
        // Enters conversation mode from the arguments: shows the upload button, turns on draft
        // saving and stores the unread count computed from the list and the evaluation boundary
        // before RunTask(3) starts on its own thread.
        showType = 3;

        //设置上传文件按钮显示
        setShowUploadImgButton();
        isConversation = true;
        ABSharePreferenceUtil.saveInt("unreadCount", ABMqttUtil.getConversationDataListSize(conversationDataList, conversationDataListSize));
        RunTask task = new RunTask(3);

        Thread t = new Thread(task, "窗口一");
        t.start();
    }

    /**
     * 点击“发送”后发送用户输入的信息
     */
    private void sendMessage() {
        // There are three paths. In conversation mode, text goes to doSendConversationMsg with the
        // current time in milliseconds as its key. In bot chat with checkDisConnect true, empty
        // input is cleared, and otherwise the text goes to the local bot or to the network. With
        // checkDisConnect false, nothing is sent and only empty input is cleared.
        if (!isShowConversation) {
            if (ABMqttUtil.checkDisConnect(getActivity())) {
                //Is empty or null not send msg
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
            //判断网络状态 无网络提示重发
            doSendConversationMsg("0", "", String.valueOf(System.currentTimeMillis()));
        }
    }

    /**
     * 发送Conversation信息，网络断开时在列表中标记为发送失败
     *
     * @param mediaType
     * @param exString
     * @param timeStamp
     */
    public void doSendConversationMsg(String mediaType, String exString, String timeStamp) {
        // Resets the shared network check type to the default for ordinary sends. The ping variant
        // below sets a caller-given type instead.
        NetMQTT.networkCheckType = ABLogoutCommentTypeUtil.NETWORK_DEFAULT_TYPE;
        Map<String, String> contentMap = new HashMap<String, String>();

        String contents = "";
        String imgFlag;

        if ("0".equals(mediaType)) {
            if (!sendButton.isEnabled()) {
                contentEditText.setText("");
                return;
            }
            contents = contentEditText.getText().toString();
            contentEditText.setText("");
            actionList.clear();
            replyList.clear();
            imgFlag = "0";
        } else {
            imgFlag = mediaType;
            contents = exString;
            contentMap.put("imgFlag", mediaType);
        }
        contentMap.put("timeStamp", timeStamp);
        contentMap.put("msg", contents);

        if (getActivity() != null) {
            ABMobileUtil.hideIMM(getActivity());
        }
        //判断网络
        if (ABMqttUtil.isNetworkAvailable(getActivity())) {
            if ("0".equals(mediaType)) {
                // With the network up, text is echoed through the SDK helper before the command is
                // sent. Media are not echoed here.
                ElvaChatServiceSDKUtil.disponseShowMySelfConversationInList(contentMap, getActivity());
            }
            CBConversationCommand conversationCommand = new CBConversationCommand(contents, imgFlag, Long.valueOf(timeStamp));
            NetController.getInstance().sendClientRequest(conversationCommand);
        } else {
            //网络断开
            if ("0".equals(mediaType)) {
                contentMap.put("msgStatus", String.valueOf(2));
                UserInfo userInfo = ElvaServiceController.getInstance().getUserInfo();
                showConversationInList(userInfo.getUserName(), userInfo.getUserPic(), contentMap, 0);
            }
        }
    }

    /**
     * 获取网络发送之前记录的信息数据
     *
     * @param mediaType
     * @param sendMsg
     * @param timeStamp
     * @param networkType 网络检测状态
     */
    public void doSendConversationNetworkPingMsg(String mediaType, String sendMsg, String timeStamp, int networkType) {
        NetMQTT.networkCheckType = networkType;
        Map<String, String> contentMap = new HashMap<String, String>();
        contentMap.put("timeStamp", timeStamp);
        contentMap.put("msg", sendMsg);

        if (getActivity() != null) {
            ABMobileUtil.hideIMM(getActivity());
        }
        //判断网络
        if (ABMqttUtil.isNetworkAvailable(getActivity())) {
            if ("0".equals(mediaType)) {
                ElvaChatServiceSDKUtil.disponseShowMySelfConversationInList(contentMap, getActivity());
            }
            CBConversationCommand conversationCommand = new CBConversationCommand(sendMsg, "0", Long.valueOf(timeStamp));
            NetController.getInstance().sendClientRequest(conversationCommand);
        } else {
            //网络断开
            if ("0".equals(mediaType)) {
                contentMap.put("msgStatus", String.valueOf(2));
                UserInfo userInfo = ElvaServiceController.getInstance().getUserInfo();
                showConversationInList(userInfo.getUserName(), userInfo.getUserPic(), contentMap, 0);
            }
        }
    }

    /**
     * Handles sends when the bot answers from local data: nothing goes over the network. Typed
     * text is shown as the user's message and then handed to AIBotManager.replyActionData, which
     * produces the reply. Image content is passed on without a local echo.
     */
    private void doAIBotReply(boolean isImg, String exString) {
        String contents = "";
        UserInfo userInfo = ElvaServiceController.getInstance().getUserInfo();
        Map<String, String> contentMap = new HashMap<String, String>();

        if (!isImg) {
            if (null == contentEditText) {
                return;
            }
            contents = contentEditText.getText().toString();
            contentEditText.setText("");
            if (listView != null) {
                listView.setVisibility(View.GONE);
            }
            actionList.clear();
            replyList.clear();
        } else {
            contents = exString;
            contentMap.put("imgFlag", "1");
        }
        contentMap.put("msg", contents);
        if (!isImg) {
            showMsgInList(userInfo.getUserName(), userInfo.getUserPic(), contentMap, 0);
        }
        if (getActivity() != null) {
            ABMobileUtil.hideIMM(getActivity());
        }
        AIBotManager.replyActionData(contents);
    }

    //点击actions列表后 显示的信息 即客户发送消息
    public void sendActionMsg(String msgInAction) {
        // Does nothing while checkDisConnect is false. Otherwise the chosen action is shown as the
        // user's message and sent with the third command argument false.
        if (!ABMqttUtil.checkDisConnect(getActivity())) {
            return;
        }
        Map<String, String> contentMap = new HashMap<String, String>();
        contentMap.put("msg", msgInAction);
        showMsgInList(ElvaServiceController.getInstance().getUserInfo().getUserName(), ElvaServiceController.getInstance().getUserInfo().getUserPic(), contentMap, 0);

        //发送消息
        CBPlayerSendMsgCommand playerSendMsgCommand = new CBPlayerSendMsgCommand(msgInAction, "0", false);
        NetController.getInstance().sendClientRequest(playerSendMsgCommand);

        // Clearing goes through runOnUiThread, so it is done on the UI thread whichever thread
        // calls this method.
        clearEditText();

        actionList.clear();
        replyList.clear();
    }

    private void clearEditText() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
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
    }

    //点击Reply内容
    public void replyActionMsg(String msgInAction) {
        Map<String, String> contentMap = new HashMap<String, String>();
        contentMap.put("msg", msgInAction);
        showMsgInList(ElvaServiceController.getInstance().getUserInfo().getUserName(), ElvaServiceController.getInstance().getUserInfo().getUserPic(), contentMap, 0);
        AIBotManager.replyActionData(msgInAction);
        actionList.clear();
        replyList.clear();
    }


    /**
     * Sends exString with the third command argument true and shows nothing locally. The input is
     * cleared only when checkDisConnect allows the send.
     */
    public void doAIBOTSendMsg(String exString) {
        if (ABMqttUtil.checkDisConnect(getActivity())) {
            if (null == contentEditText) {
                return;
            }
            contentEditText.setText("");
            actionList.clear();
            replyList.clear();
            if (getActivity() != null) {
                ABMobileUtil.hideIMM(getActivity());
            }
            CBPlayerSendMsgCommand playerSendMsgCommand = new CBPlayerSendMsgCommand(exString, "0", true);
            NetController.getInstance().sendClientRequest(playerSendMsgCommand);
        }
    }

    /**
     * Bot chat counterpart of doSendConversationMsg. Typed text ("0") is read, cleared, shown as
     * the user's message and sent. Other media types send exString with imgFlag equal to mediaType
     * and no local echo. Nothing happens while checkDisConnect is false.
     */
    public void doSendMsg(String mediaType, String exString) {
        if (ABMqttUtil.checkDisConnect(getActivity())) {
            String contents = "";
            String imgFlag;
            UserInfo userInfo = ElvaServiceController.getInstance().getUserInfo();
            Map<String, String> contentMap = new HashMap<String, String>();
            if ("0".equals(mediaType)) {
                if (null == contentEditText) {
                    return;
                }
                contents = contentEditText.getText().toString();
                contentEditText.setText("");
                if (listView != null) {
                    listView.setVisibility(View.GONE);
                }
                actionList.clear();
                replyList.clear();
                imgFlag = "0";
            } else {
                contents = exString;
                contentMap.put("imgFlag", mediaType);
                imgFlag = mediaType;
            }
            contentMap.put("msg", contents);
            if ("0".equals(mediaType)) {
                showMsgInList(userInfo.getUserName(), userInfo.getUserPic(), contentMap, 0);
            }
            if (getActivity() != null) {
                ABMobileUtil.hideIMM(getActivity());
            }
            CBPlayerSendMsgCommand playerSendMsgCommand = new CBPlayerSendMsgCommand(contents, imgFlag, false);
            NetController.getInstance().sendClientRequest(playerSendMsgCommand);
        }
    }

    //根据用户 评价flag 即 seqId 查找需要评价的信息
    public void setMsgCommentFlag(String seqId, int status, String feedback) {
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
                if (null != feedback && !feedback.equals("")) {
                    msg.setFeedbackFlag(1);
                    msg.setFeedbackStr(feedback);
                }
            }
        }
        refresListView();
    }

    /**
     * Conversation评论设置
     *
     * @param feedback
     * @param storeRateStr
     */
    public void setConversationEvaluation(String feedback, String storeRateStr) {
        // Every pending entry (status 1) becomes 2. The store rating is saved only together with
        // non-empty feedback.
        isEvaluation = true;
        for (int i = 0; i < conversationDataList.size(); i++) {
            ChatMsg msg = conversationDataList.get(i);
            if (1 == msg.getCommentStatus()) {
                //显示已评论
                msg.setCommentStatus(2);
                if (null != feedback && !feedback.equals("")) {
                    msg.setFeedbackFlag(1);
                    msg.setFeedbackStr(feedback);
                    //显示store评价的分数
                    if (null != storeRateStr && !storeRateStr.equals("")) {
                        msg.setStoreRateStr(storeRateStr);
                    }
                }
            }
        }
        refresConversationListView();
        //用来区分VIP后是否需要显示感谢页面
        if (goShowVip) {
            if (ElvaServiceController.getInstance().isStoreReviewNeed()) {//True STORE评价 false，否
            } else {
                goShowVip = false;
                refreshConversationFlag(1);
                refreshMsgListViewInfo();
                //显示底栏
                setBottomArena(true);
            }
        }
    }

    //添加返回的list
    public void refreshMsgListFromServr(final Map<String, String> contentMap, ArrayList<ChatMsg> list) {
        // Server tags are added to tagList for the logout command, and a network check is started
        // for them. The reply itself is shown on the UI thread as "Bot" with direction 1, the
        // direction used for incoming messages.
        if (list != null && list.size() > 0) {
            tagList.addAll(list);
            ABLogoutCommentTypeUtil.startCheckNetwork(getActivity(), list);
        }
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showMsgInList("Bot", "", contentMap, 1);
                }
            });
        }
    }

    //添加本地显示
    public void refreshMsgListFromClient(final Map<String, String> contentMap) {
        final String userName = ElvaServiceController.getInstance().getUserInfo().getUserName();
        final String userPic = ElvaServiceController.getInstance().getUserInfo().getUserPic();
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    //把信息显示在列表上
                    showMsgInList(userName, userPic, contentMap, 0);
                }
            });
        }
    }

    //客户端发送的信息添加返回数据msgDataListReturn即返回信息列表
    public void refreshMsgListFromClientReturnInfo(final Map<String, String> contentMap) {
        // Adds only to the return list sent at local-bot logout. It does not display anything or
        // redraw.
        final String userName = ElvaServiceController.getInstance().getUserInfo().getUserName();
        final String userPic = ElvaServiceController.getInstance().getUserInfo().getUserPic();
        //显示返回列表
        msgDataListReturn.add(CommonUtils.getBotChatNewMsg(userName, userPic, contentMap, 0));
    }

    /**
     * Two separate ChatMsg objects are built so the display list and the return list never share
     * an entry.
     */
    public void showMsgInList(String name, String headPic, Map<String, String> contentMap, int direction) {
        msgDataList.add(CommonUtils.getBotChatNewMsg(name, headPic, contentMap, direction));
        //显示返回列表
        msgDataListReturn.add(CommonUtils.getBotChatNewMsg(name, headPic, contentMap, direction));
        refresListView();
    }

    private void refresListView() {
        // Bot messages that arrive while the conversation is shown are still stored, but they are
        // drawn only at the next redraw outside conversation mode.
        if (isShowConversation) {
            return;
        }
        refreshMsgListViewInfo();
    }

    private void refreshMsgListViewInfo() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The reward icon belongs to the conversation, so it is hidden whenever
                        // the bot list is drawn.
                        iv_conversation_reward.setVisibility(View.GONE);
                        msgListView.setAdapter(new ChatBotMsgListNewAdapter(getActivity(), msgDataList));
                        msgListView.setSelection(msgDataList.size() - 1);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * The agent's name comes from the "nickname" entry, and is empty when that entry is missing.
     * The message is shown as incoming, direction 1.
     */
    public void refreshConversationListFromServr(final Map<String, String> contentMap) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String gmName = "";
                    if (contentMap.containsKey("nickname")) {
                        gmName = contentMap.get("nickname");
                    }
                    showConversationInList(gmName, "", contentMap, 1);
                }
            });
        }
    }

    //添加本地显示
    public void refreshConversationListFromClient(int direct, final Map<String, String> contentMap) {
        // The message is shown as the user's own, direction 0, with the current user's name and
        // picture.
        final String userName = ElvaServiceController.getInstance().getUserInfo().getUserName();
        final String userPic = ElvaServiceController.getInstance().getUserInfo().getUserPic();
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    //把信息显示在列表上
                    showConversationInList(userName, userPic, contentMap, 0);
                }
            });
        }
    }

    /**
     * Each added message re-checks whether the conversation button should show before the list is
     * redrawn.
     */
    public void showConversationInList(String name, String headPic, Map<String, String> contentMap, int direction) {
        conversationDataList.add(CommonUtils.getConversationChatNewMsg(name, headPic, contentMap, direction));

        setShowHideConversationButton();
        refresConversationListView();

    }

    /**
     * Adds the user's own message built with msgStatus and the ABGanTanHaoTimerTask.
     */
    public void showMySelfConversationInList(String name, String headPic, Map<String, String> contentMap, int direction, ABLoadingTimerTask loadingTimerTask, int msgStatus, ABGanTanHaoTimerTask ganTanHaoTimerTask) {
        conversationDataList.add(CommonUtils.getMySelfConversationChatNewMsg(name, headPic, contentMap, direction, msgStatus, ganTanHaoTimerTask));
        setShowHideConversationButton();
        refresConversationListView();
    }


    public void refresConversationListView() {
        // Returns unless the conversation is on screen. The UI work runs on the UI thread: it
        // hides the conversation button, checks the reward icon when NetMQTT reports a reward,
        // saves the unread count in mode 3, and rebinds the list only when it has entries.
        if (!isShowConversation) {
            return;
        }
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        setHideConversation();
                        if (NetMQTT.getIsReward()) {
                            setNeedElvaOpenValue();
                        }
                        if (showType == 3) {
                            ABSharePreferenceUtil.saveInt("unreadCount", ABMqttUtil.getConversationDataListSize(conversationDataList, conversationDataListSize));
                        }
                        if ((conversationDataList != null) && (conversationDataList.size() > 0)) {
                            //属于Conversation过程中
                            EvaluationView.isNeedCloseReview = false;
                            msgListView.setAdapter(new ChatBotMsgListNewAdapter(getActivity(), conversationDataList));
                            msgListView.setSelection(conversationDataList.size() - 1);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Needs more than one message. A size equal to the evaluation boundary means nothing arrived
     * since the last evaluation, so the icon is hidden. Otherwise the messages from the boundary
     * onward are scanned, or all of them before any evaluation, and the last qualifying message
     * decides. With a boundary of 4 and 7 messages, indexes 4 to 6 are scanned. The icon is only
     * made visible here, never hidden on this path.
     */
    private void setNeedElvaOpenValue() {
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
                    for (int i = conversationDataListSize; i < size; i++) {
                        setShowRewardStatus(i);
                    }
                } else {
                    for (int i = 0; i < size; i++) {
                        setShowRewardStatus(i);
                    }
                }

                if (isShowRewardIcon){
                    iv_conversation_reward.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Index 0 and outgoing messages are skipped. An incoming message from "System" (any case)
     * clears the flag, and any other sender, including a null name treated as empty, sets it.
     */
    private void setShowRewardStatus(int i) {
        ChatMsg chatMsg = conversationDataList.get(i);
        if (chatMsg != null) {
            int direct = chatMsg.getDirect();
            if (1 == direct && i != 0) {
                String gmName = chatMsg.getGmName();
                gmName = gmName == null ? "" : gmName;
                if (gmName.equalsIgnoreCase("System")) {//如果为机器人的情况下
                    isShowRewardIcon = false;
                } else {
                    isShowRewardIcon = true;
                }
            }
        }
    }

    /**
     * conversation 结束触发评价
     */
    public void refreshConversationEvaluation() {
        // Marks an evaluation as due, sets goShowVip, and on the UI thread appends a ChatMsg with
        // direct 10 and commentStatus 1. setConversationEvaluation later moves it to status 2.
        ElvaServiceController.getInstance().setEvaluationFlag(true);
        goShowVip = true;
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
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
    }

    public void setActionReplyList(String actionNameJoined, String replyNameJoined) {
        // split takes a regex, so the bar is escaped to split on a literal '|'. "A|B" gives A and
        // B, and trailing empty parts are dropped, so "A|B|" gives the same two. Null or empty
        // input keeps the previous list.
        if (actionNameJoined != null && !actionNameJoined.equals("")) {
            String[] tempStr = actionNameJoined.split("\\|");
            actionList.clear();
            for (int i = 0; i < tempStr.length; i++) {
                actionList.add(tempStr[i]);
            }
        }
        if (replyNameJoined != null && !replyNameJoined.equals("")) {
            String[] tempStr = replyNameJoined.split("\\|");
            replyList.clear();
            for (int i = 0; i < tempStr.length; i++) {
                replyList.add(tempStr[i]);
            }
        }
    }


    /**
     * 刷新view 变化检测
     *
     * @param isShowType 仅控制显示状态 0 聊天状态 1 评价状态 2 conversation状态
     *                   3: 设置进入conversation状态后 只设置火焰效果 4: 刷新显示conversation信息
     */
    public void refreshConversationFlag(int isShowType) {
        if (getActivity() != null) {
            // The user's language is applied again because the calls below load strings from
            // resources.
            ResUtils.setResourcesByLocale(getActivity(), ABMobileUtil.getDefaultForLocalLanguage((ElvaData.getInstance().getUserLanguage())));
        }
        // Stores the raw argument. The 1 path calls this method again with 3, so afterwards this
        // holds 3.
        showTypeLast = isShowType;
        if (isShowType == 0) {//如果仅操作 显示状态
            showType = 0;
            isShowConversation = false;
            isShowConversationBtn = false;
        } else if (isShowType == 1) {//控制评价过程 按钮状态
            showType = 0;
            // With an evaluation due, the unread count is raised to at least 1 and the call
            // becomes a flag-3 call, which shows the button with the flicker. The return skips the
            // UI update here because the inner call already ran it.
            if (ElvaServiceController.getInstance().isEvaluationFlag()) {
                if (ElvaServiceController.getInstance().getUnReadMsgAmount() == 0) {
                    ElvaServiceController.getInstance().setUnReadMsgAmount(1);
                }
                refreshConversationFlag(3);
                return;
            } else {
                isShowConversation = false;
                isShowConversationBtn = true;
            }
        } else if (isShowType == 3) {//控制conversation接收消息 呈现火焰效果
            showType = 0;
            isShowConversation = false;
            isShowConversationBtn = true;
            isFlick = true;//火焰效果
            isNeedConversation = true;
        } else if (isShowType == 4) {//刷新显示conversation信息
            // Mode 4 only redraws the conversation and leaves every flag as it is.
            runRefreshConversationView();
            return;
        } else {
            //变更conversation窗口显示状态
            showType = 3;
            //进入聊天所有展示的类型都以 isShowConversation 状态为主
            isShowConversation = true;
            isShowConversationBtn = false;

            // Every other value, including the 2 used by refreshConversationView and
            // showConversation, enters conversation mode and marks all messages as read.
            ElvaServiceController.getInstance().setUnReadMsgAmount(0);
        }
        //在UI线程更新状态
        startRefreshConversationFlag(isShowType);
    }

    private void startRefreshConversationFlag(final int isShowType) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The red dot shows only for flag 3 and only when the button is already
                        // visible, so the flicker never appears without its button.
                        if (isShowType == 3 && conversationShowButton.getVisibility() == View.VISIBLE) {//显示火焰转态切显示按钮已设置显示情况下才显示特效
                            setShowRedbotView();
                        } else {
                            setHideRedbotView();
                        }

                        // Flag 0 with new conversation data switches straight into the
                        // conversation, because runRefreshConversationView ends in
                        // refreshConversationView, which sets mode 3 and calls this method with 2.
                        if (isShowType == 0 && isHaveConversationChatData()) {
                            setShowConversation();
                            runRefreshConversationView();
                        } else {
                            // Outside that case, the button shows only when it is wanted, the FAQ
                            // button is hidden and evaluation info has arrived. After an
                            // evaluation, flag 3 still forces it on, but other flags show it only
                            // if CommonUtils reports a conversation or new messages exist.
                            if (isShowConversationBtn && faqlistShowButton.getVisibility() != View.VISIBLE && NetMQTT.isReceiveEvaluationInfo) {
                                if (isEvaluation) {
                                    if (!CommonUtils.isShowConversation() && !isHaveConversationChatData()) {//用户第一次进入触发和评价后做点击隐藏不重新显示
                                        if (isShowType != 3) {
                                            setHideConversation();
                                        } else {
                                            setShowConversation();
                                        }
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
    }

    /**
     * 隐藏和显示conversation展示
     *
     * @param show
     */
    public void hideConversationShowButton(final boolean show) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Stays hidden when hiding is requested, when the last flag was 2
                        // (conversation open), or before evaluation info arrives.
                        if (!show || showTypeLast == 2 || !NetMQTT.isReceiveEvaluationInfo) {
                            setHideConversation();
                        } else {
                            setShowConversation();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            });
        }
    }

    /**
     * 隐藏和显示conversation按钮
     *
     * @param show
     */
    public void hideOPConversationShowButton(final boolean show) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (!show || !NetMQTT.isReceiveEvaluationInfo) {
                            setHideConversation();
                        } else {
                            // Shows the button only if a conversation is pending or reported by
                            // CommonUtils while it is not already on screen.
                            if (isNeedConversation && !isShowConversation) {
                                setShowConversation();//已记录需要进入conversation但是页面却没进入，则可以弹出conversation
                            } else if (CommonUtils.isShowConversation() && !isShowConversation) {
                                setShowConversation();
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
    }

    private void setShowConversation() {
        // Does nothing in conversation mode, so the button can appear only over bot chat. The red
        // dot is added only when flicker is on and unread messages exist.
        if (showType == 0) {
            conversationShowButton.setVisibility(View.VISIBLE);
            conversationShowButton.setText(ResUtils.getId(getContext(), "string", "goto_Elva"));
            if (isFlick && ElvaServiceController.getInstance().getUnReadMsgAmount() > 0) {
                setShowRedbotView();
            }
        }
    }

    private void setHideConversation() {
        conversationShowButton.setVisibility(View.GONE);
        setHideRedbotView();
    }

    public void runRefreshConversationView() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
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
    }

    /**
     * After an evaluation, only messages beyond the boundary count: a boundary of 5 with 5
     * messages gives false, and 6 gives true. Before one, a single message counts only if it is
     * outgoing and not from "System", and two or more always count.
     */
    private boolean isHaveConversationChatData() {
        if (conversationDataList != null && conversationDataList.size() > 0) {
            int size = conversationDataList.size();
            if (conversationDataListSize > 0) {
                if (size > conversationDataListSize) {
                    return true;
                }
                return false;
            } else {
                if (size == 1) {
                    ChatMsg chatMsg = conversationDataList.get(0);
                    if (chatMsg != null) {
                        int direct = chatMsg.getDirect();
                        String gmName = chatMsg.getGmName();
                        gmName = gmName == null ? "" : gmName;
                        if (gmName.equalsIgnoreCase("System") || 1 == direct) {//如果为机器人的情况下
                            return false;
                        }
                        return true;
                    }
                }

                return true;
            }
        }
        return false;
    }

    private void setShowHideConversationButton() {
        // && binds tighter than ||, so the button is hidden when no flag, report or data calls for
        // it, or whenever evaluation info is missing. Outside the classify bot view it is always
        // hidden.
        if (ClassifyFragment.isBotView) {
            if (!isShowConversationBtn && !CommonUtils.isShowConversation() && !isHaveConversationChatData()
                    || !NetMQTT.isReceiveEvaluationInfo) {
                hideConversationShowButton(false);
            } else {
                hideConversationShowButton(true);
            }
        } else {
            hideConversationShowButton(false);
        }
    }

    /**
     * conversation 点击显示进入指定页面加载conversation信息
     *
     * @param v
     */
    public void onConversationShowClick(View v) {
        //показать историю
        showType = 3;

        // Setting mode 3 first lets the showDraftTxt call below load the draft.
        refreshConversationView();
        CommonUtils.stopFlick(v);

        //隐藏FAQ
        listView.setVisibility(View.GONE);
        // From here on, typing in the input is saved as the draft.
        isConversation = true;

        showDraftTxt();
    }

    private void showDraftTxt() {
        if (showType == 3) {
            String str = ABSharePreferenceUtil.getSPString("draftTxt");
            contentEditText.setText(str);
            contentEditText.setSelection(str.length());
        }
    }

    /**
     * 刷新显示conversation
     */
    private void refreshConversationView() {
        showType = 3;
        if (conversationDataList.size() > 0) {
            ElvaData.getInstance().setGMChatTimeStamp(conversationDataList.get(conversationDataList.size() - 1).getDateStamp());
        }
        //保存未读数
        ABSharePreferenceUtil.saveInt("unreadCount", ABMqttUtil.getConversationDataListSize(conversationDataList, conversationDataListSize));
        if (AIBotManager.isLocalGetData) {
            isAIBotLogin = true;
        } else {
            isAIBotLogin = false;
        }
        goShowVip = true;
        //Показ Conversation
        showDraftTxt();
        setShowUploadImgButton();
        refreshConversationFlag(2);
        refresConversationListView();
        conversationType = true;
        isFlick = false;
    }

    //点击关闭按钮的时候，需要把BackHandledFragment set null
    public void exitActivity() {
        if (getActivity() != null) {
            if (!getShowBotViewCloseVideoOrImage()) {
                return;
            }
            //属于Conversation
            if (isShowConversation) {
                EvaluationView.setClearCurrentCheckedData();
                //需要判断 是否是从聊天窗口进入 点击关闭回到聊天窗口
                if (ClassifyFragment.isBotView) {// 是否服务的入口是来自于classfiy
                    isShowReqForm = false;
                    goShowVip = false;
                    if (conversationType) {//聊天窗口历史记录
                        //Показ чата
                        isConversation = false;
                        contentEditText.setText("");
                        showType = 0;
                        // Flag 1 clears isShowConversation, which refresListView needs before it
                        // redraws the bot list.
                        refreshConversationFlag(1);
                        refresListView();
                        //显示底栏
                        setBottomArena(true);
                        setShowConversation();
                    } else {//不Conversation
                        CBLogoutCommand cmd = new CBLogoutCommand(2, "", null, CommonUtils.list2JsonArrayTags(tagList));
                        NetController.getInstance().sendClientRequest(cmd);
                        // Unregistering first stops ChatServiceActivity from routing callbacks to
                        // a closing fragment.
                        ChatServiceActivity.setChatFragment(null);
                        getActivity().finish();
                    }
                } else {
                    botLogout();
                }
            } else {
                botLogout();
            }
        }
    }

    /**
     * 是否关闭视频或图片显示
     *
     * @return
     */
    private boolean getShowBotViewCloseVideoOrImage() {
        if ((mVideoView != null) && (mVideoView.getVisibility() == View.VISIBLE)) {
            //判断关闭视频和关闭缓存
            if (mVideoView.isPlaying()) {
                mVideoView.stopPlayback();
            }
            showMainView();
            return false;
        }
        if ((fullImage != null) && (fullImage.getVisibility() == View.VISIBLE)) {
            showMainView();
            return false;
        }
        return true;
    }

    /**
     * 机器人机制发送退出指令
     */
    private void botLogout() {
        goShowVip = false;
        String contents = ABLogoutCommentTypeUtil.getLogoutCommentType(msgDataList);
        if (AIBotManager.isLocalGetData) {
            CBLogoutCommand cmd = new CBLogoutCommand(1, contents, CommonUtils.list2JsonArray(msgDataListReturn), CommonUtils.list2JsonArrayTags(tagList));
            NetController.getInstance().sendClientRequest(cmd);
        } else {
            CBLogoutCommand cmd = new CBLogoutCommand(1, contents, null, CommonUtils.list2JsonArrayTags(tagList));
            NetController.getInstance().sendClientRequest(cmd);
        }
        ChatServiceActivity.setChatFragment(null);
        getActivity().finish();
    }

    //控制底栏显示操作
    public void setBottomArena(final boolean can) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Showing restores the input and send button, the upload button only in
                    // conversation mode, and voice only when canVoice. Hiding closes the keyboard
                    // first and removes all of them.
                    if (can) {
                        if (isShowConversation) {
                            setShowUploadImgButton();
                        } else {
                            setHideUploadImgButton();
                        }
                        if (contentEditText.getVisibility() != View.VISIBLE) {
                            contentEditText.setVisibility(View.VISIBLE);
                        }
                        if (sendButton.getVisibility() != View.VISIBLE) {
                            sendButton.setVisibility(View.VISIBLE);
                        }
                        if (canVoice && wordVoiceImgButton.getVisibility() != View.VISIBLE) {
                            wordVoiceImgButton.setVisibility(View.VISIBLE);
                        }
                    } else {
                        ABMobileUtil.hideIMM(getActivity());
                        if (contentEditText.getVisibility() != View.GONE) {
                            contentEditText.setVisibility(View.GONE);
                        }

                        //隐藏文件上传按钮
                        setHideUploadImgButton();
                        if (sendButton.getVisibility() != View.GONE) {
                            sendButton.setVisibility(View.GONE);
                        }
                        if (wordVoiceImgButton.getVisibility() != View.GONE) {
                            wordVoiceImgButton.setVisibility(View.GONE);
                        }
                    }
                }
            });
        }
    }

    /**
     * 反馈后立即进入Conversation触发
     */
    public void showConversation() {
        // Skipped while isShowReqForm is set. Otherwise it enters conversation mode like
        // refreshConversationView, and conversationType takes the one-time isAIBotLogin value,
        // which decides whether closing returns to bot chat.
        if (!isShowReqForm) {
            if (conversationDataList.size() > 0) {
                ElvaData.getInstance().setGMChatTimeStamp(conversationDataList.get(conversationDataList.size() - 1).getDateStamp());
            }
            refreshConversationFlag(2);
            refresConversationListView();
            if (isAIBotLogin) {
                conversationType = true;
                isAIBotLogin = false;
            } else {//不Conversation
                conversationType = false;
            }
            isFlick = false;
        }
    }

    //客户端点击提交按钮信息
    public void sendEvaluation(int star_index, JSONArray jsonArray, String else_msg) {
        // Sends only when checkDisConnect allows it. The list size at submit becomes the boundary:
        // with 8 messages it is 8, so a ninth message later counts as new for
        // isHaveConversationChatData.
        if (ABMqttUtil.checkDisConnect(getActivity())) {
            EvaluationView.setClearCurrentCheckedData();
            CBEvaluationCommand command = new CBEvaluationCommand(star_index, jsonArray, else_msg);
            NetController.getInstance().sendClientRequest(command);
            //记录评价时的数据条数 作为已评价的分界线
            conversationDataListSize = conversationDataList.size();
            //客户点击完成按钮后  提示评完价直接隐藏奖励图标
            iv_conversation_reward.setVisibility(View.GONE);
            ElvaServiceController.getInstance().setEvaluationFlag(false);
        }
    }


    /**
     * 在UI线程发送上传结果
     *
     * @param getImgUrl
     */
    public void getUploadResult(final String getImgUrl, final String mediaType, final String timeStamp) {
        // Routes an uploaded file's URL by the current mode. mediaType is passed on unchanged, so
        // it becomes the command's imgFlag.
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (isShowConversation) {
                            doSendConversationMsg(mediaType, getImgUrl, timeStamp);
                        } else {
                            doSendMsg(mediaType, getImgUrl);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            });
        }
    }

    //隐藏和显示底部faq按钮
    public void hideFaqlistButton(final boolean show) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // startRefreshConversationFlag shows the conversation button only while
                        // this button is not visible.
                        if (show) {
                            faqlistShowButton.setVisibility(View.VISIBLE);
                        } else {
                            faqlistShowButton.setVisibility(View.GONE);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            });
        }
    }

    public int getShowType() {
        return showType;
    }

    public void clearConversationDataList() {
        // Clears without redrawing, so the list on screen keeps its old adapter until the next
        // refresh.
        if (conversationDataList != null) {
            conversationDataList.clear();
        }
    }

    /**
     * Returns the live list, so changes by the caller change this fragment's state.
     */
    public ArrayList<ChatMsg> getConversationDataList() {
        return conversationDataList;
    }

    /**
     * Conversation 再次点击进入显示
     *
     * @param conversationDataList
     */
    public void setConversationDataList(ArrayList<ChatMsg> conversationDataList) {
        // Keeps the caller's list object, not a copy. The redraw takes effect only while the
        // conversation is shown.
        this.conversationDataList = conversationDataList;
        refresConversationListView();
    }

    //获取是否显示conversation
    public boolean getisShowConversation() {
        return isShowConversation;
    }

    /**
     * 设置上传文件按钮显示
     */
    private void setShowUploadImgButton() {
        // The parent layout and the button are both toggled, because either one hidden would hide
        // the control.
        ll_uploadImgButton.setVisibility(View.VISIBLE);
        if (uploadImgButton.getVisibility() != View.VISIBLE) {
            uploadImgButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 设置上传文件按钮隐藏
     */
    private void setHideUploadImgButton() {
        ll_uploadImgButton.setVisibility(View.GONE);
        if (uploadImgButton.getVisibility() != View.GONE) {
            uploadImgButton.setVisibility(View.GONE);
        }
    }

    /**
     * 显示加载图标
     */
    public void setShowProgressBarLoading() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        pb_loading_op.setVisibility(View.VISIBLE);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            });
        }
    }

    /**
     * 隐藏加载图标
     */
    public void setHideProgressBarLoading() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        pb_loading_op.setVisibility(View.GONE);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            });
            //开启网络监听任务
            ABLogoutCommentTypeUtil.startCheckInitNetwork(getActivity());
        }
    }

    /**
     * 撤回消息后从conversationDataList中移除对应的一条数据并进行刷新
     *
     * @param withdrawkey
     */
    public void responsePushWithdrawRefreshConversationData(String withdrawkey) {
        // Matches by date stamp. Only the first match is removed, and returning right after remove
        // keeps the loop from reading past the shortened list.
        if (conversationDataList != null && conversationDataList.size() > 0 && !CommonUtils.isEmpty(withdrawkey)) {
            int size = conversationDataList.size();
            for (int m = 0; m < size; m++) {
                ChatMsg chatMsg = conversationDataList.get(m);
                if (chatMsg != null) {
                    String dateStamp = chatMsg.getDateStamp();
                    if (!CommonUtils.isEmpty(dateStamp) && dateStamp.equals(withdrawkey)) {
                        conversationDataList.remove(m);
                        refresConversationListView();
                        refreshRedbotView();
                        return;
                    }
                }
            }
        }
    }

    private void refreshRedbotView() {
        // Hides the red dot when the read point is at or past the newest message's stamp, parsed
        // as a long. A read point of 500 with a newest stamp of 480, left after the latest message
        // is withdrawn, hides it. An empty list gives 0 as the newest stamp.
        long readedChatTimeStamp = ElvaData.getInstance().getGMChatTimestamp();
        long lastChatTimeStamp = 0;
        if (conversationDataList != null && conversationDataList.size() > 0) {
            lastChatTimeStamp = Long.parseLong(conversationDataList.get(conversationDataList.size() - 1).getDateStamp());
        }
        if (readedChatTimeStamp >= lastChatTimeStamp && getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setHideRedbotView();
                }
            });
        }
    }

    /**
     * 设置显示未读信息提示小红点
     */
    private void setShowRedbotView() {
        iv_reddot_alert_op.setVisibility(View.VISIBLE);
    }

    /**
     * 设置隐藏未读信息提示小红点
     */
    private void setHideRedbotView() {
        iv_reddot_alert_op.setVisibility(View.GONE);
    }

    //视频、图片显示共用
    private void showMainView() {
        mainLayout.setVisibility(View.VISIBLE);
        fullImageLayout.setVisibility(View.GONE);
        videoLayout.setVisibility(View.GONE);
        //视频显示更改
        fullImage.setVisibility(View.GONE);
        mVideoView.setVisibility(View.GONE);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        //当屏幕方向改变时，接收该事件
        if (getActivity() != null) {
            // The user's language is applied again after a configuration change such as rotation,
            // so later resource lookups keep using it.
            ResUtils.setResourcesByLocale(getActivity(), ABMobileUtil.getDefaultForLocalLanguage((ElvaData.getInstance().getUserLanguage())));
        }
    }

    @Override
    public boolean onBackPressed() {
        exitActivity();
        // Returning true marks the back press as handled here, whether exitActivity closed an
        // overlay, went back to chat or finished.
        return true;
    }

    @Override
    public void onActivityResult(final int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        //在onResume之前调用了onActivityResult   拿到的子页面返回的数据并处理完成后    再进行onResume
        if (resultCode == Activity.RESULT_OK) {
            ArrayList<String> voices;
            switch (requestCode) {
                case Constants.OPEN_ALBUM:
                    // The picked file is handed to ABMobileUtil with the intent and both codes,
                    // and it takes care of permissions and the upload.
                    ABMobileUtil.onActivityResultCheckSelfPermission(getActivity(), data, 3, requestCode, resultCode);
                    break;
                case Constants.VOICE_RECOGNITION_REQUEST_CODE:
                    voices = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                    if (voices != null && voices.size() > 0) {
                        // The first recognized phrase is added to the end of the current input,
                        // not put in its place, and the cursor moves to the end.
                        StringBuffer sb = new StringBuffer(contentEditText.getText().toString());
                        sb.append(voices.get(0));
                        contentEditText.setText(sb.toString());
                        contentEditText.setSelection(sb.length());
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        showMainView();
        //注册服务接口
        ChatServiceActivity.setChatFragment(this);
        setShowHideConversationButton();
        //注册网络变化的接收器 在聊天页面进行
        if (netWorkStateReceiver == null) {
            netWorkStateReceiver = new NetWorkStateReceiver();
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        if (getActivity() != null) {
            // The receiver is registered on the application context, and onPause unregisters it
            // from the same context. The same receiver object is reused on every resume.
            getActivity().getApplicationContext().registerReceiver(netWorkStateReceiver, filter);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        showMainView();
        if (getActivity() != null) {
            getActivity().getApplicationContext().unregisterReceiver(netWorkStateReceiver);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        //重置网络连接状态
        ElvaServiceController.getInstance().setIsNotConnected(false);
        ABLogoutCommentTypeUtil.logoutCommentType_star = "0";
        ABLogoutCommentTypeUtil.logoutCommentType_url_click = "0";
        ABLogoutCommentTypeUtil.logoutCommentType_url_submit = "0";
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops playback, resets shared static flags and sends logout type 2 with no tags. The
        // finishing paths in exitActivity and botLogout send their own logout command before this
        // one. The lists and the bot text are cleared as in initView, so the next screen starts
        // empty.
        mVideoView.stopPlayback();
        NetMQTT.isReceiveEvaluationInfo = false;
        ABMqttUtil.setUseLocalWelcomeText(false);
        AIBotManager.isInitLocalData = false;

        CBLogoutCommand cmd = new CBLogoutCommand(2, "", null, null);
        NetController.getInstance().sendClientRequest(cmd);
        //重置网络连接状态
        ElvaServiceController.getInstance().setIsNotConnected(false);
        tagList.clear();
        conversationDataList.clear();
        msgDataList.clear();
        msgDataListReturn.clear();
        ABMqttUtil.setMsgbot("");

        ABLogoutCommentTypeUtil.logoutCommentType_star = "0";
        ABLogoutCommentTypeUtil.logoutCommentType_url_click = "0";
        ABLogoutCommentTypeUtil.logoutCommentType_url_submit = "0";
    }

}
