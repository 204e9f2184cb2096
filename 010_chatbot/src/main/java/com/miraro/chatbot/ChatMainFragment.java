/*
 * Hosts a customer-support chat screen inside an activity. onCreate copies launch arguments into
 * the shared user profile, then onViewCreated binds views once and showMainScreen picks a mode
 * from showType: plain chat, a single FAQ page, the FAQ list or VIP chat. Text, voice and album
 * images typed by the user are echoed locally and sent as commands through NetController, while
 * network callbacks post server replies, announcements and evaluation prompts back onto the UI
 * thread. Two histories, msgDataList and conversationDataList, share one ListView, and the
 * isShowConversation flag set by refreshConversationFlag decides which one is shown and which
 * command a send uses. A WebView overlay shows FAQ and link pages, and exitActivity folds that
 * overlay, switches list mode or logs out and finishes the activity.
 */
package com.miraro.chatbot;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jauker.widget.BadgeView;
import com.miraro.chatbot.controller.ElvaServiceController;
import com.miraro.chatbot.controller.NetController;
import com.miraro.chatbot.core.mqtt.NetMQTT;
import com.miraro.chatbot.core.sfsapi.RunTask;
import com.miraro.chatbot.core.sfsapi.UploadTask;
import com.miraro.chatbot.data.ElvaData;
import com.miraro.chatbot.data.ElvaDbData;
import com.miraro.chatbot.db.model.Faq;
import com.miraro.chatbot.model.ChatMsg;
import com.miraro.chatbot.model.UserInfo;
import com.miraro.chatbot.net.command.CBConversationCommand;
import com.miraro.chatbot.net.command.CBEvaluationCommand;
import com.miraro.chatbot.net.command.CBLogoutCommand;
import com.miraro.chatbot.net.command.CBPlayerSendMsgCommand;
import com.miraro.chatbot.utils.CommonUtils;
import com.miraro.chatbot.utils.Log;
import com.miraro.chatbot.utils.MyWebDownLoader;
import com.miraro.chatbot.utils.ResUtils;
import com.miraro.chatbot.view.AndroidBug5497Workaround;
import com.miraro.chatbot.view.BackHandledFragment;
import com.miraro.chatbot.view.ChatBotMsgListNewAdapter;
import com.miraro.chatbot.view.ChatServiceActivity;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChatMainFragment extends BackHandledFragment {

    /**
     * Cached root view. Once it is set, onCreateView returns it and onViewCreated returns early,
     * so the one-time setup in onViewCreated runs only for the first view.
     */
    private View view;
    private LinearLayout actionBarTop;
    private LinearLayout replayBar;
    private ProgressBar mainProgress;
    /**
     * Overlay that holds the WebView and its progress bar. Most paths keep its visibility in step
     * with isWebViewOpen.
     */
    public RelativeLayout webviewContainer;
    private WebView mWebView;

    private ProgressBar webProgress;
    public ListView msgListView;

    /**
     * True while the web overlay is showing. exitActivity uses it to choose between closing the
     * overlay and leaving the screen, and refreshConversationFlag(3) does nothing while it is set.
     */
    private boolean isWebViewOpen = false;
    /**
     * Set when the fragment opened straight into an FAQ page or the FAQ list. With it set, a back
     * press does not just hide the overlay; it takes the logout-and-finish path instead.
     */
    private boolean isDirectShowFAQ = false;

    private ImageButton backButton, manuButton, msgShowButton, conversationShowButton, sendButton, uploadImgButton, wordVoiceImgButton;
    /**
     * Unread-count badge. refreshConversationFlag attaches it to the conversation button in mode 3
     * and hides it in every other mode.
     */
    BadgeView badgeView;

    private RelativeLayout bottomArena,Toptitle;
    private EditText contentEditText;
    private TextView mainTitle;

    /**
     * History of the ordinary chat. exitActivity scans the comment status of these messages to
     * choose the rating sent with logout.
     */
    private ArrayList<ChatMsg> msgDataList = new ArrayList<ChatMsg>();
    /**
     * History of the conversation mode. getLastestConversationTimeStamp parses the message ids
     * held here as numbers.
     */
    private ArrayList<ChatMsg> conversationDataList = new ArrayList<ChatMsg>();

    /**
     * Quick-action labels split from the pipe-joined strings a server message carries. Every send
     * path clears them, together with replyList.
     */
    private ArrayList<String> actionList = new ArrayList<String>();
    private ArrayList<String> replyList = new ArrayList<String>();

    protected Bundle bundle;
    /**
     * canVoice becomes true only when some activity can handle a speech-recognition intent.
     * setBottomArena(true) shows the voice button only in that case.
     */
    private boolean canVoice, wordVoice;
    /**
     * When true, setConversationEvaluation switches back to the ordinary list and input bar once
     * the evaluation is stored. exitActivity clears it on the conversation and ordinary back
     * paths.
     */
    public boolean goShowVip;

    /**
     * isShowConversation selects both the visible list and the command a send uses.
     * conversationType is true only when the user opened the conversation through its button, so
     * back returns to the ordinary chat instead of logging out. isShowConversationBtn tracks
     * whether the conversation button should be visible.
     */
    public boolean interfaceWaitingFlag = false, isShowConversation = false, conversationType = false, isShowConversationBtn = false;

    /**
     * Launch mode read from the arguments: 0 plain chat, 1 single FAQ, 2 FAQ list, 3 VIP chat. Any
     * other value makes showMainScreen show nothing.
     */
    private int showType = 0;
    /**
     * Last mode passed to refreshConversationFlag, after a negative value has been clamped to 0.
     */
    public int showTypeLast = 0;

    /**
     * Set by mode 3 so the badge is bound to the conversation button; cleared when the
     * conversation is opened.
     */
    private boolean isFlick = false;
    private String faqId = "", appId = "";

    /**
     * True in single-FAQ mode and after the settings menu item is chosen. With it set, back
     * finishes straight from the web page, or from the chat it sends the logout rating and reopens
     * the web page.
     */
    private boolean isShowFAQMode = false;

    private String lastestUrl, tempgetimgurl = "";
    /**
     * Avatar resource name written into the user profile in modes 0 and 3, and later used for
     * locally echoed messages.
     */
    private String player_elva_pic = "default_player_elva";

    /**
     * Local store that displayFaq queries for a cached FAQ body before falling back to the
     * network.
     */
    private ElvaDbData elvaDbData;

    /**
     * Pending file-chooser callbacks from a web page: mUM comes from the older openFileChooser
     * overloads and mUMA from onShowFileChooser. onActivityResult answers each one once and then
     * clears it.
     */
    private ValueCallback mUM;
    private ValueCallback<Uri[]> mUMA;
    /**
     * onActivityResult matches the literal 1111, so this constant must keep that value.
     */
    private final static int FILE_CHOSE_RESULT_CODE = 1111;

    private final static int VOICE_RECOGNITION_REQUEST_CODE = 2222;
    /**
     * Path of the picked album image. onActivityResult sets it, uploadPicture reads it, possibly
     * after a permission round trip, and uploadPicture resets it to null when it finishes a size
     * check.
     */
    private String imageAbsolutePath;

    /**
     * Full-screen image viewer. Tapping it hides it along with rl2 and shows rl1 again.
     */
    public ImageView fullImage;

    public RelativeLayout rl1, rl2;

    /**
     * Click target that wraps the send button. Its clicks go to onSendMsgClick, which checks
     * whether the button itself is enabled.
     */
    private RelativeLayout ab__input_send_btnParent;

    private Button ab__reply_good, ab__reply_bad;

    private ImageButton faqlistShowButton;

    /**
     * The lifecycle overrides below only log through the project's Log helper and defer to the
     * base class.
     */
    @Override

    public void onStart() {
        super.onStart();
        Log.o().out1("ChatMainFragment Elva onStart()");
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.o().out1("ChatMainFragment  Elva onResume()");
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.o().out1("ChatMainFragment  Elva onPause()");
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.o().out1("ChatMainFragment  Elva onStop()");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.o().out1("ChatMainFragment  Elva onDestroyView()");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.o().out1("ChatMainFragment  Elva onDestroy()");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Log.o().out1("ChatMainFragment  Elva onDetach()");
    }

    /**
     * Always consumes the back key by returning true. exitActivity(false) then decides whether to
     * hide the web overlay, switch list mode or log out.
     */
    @Override
	public boolean onBackPressed() {
		Log.o().out1(" ChatMainFragment Elva onBackPressed ");
        exitActivity(false);
		return true;
	}

    /**
     * Runs only the argument handling. All view work waits for onViewCreated, because the views do
     * not exist yet at this point.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bundle = getArguments();
        Log.o().out1("ChatMainFragment onCreate(),bundle is null:" + (null == bundle));
        if (null != bundle) {
            // A missing showType key falls back to plain chat, mode 0.
            if (bundle.containsKey("showType")) {
                showType = bundle.getInt("showType");
            }
            else {
                showType = 0;
            }

            // Fallbacks come from the current profile. userId uses the device id when the profile
            // id is null or empty, serverId defaults to "-1" and userName to "anonymous". For
            // example, a profile whose userId is "" ends up with the device id.
            UserInfo userInfo = ElvaServiceController.getInstance().getUserInfo();
            String deviceId = ElvaServiceController.getInstance().getDeviceInfo().getDeviceId();
            String userId = "";
            if (null != userInfo && null != userInfo.getUserId() && !userInfo.getUserId().equals("")) {
                userId = userInfo.getUserId();
            } else {
                // 此时userId为deviceId
                userId = deviceId;
            }

            String serverId = "-1";
            if (null != userInfo && null != userInfo.getServerId() && !userInfo.getServerId().equals("")) {
                serverId = userInfo.getServerId();
            }

            // 为userName添加默认值
            String userName = "anonymous";
            if (null != userInfo && null != userInfo.getUserName() && !userInfo.getUserName().equals("")) {
                userName = userInfo.getUserName();
            }

            // 传入用户信息
            if (3 == showType || 0 == showType) {
                // 用户名
                if (bundle.containsKey("userName")) {
                    // Only modes 0 and 3 write into the profile. A bundle key, when present, wins
                    // over the fallback above, and customData and parseId are reset to empty
                    // strings when absent, so earlier values are overwritten.
                    userInfo.setUserName(bundle.getString("userName"));
                } else {
                    userInfo.setUserName(userName);
                }
                // 用户头像
                userInfo.setUserPic(player_elva_pic);
                // 用户ID
                if (bundle.containsKey("userId")) {
                    userInfo.setUserId(bundle.getString("userId"));
                } else {
                    // 此时userId为deviceId
                    userInfo.setUserId(userId);
                }
                // 服务器ID
                if (bundle.containsKey("serverId")) {
                    userInfo.setServerId(bundle.getString("serverId"));
                } else {
                    userInfo.setServerId(serverId);
                }
                // CustomData
                if (bundle.containsKey("customData")) {
                    String temCustomData = bundle.getString("customData");
                    userInfo.setCustomData(temCustomData);
                } else {
                    userInfo.setCustomData("");
                }

                // ParseId
                if (bundle.containsKey("parseId")) {
                    userInfo.setParseId(bundle.getString("parseId"));
                } else {
                    userInfo.setParseId("");
                }
                // Read only in mode 0 and defaulted to "0". exitActivity later compares it with
                // "1" to choose the list mode after the web overlay closes.
                if (0 == showType) {
                    if (bundle.containsKey("showConversationFlag")) {
                        userInfo.setShowConversationFlag(bundle.getString("showConversationFlag"));
                    } else {
                        userInfo.setShowConversationFlag("0");
                    }
                }

            }
            Log.o().out1("ChatMainActivity onCreate() getParams ok");
        }
        else {
            Log.o().out1("ChatMainActivity onCreate() bundle = null");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Registers a touch listener with the host OPActivity every time it runs. Returning the
        // cached view keeps the widgets and their state when the fragment's view is created again.
        Log.o().out1("ChatMainFragment onCreateView()1");

		// 在Activity 的 onTouchEvent 里面获取监听view并没有点击中监听的view时候 ,隐藏输入法
		OPActivity.MyTouchListener myTouchListener = new OPActivity.MyTouchListener() {
			@Override
			public void onTouchEvent(MotionEvent ev) {
				// Reacts only to ACTION_DOWN, hiding the keyboard when the focused view is an
				// EditText and the touch falls outside it.
				final int action = ev.getAction();

				if ((action == MotionEvent.ACTION_DOWN)) {
					View v = getActivity().getCurrentFocus();

					if (isShouldHideInput(v, ev)) {
						hideIMM();
					}
				}
			}
		};

		((OPActivity) (Object) getActivity()).registerMyTouchListener(myTouchListener);

		// The layout is found by resource name through ResUtils rather than through a generated R
		// field.
		if (null == view) {
			return inflater
					.inflate(ResUtils.getId(getActivity(), "layout", "ab__main_message_fragment"), container, false);
		}

		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		Log.o().out1("ChatMainFragment onViewCreated()1");

		// From here on, setup runs only when this.view is still null, so widgets, listeners and
		// the background task are created once per fragment instance.
		super.onViewCreated(view, savedInstanceState);

		if (this.view != null) {
			return;
		}
		this.view = view;


		getActivity().setTheme(16974105);

		badgeView = new BadgeView(getActivity());

		Log.o().out1("ChatBotActivity onCreate1.1");
		super.onCreate(savedInstanceState);
		Log.o().out1("ChatBotActivity onCreate1.2");

		ImageLoaderConfiguration configuration = ImageLoaderConfiguration.createDefault(getActivity());
		// The shared image loader is given a default configuration before any message list is
		// shown.
		ImageLoader.getInstance().init(configuration);
		// Registers this fragment with ChatServiceActivity. Every logout path in exitActivity
		// pairs this with setChatFragment(null).
		ChatServiceActivity.setChatFragment(this);

		elvaDbData = new ElvaDbData();
		// NetController is initialised before showMainScreen, because the mode methods start
		// RunTask or load pages right away.
		NetController.getInstance().init();

		if (Build.VERSION.SDK_INT >= 23) {
		}

		showMainScreen();

		Log.o().out1("hasWriteContactsPermission 6");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The settings item switches to FAQ mode. When the MQTT session is not logged in, it shows
        // the spinner and starts RunTask(0) on a new thread, and removeProgressMain hides the
        // spinner later.
        Log.o().out1("ChatMainFragment onOptionsItemSelected()1");
        // Handle item selection
        int id = item.getItemId();
        if (id == ResUtils.getId(getActivity(), "id", "action_settings")) {
            if (!isShowFAQMode) {

            }
            isShowFAQMode = true;
            if (!NetMQTT.getInstance().getHaveLogin()) {
                mainProgress.setVisibility(View.VISIBLE);
                RunTask task = new RunTask(0);
                Thread t = new Thread(task, "窗口一");
                t.start();
            }

            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds a one-button dialog; despite the name it has no cancel button, so it closes through
     * that button or the back key.
     */
    private void showMessageOKCancel(String message, String btnMsg, DialogInterface.OnClickListener okListener) {
        new AlertDialog.Builder(getActivity()).setMessage(message).setPositiveButton(btnMsg, okListener).create()
                .show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results other than OK are ignored for all three request codes handled below.
        Log.o().out1("ChatMainFragment onActivityResult()1");
        super.onActivityResult(requestCode, resultCode, data);
        // -1 is the value of Activity.RESULT_OK.
        final int RESULT_OK = -1;// 使用常量代替即可，开发时常量值可到Activity中查看
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                // Answers a web page's file chooser. On Lollipop and later the result is parsed
                // into a Uri array; older versions pass the single data Uri. Clearing the callback
                // lets the next chooser start fresh.
                case 1111: {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        if (mUMA == null) {
                            return;
                        }
                        mUMA.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data));
                        mUMA = null;
                    } else {
                        if (null == mUM)
                            return;
                        Uri result = data.getData();
                        mUM.onReceiveValue(result);
                        mUM = null;
                    }
                    break;
                }
                // 返回的是实体照片URI
                case 1: {
                    Log.o().out1("onActivityResult upload 1");
                    Uri imgUri = data.getData();

                    try {
                        // Turns the content Uri into a file-system path. Both an exception and a
                        // null path end in the no_png_upload toast.
                        imageAbsolutePath = CommonUtils.getImageAbsolutePath(getActivity(), imgUri);
                    } catch (Exception e) {
                        Log.o().out2("getImageAbsolutePath Failed! ！");
                        Context context = getActivity().getApplicationContext();
                        Toast SD_toast = Toast.makeText(context,
                                getString(ResUtils.getId(context, "string", "no_png_upload")), Toast.LENGTH_SHORT);
                        SD_toast.setGravity(Gravity.CENTER, 0, 0);
                        SD_toast.show();
                        return;
                    }
                    if (imageAbsolutePath == null) {
                        Context context = getActivity().getApplicationContext();
                        // 显示提示
                        Toast file_toast = Toast.makeText(context,
                                getString(ResUtils.getId(context, "string", "no_png_upload")), Toast.LENGTH_SHORT);
                        file_toast.setGravity(Gravity.CENTER, 0, 0);
                        file_toast.show();
                        return;
                    }

                    // On API 23 and above, storage that is not mounted shows the same toast and
                    // stops handling.
                    if (Build.VERSION.SDK_INT >= 23
                            && !Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) { // 检测sd是否可用
                        Context context = getActivity().getApplicationContext();
                        // 显示提示
                        Toast SD_toast = Toast.makeText(context,
                                getString(ResUtils.getId(context, "string", "no_png_upload")),
                                Toast.LENGTH_SHORT);
                        SD_toast.setGravity(Gravity.CENTER, 0, 0);
                        SD_toast.show();
                        break;
                    }

                    try {
                        Log.o().out2(
                                "Owning the authority to read and write SD card！And the directory of External Storage is："
                                        + Environment.getExternalStorageDirectory().getCanonicalPath());
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    File imgfile = new File(imageAbsolutePath);
                    // Size is counted in thousands of bytes. For example, 4,500,000 bytes gives
                    // 4500, which is over 4000 and is rejected with the smaller_picture toast.
                    // This checks the original file; uploadPicture applies a 2000 limit to the
                    // re-encoded file afterwards.
                    long fileSize = imgfile.length() / 1000;// 大小也/1000！

                    if (fileSize > 4000) {
                        Context context = getActivity().getApplicationContext();
                        Toast png_toast = Toast.makeText(context,
                                getString(ResUtils.getId(context, "string", "smaller_picture")),
                                Toast.LENGTH_SHORT);
                        png_toast.setGravity(Gravity.CENTER, 0, 0);
                        png_toast.show();
                        return;
                    }

                    Log.o().out2("Origin absolutePath of image______>>>>>>>> " + imageAbsolutePath
                            + "image size: " + fileSize + "KB");

                    //SDK 23新增运行时读写权限
                    if (Build.VERSION.SDK_INT >= 23 && getActivity().checkSelfPermission(
                            Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        // Without read permission on API 23 and above, the path stays in
                        // imageAbsolutePath and the flow pauses. onRequestPermissionsResult with
                        // code 100 resumes it by calling uploadPicture(true) when the permission
                        // is granted.
                        Log.o().out2("SDK 23  NO read or write External_storage permission！");

                        // Should we show an explanation?
                        if (shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                            // When the system says a rationale is due, the request is made only
                            // after the user taps OK in the explanation dialog.
                            showMessageOKCancel(getString(ResUtils.getId(
                                    getActivity().getApplicationContext(), "string",
                                    "permission_denied_message")), "OK",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            if (Build.VERSION.SDK_INT >= 23) {
                                                requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                                                        100);
                                            }
                                        }
                                    });
                            return;
                        }
                        // No explanation needed, we can request the permission.
                        requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 100);
                        return;
                    }

                    // All checks passed and permission is held, so the image can be re-encoded and
                    // uploaded.
                    uploadPicture(true);
                    break;
                }
                // Appends the first recognised phrase to the text already typed and moves the
                // cursor to the end. For example, "hi " plus "hello" gives "hi hello".
                // EXTRA_MAX_RESULTS asks for one result.
                case VOICE_RECOGNITION_REQUEST_CODE: {
                    ArrayList<String> voices = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                    if (null != voices && voices.size() > 0) {
                        StringBuffer sb = new StringBuffer(contentEditText.getText().toString());
                        sb.append(voices.get(0));
                        contentEditText.setText(sb.toString());
                        contentEditText.setSelection(sb.length());
                    }
                    break;
                }
            }
        }
    }


    /**
     * Opens this app's details page in system settings. If no activity handles that intent, it
     * falls back to the general list of applications.
     */
    private void startAppSettings() {
        try {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.setData(Uri.parse("package:" + getActivity().getPackageName()));
            startActivity(intent);
        } catch (android.content.ActivityNotFoundException anfe) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            startActivity(intent);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Code 1 records a denial in permissionFlag and shows the main screen whatever the answer.
        // Code 100 either resumes the pending picture upload or offers to open settings.
        switch (requestCode) {
            // Check the result of the user's decision
        case 1:
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) { // Permission granted
                Toast.makeText(getActivity(), "READ_PHONE_STATE ALLOWED", Toast.LENGTH_SHORT).show();
            } else { // Permission not granted
                ElvaServiceController.getInstance().permissionFlag = false;
                Toast.makeText(getActivity(), "READ_PHONE_STATE Denied", Toast.LENGTH_SHORT).show();
            }
            // showMainScreen runs again here, so initView is repeated and chat modes start another
            // RunTask.
            showMainScreen();
            break;
        case 100:
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                uploadPicture(true);
            } else {
                // On a refusal, the dialog's only button opens the app settings through
                // startAppSettings.
                showMessageOKCancel(getString(ResUtils.getId(getActivity().getApplicationContext(), "string",
                        "permission_denied_message")),
                        getString(ResUtils.getId(getActivity().getApplicationContext(), "string", "setting")),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                startAppSettings();
                            }
                        });
            }
            break;

        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    private void uploadPicture(boolean hasPermissions) {
        File imageFile;
        if (hasPermissions) {

            Bitmap originImg;

            // Decode to smaller Bitmap
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Decoding happens in two passes. The first reads only the bounds, which lets
            // CommonUtils choose a sample size for a 2000 by 2000 target before the real decode.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(imageAbsolutePath, options);
            Log.o().out2(" origin Bitmap  width==："+ options.outWidth+" height:::" + options.outHeight);
            options.inSampleSize = CommonUtils.caculateInSampleSize(options, 2000, 2000);
            // ARGB_4444 uses 2 bytes per pixel instead of 4. A 2000 by 1500 image therefore takes
            // about 6,000,000 bytes instead of 12,000,000.
            options.inPreferredConfig = Bitmap.Config.ARGB_4444;// 默认是Bitmap.Config.ARGB_8888
            options.inJustDecodeBounds = false;
            originImg = null;
            try {
                originImg = BitmapFactory.decodeFile(imageAbsolutePath, options);
                // A null decode shows the no_png_upload toast. OutOfMemoryError is caught and
                // returns after only a log line.
                if (originImg == null) {
                    Context context = getActivity().getApplicationContext();
                    // 显示提示
                    Toast file_toast = Toast.makeText(context,
                            getString(ResUtils.getId(context, "string", "no_png_upload")), Toast.LENGTH_SHORT);
                    file_toast.setGravity(Gravity.CENTER, 0, 0);
                    file_toast.show();
                    return;
                }
                Log.o().out2("compressed Bitmap ：width：：" + options.outWidth + "height:::" + options.outHeight + "size:"
                        + CommonUtils.getBitmapSize(originImg) / 1024 + "KB");
            } catch (OutOfMemoryError e) {
                Log.o().out1("OutOfMemoryErrorOutOfMemoryErrorOutOfMemoryErrorOutOfMemoryError");
                return;
            }
            Log.o().out1("onActivityResult upload 2");

            // 此处对照片名称和存储路径定义规则
            String picName = ElvaServiceController.getInstance().getUserInfo().getUserId() + "_"
                    + Long.toString(System.currentTimeMillis());
			// The file name is the user id, an underscore and the current milliseconds, such as
			// "u1_123456789.png". The folder is tried on external storage first and falls back to
			// the app's private files directory when mkdir does not create it.
			String path = Environment.getExternalStorageDirectory() + "/ElvaUploadImg/";

			Log.o().out1("onActivityResult upload 3");

			File imagePath = new File(path);
			if (!imagePath.exists()) {

				imagePath.mkdir();
				if (!imagePath.exists()) {
					path = getActivity().getApplicationContext().getFilesDir() + "/ElvaUploadImg/";
					imagePath = new File(path);
					if (!imagePath.exists()) {
						imagePath.mkdir();
					}
				}
			}
			imageFile = new File(path, picName + ".png");

            try {
                // Write failures of either kind return early without uploading and without
                // resetting imageAbsolutePath.
                imageFile.createNewFile();
                FileOutputStream fos = new FileOutputStream(imageFile);
                try {
                    // PNG is lossless, so the quality value 10 is ignored by compress. A false
                    // return is turned into an IOException, the stream is closed in finally, and
                    // the bitmap is recycled only after a successful write.
                    if (!originImg.compress(Bitmap.CompressFormat.PNG, 10, fos)) {
                        throw new IOException("compress returned false");
                    }
                    fos.flush();
                } finally {
                    fos.close();
                }
                originImg.recycle();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return;
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }
        } else {
            imageFile = new File(imageAbsolutePath);
        }
        // Second limit, checked on the written file in thousands of bytes. For example, 2,500,000
        // bytes gives 2500, which is over 2000 and is rejected with the toast.
        long fileSize = imageFile.length() / 1000;// 大小也/1000

        if (fileSize > 2000) {// 检验图片大小，最大值根据需求相应修改
            Context context = getActivity().getApplicationContext();
            // 显示提示
            Toast png_toast = Toast.makeText(context,
                    getString(ResUtils.getId(context, "string", "smaller_picture")), Toast.LENGTH_SHORT);
            png_toast.setGravity(Gravity.CENTER, 0, 0);
            png_toast.show();
        } else {
            // 上传文件阶段，运行到这里应该是图片大小合适，准备上传至Server
            UploadTask task = new UploadTask(getActivity(), imageFile);
            Thread t = new Thread(task, "窗口一");
            t.start();
            UserInfo userInfo = ElvaServiceController.getInstance().getUserInfo();
            Map<String, String> contentMap = new HashMap<String, String>();
            contentMap.put("imgFlag", "1"); // 0:非图片，1:图片
            contentMap.put("msg", "file://" + imageFile.getAbsolutePath());// 此时转换成本地化的地址

            // The local copy goes into whichever list is currently shown.
            if (isShowConversation) {
                showConversationInList(userInfo.getUserName(), userInfo.getUserPic(), contentMap, 0);
            } else {
                showMsgInList(userInfo.getUserName(), userInfo.getUserPic(), contentMap, 0);
            }
            hideIMM();
        }
        // Reset for the next pick. This line is reached after both size outcomes, but not after
        // the early returns above.
        imageAbsolutePath = null; // 此时将图片地址置空，为下次使用
    }

    public void showMainScreen() {
        // Dispatches on showType: 0 plain chat, 1 single FAQ (which also sets FAQ mode), 2 FAQ
        // list, 3 VIP chat. Each branch calls initView first.
        Log.o().out1("ChatMainFragment showMainScreen.this.showType=" + showType);
        if (0 == showType) {
            showChatView();
        } else if (1 == showType) {
            // 通过传入ID获取单一FAQ页面
            isShowFAQMode = true;
            showWebView(faqId);
        } else if (2 == showType) {
            // FAQ列表
            showListView();
        }
		else if (3 == showType) {
			showVipChatView();
		}

    }

    /**
     * Returns true only when the focused view is an EditText and the raw touch point lies strictly
     * outside its rectangle. For example, with an edit box at left 0, top 1000 and size 500 by
     * 100, a touch at (250,1050) gives false and one at (250,900) gives true.
     */
    private boolean isShouldHideInput(View v, MotionEvent event) {
        if (v != null && (v instanceof EditText)) {
            int[] l = {0, 0};
            v.getLocationInWindow(l);
            int left = l[0], top = l[1], bottom = top + v.getHeight(), right = left + v.getWidth();
            float x = event.getRawX();
            float y = event.getRawY();
            if (x > left && x < right && y > top && y < bottom) {

                return false;
            } else {
                return true;
            }
        }

        return false;
    }

    /**
     * Called from the upload task with the server URL of the picture. It sends on the UI thread
     * through the current mode without adding a list item, since uploadPicture already showed the
     * local copy. Exceptions are swallowed.
     */
    public void getUploadResult(final String getImgUrl) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (isShowConversation) {
                        doSendConversationMsg(true, getImgUrl);
                    } else {
                        doSendMsg(true, getImgUrl);
                    }
                } catch (Exception e) {
                }
            }
        });

    }

    /**
     * Scale factors are the target size divided by the actual size. A 400 by 200 bitmap zoomed to
     * 100 by 100 uses 0.25 and 0.5 and returns a filtered 100 by 100 copy, leaving the source
     * bitmap as it is.
     */
    public Bitmap zoomBitmap(Bitmap bitmap, float width, float height) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        Matrix matrix = new Matrix();
        float scaleWidth = width / w;
        float scaleHeight = height / h;
        matrix.postScale(scaleWidth, scaleHeight);// 利用矩阵进行缩放不会造成内存溢出
        Bitmap newbmp = Bitmap.createBitmap(bitmap, 0, 0, w, h, matrix, true);
        return newbmp;
    }

    public void onSendMsgClick(View v) {
        // This check is needed because the clickable parent layout still gets clicks while
        // refreshSendButton has disabled the button.
        if (!sendButton.isEnabled()) {
            return;
        }
        if (isShowConversation) {
            doSendConversationMsg(false, "");
        } else {
            doSendMsg(false, "");
        }
    }

    /**
     * Sends a star rating for the given id and clears the evaluation flag, so
     * refreshConversationFlag(1) no longer redirects to the unread mode.
     */
    public void sendEvaluation(int star, int id) {
        if(!checkDisConnect()){
            return;
        }
        CBEvaluationCommand command = new CBEvaluationCommand(star, id);
        NetController.getInstance().sendClientRequest(command);
        ElvaServiceController.getInstance().setEvaluationFlag(false);

    }

    /**
     * Ordinary-chat send. A disconnected session stops it before anything is cleared. The text
     * path reads and empties the edit box, clears the quick actions and echoes the message; the
     * image path sends exString with flag "1" and skips the echo, since uploadPicture already
     * showed it.
     */
    public void doSendMsg(boolean isImg, String exString) {
        if(!checkDisConnect()){
            return;
        }
        UserInfo userInfo = ElvaServiceController.getInstance().getUserInfo();
        Map<String, String> contentMap = new HashMap<String, String>();
        String contents = "";
        String imgFlag = "";
        if (!isImg) { // 如果非纯粹的图片
            if (null == contentEditText) {
                return;
            }
            contents = contentEditText.getText().toString();
            contentEditText.setText("");
            actionList.clear();
            replyList.clear();
            setActionButton();
            imgFlag = "0"; // 0:非图片，1:图片
        } else {
            contents = exString;
            contentMap.put("imgFlag", "1"); // 0:非图片，1:图片
            imgFlag = "1";
        }
        // The image path also sets imgFlag in the map, but that map is used only for the echo,
        // which this path skips.
        contentMap.put("msg", contents);
        if (!isImg) {
            showMsgInList(userInfo.getUserName(), userInfo.getUserPic(), contentMap, 0);
        }

        hideIMM();
        // imgFlag "0" marks plain text and "1" marks an image URL.
        CBPlayerSendMsgCommand cmd = new CBPlayerSendMsgCommand(contents, imgFlag);
        NetController.getInstance().sendClientRequest(cmd);
    }

    /**
     * Same steps as doSendMsg, but it echoes into the conversation list and sends a
     * CBConversationCommand. Keep the two methods in step when changing either.
     */
    public void doSendConversationMsg(boolean isImg, String exString) {
        if(!checkDisConnect()){
            return;
        }
        UserInfo userInfo = ElvaServiceController.getInstance().getUserInfo();
        Map<String, String> contentMap = new HashMap<String, String>();
        String contents = "";
        String imgFlag = "";
        if (!isImg) {
            if (null == contentEditText) {
                return;
            }
            contents = contentEditText.getText().toString();
            contentEditText.setText("");
            actionList.clear();
            replyList.clear();
            setActionButton();
            imgFlag = "0"; // 0:非图片，1:图片
        } else {
            contents = exString;
            contentMap.put("imgFlag", "1"); // 0:非图片，1:图片
            imgFlag = "1";
        }
        contentMap.put("msg", contents);
        if (!isImg) {
            showConversationInList(userInfo.getUserName(), userInfo.getUserPic(), contentMap, 0);
        }

        hideIMM();
        CBConversationCommand cmd = new CBConversationCommand(contents, imgFlag);
        NetController.getInstance().sendClientRequest(cmd);
    }

    /**
     * Request code 1 must match the album case in onActivityResult.
     */
    public void onOpenAlbum(View v) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        startActivityForResult(intent, 1);
    }

    public void onManuClick(View v) {
        getActivity().openOptionsMenu();
    }

    /**
     * Switches to the ordinary list. refreshConversationFlag(1) may instead go to mode 3 when an
     * evaluation is pending.
     */
    public void onMsgShowClick(View v) {
        // 监听状态 1 OriginButton 2 ConversationButton 3 GoodConversationButton
        // 此时显示最早模式
        refreshConversationFlag(1);
        refresListView();
    }

    public void onConversationShowClick(View v) {
        // 监听状态 此时显示对话式模式
        refreshConversationFlag(2);
        refresConversationListView();
        conversationType = true;
        isFlick = false;
        CommonUtils.stopFlick(v);
        if (null != v) {
            if (conversationDataList.size() > 0) {
                ElvaData.getInstance().setGMChatTimeStamp(
                        conversationDataList.get(conversationDataList.size() - 1).getDateStamp());
            }
        }

    }

    /**
     * Programmatic entry to conversation mode. conversationType stays false here, so back from
     * this state sends logout type 2 and finishes.
     */
    public void showConversation() {
        if (conversationDataList.size() > 0) {
            ElvaData.getInstance()
                    .setGMChatTimeStamp(conversationDataList.get(conversationDataList.size() - 1).getDateStamp());
        }
        // 监听状态 此时显示对话式模式
        refreshConversationFlag(2);
        refresConversationListView();
        conversationType = false;
        isFlick = false;
    }

    /**
     * Posted to the UI thread so network callbacks can call it. The menu button is hidden together
     * with the overlay.
     */
    public void hideWebView() {
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				webviewContainer.setVisibility(View.GONE);
				isWebViewOpen = false;
				manuButton.setVisibility(View.GONE);
			}
		});
	}

    public void exitActivity(boolean forceClose) {

		// A forced close always logs out with a rating, unregisters the fragment and finishes,
		// whatever mode is active.
		if (forceClose) {
            String contents = "1";
            // The rating comes from the last message whose comment status is 2 or 3: status 3
            // gives "2", status 2 gives "1", and no such message leaves "1". For example, statuses
            // [2,0,3] give "2" and [3,2] give "1".
            for (int i = 0; i < msgDataList.size(); i++) {
                ChatMsg msg = msgDataList.get(i);
                if (2 == msg.getCommentStatus()) {
                    contents = "1";
                } else if (3 == msg.getCommentStatus()) {
                    contents = "2";
                }
            }

            CBLogoutCommand cmd = new CBLogoutCommand(1, contents);
            NetController.getInstance().sendClientRequest(cmd);
            ChatServiceActivity.setChatFragment(null);

            getActivity().finish();
            return;

		}

		// In FAQ mode, back from the web page finishes without a logout command. Back from the
		// chat sends the logout rating and shows the web page again.
		if (isShowFAQMode){
			Log.o().out1(" ChatMainFragment FAQ模式下退出");
			if (isWebViewOpen) {
				//FAQ页面下，点击后直接退出
				Log.o().out1(" ChatMainFragment 网页模式下直接退出");

				getActivity().finish();

			} else {
				//进入聊天模式，发送评价，并且显示webview
				Log.o().out1("ChatMainFragment 聊天模式下先发消息再回到网页");
				String contents = "1";

				for (int i = 0; i < msgDataList.size(); i++) {
					ChatMsg msg = msgDataList.get(i);
					if (2 == msg.getCommentStatus()) {
						contents = "1";
					} else if (3 == msg.getCommentStatus()) {
						contents = "2";
					}
				}

				CBLogoutCommand cmd = new CBLogoutCommand(1, contents);
				NetController.getInstance().sendClientRequest(cmd);

				//显示webview
				webviewContainer.setVisibility(View.VISIBLE);
				manuButton.setVisibility(View.VISIBLE);
				isWebViewOpen = true;

			}

		} else if (isShowConversation) {
            // In conversation mode, an open overlay that was not a direct FAQ launch is blanked
            // and hidden. Otherwise a button-opened conversation returns to the ordinary list with
            // input shown, and a server-opened one sends logout type 2 and finishes.
            if (isWebViewOpen&&!isDirectShowFAQ) {

                // Loading an empty document replaces the previous page before the overlay is
                // hidden.
                mWebView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
                webviewContainer.setVisibility(View.GONE);
                isWebViewOpen = false;
            } else {
                goShowVip = false;
                if (conversationType) {
                    refreshConversationFlag(1);
                    refresListView();
                    setBottomArena(true);
                } else {
                    CBLogoutCommand cmd = new CBLogoutCommand(2, "");
                    NetController.getInstance().sendClientRequest(cmd);
                    ChatServiceActivity.setChatFragment(null);

                    getActivity().finish();
                }
            }
        } else {
            goShowVip = false;
            Log.o().out1(" ChatMainFragment 普通退出 isWebViewOpen："+isWebViewOpen+", isDirectShowFAQ:"+isDirectShowFAQ);
            // Closing the overlay in ordinary mode picks the next mode: 3 when unread messages
            // exist, otherwise 1 when showConversationFlag is "1", otherwise 0.
            if (isWebViewOpen&&!isDirectShowFAQ) {

                mWebView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
                webviewContainer.setVisibility(View.GONE);
                isWebViewOpen = false;
                if (ElvaServiceController.getInstance().getUnReadMsgAmount() > 0) {
                    refreshConversationFlag(3);
                } else {
                    UserInfo userInfo = ElvaServiceController.getInstance().getUserInfo();
                    if (CommonUtils.isSame("1", userInfo.getShowConversationFlag())) {
                        refreshConversationFlag(1);
                    } else {
                        refreshConversationFlag(0);
                    }
                }
            } else {
                // 普通回掉_告诉服务器，评价并退出
                String contents = "1";
                for (int i = 0; i < msgDataList.size(); i++) {
                    ChatMsg msg = msgDataList.get(i);

                    if (2 == msg.getCommentStatus()) {
                        contents = "1";
                    } else if (3 == msg.getCommentStatus()) {
                        contents = "2";
                    }
                }

                // Without an open overlay, back from ordinary chat sends the rating, unregisters
                // the fragment and finishes.
                CBLogoutCommand cmd = new CBLogoutCommand(1, contents);
                NetController.getInstance().sendClientRequest(cmd);
                ChatServiceActivity.setChatFragment(null);

                getActivity().finish();
            }
        }
    }

    public void onGoodClick(View v) {

    }

    public void onBadClick(View v) {

    }

    public void onChangeWordVoice(View v) {
        startVoiceRecognitionActivity();
    }

    /**
     * Offers to install Google Voice Search from the Play Store.
     */
    private static void installGoogleVoiceSearch(final Activity ownerActivity) {
        // Offers to open the store listing. NO_HISTORY keeps the store page out of the back stack,
        // any failure to start it is swallowed, and Cancel only dismisses the dialog.
        Dialog dialog = new AlertDialog.Builder(ownerActivity)
                .setMessage("For recognition it’s necessary to install Google Voice Search")
                .setTitle("Install Voice Search from Google Play?").setPositiveButton("Install",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    Intent marketIntent = new Intent(Intent.ACTION_VIEW,
                                            Uri.parse("market://details?id=" + "com.google.android.voicesearch"));
                                    marketIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
                                            | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                                    ownerActivity.startActivity(marketIntent);
                                } catch (Exception ex) {
                                }
                            }
                        }).setNegativeButton("Cancel", null).create();
        dialog.show();
    }

    /**
     * Checking if speech recognition is presented at the device
     */
    private boolean isSpeechRecognitionActivityPresented() {
        // True when at least one activity resolves the speech-recognition intent. initView uses
        // this to set canVoice.
        PackageManager pm = getActivity().getPackageManager();
        List<ResolveInfo> activities = pm
                .queryIntentActivities(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);
        return activities != null && activities.size() > 0;
    }

    /**
     * Fire an intent to start the voice recognition activity.
     */
    private void startVoiceRecognitionActivity() {
        // Asks for free-form recognition with a single result under request code 2222. Failures to
        // start are only printed, so the user sees nothing.
        try {
            Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            intent.putExtra(RecognizerIntent.EXTRA_PROMPT, "Please Speak");
            intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
            startActivityForResult(intent, VOICE_RECOGNITION_REQUEST_CODE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on the UI thread and touches only views whose visibility must change. Showing includes
     * the voice button only when canVoice is set; hiding closes the keyboard first.
     */
    public void setBottomArena(final boolean can) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (can) {
                    if (contentEditText.getVisibility() != View.VISIBLE) {
                        contentEditText.setVisibility(View.VISIBLE);
                    }
                    if (uploadImgButton.getVisibility() != View.VISIBLE) {
                        uploadImgButton.setVisibility(View.VISIBLE);
                    }
                    if (sendButton.getVisibility() != View.VISIBLE) {
                        sendButton.setVisibility(View.VISIBLE);
                    }

                    if (canVoice) {
                        if (wordVoiceImgButton.getVisibility() != View.VISIBLE) {
                            wordVoiceImgButton.setVisibility(View.VISIBLE);
                        }
                    }
                } else {
                    hideIMM();
                    if (contentEditText.getVisibility() != View.GONE) {
                        contentEditText.setVisibility(View.GONE);
                    }
                    if (uploadImgButton.getVisibility() != View.GONE) {
                        uploadImgButton.setVisibility(View.GONE);
                    }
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

    /**
     * Binds every widget field. Title-bar views are looked up in the activity, the rest in this
     * fragment's view. Each mode method calls it before touching these fields.
     */
    private void initView() {
        Log.o().out1("showChatView");
        mainTitle = (TextView) getActivity().findViewById(ResUtils.getId(getActivity(), "id", "ab__main_title_op"));
		// The title shows the game name when one is set, otherwise the host app name.
		if(ElvaServiceController.getInstance().getManufacturerInfo().getGameName()!=null)
		{
			Log.o().out2("gamenamebuweikong shi: " + ElvaServiceController.getInstance().getManufacturerInfo().getGameName());
			mainTitle.setText(ElvaServiceController.getInstance().getManufacturerInfo().getGameName());
		}
		else{
			mainTitle.setText(ElvaServiceController.getInstance().getManufacturerInfo().getHostAppName());
		}

		mainProgress = (ProgressBar) (Object) view.findViewById(ResUtils.getId(getActivity(), "id", "ab__progress_main"));
		mainProgress.setVisibility(View.GONE);

		Toptitle=(RelativeLayout)(Object)getActivity().findViewById(ResUtils.getId(getActivity(), "id", "ab__title_op"));
		replayBar = (LinearLayout) view.findViewById(ResUtils.getId(getActivity(), "id", "ab__reply_layout"));
        webviewContainer = (RelativeLayout) (Object) view
                .findViewById(ResUtils.getId(getActivity(), "id", "ab__webview_container"));
        mWebView = (WebView) (Object) view.findViewById(ResUtils.getId(getActivity(), "id", "ab__webview_main"));
        webProgress = (ProgressBar) (Object) view
                .findViewById(ResUtils.getId(getActivity(), "id", "ab__msg_web_progress"));
        webProgress.setVisibility(View.GONE);
        // Initial progress handling: the bar shows below 80 percent and hides from 80 on, so 50
        // shows it and 85 hides it. setWebView later swaps in MyWebChromeClient.
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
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

        actionBarTop = (LinearLayout) view.findViewById(ResUtils.getId(getActivity(), "id", "ab__action_bar_top"));
        // The quick-action bar is emptied here, and setActionButton keeps it hidden afterwards.
        actionBarTop.removeAllViewsInLayout();

        msgListView = (ListView) (Object) view.findViewById(ResUtils.getId(getActivity(), "id", "ab__msg_list"));

        backButton = (ImageButton) getActivity().findViewById(ResUtils.getId(getActivity(), "id", "ab__btn_back_op"));

        msgShowButton = (ImageButton) getActivity().findViewById(ResUtils.getId(getActivity(), "id", "ab__btn_msg_op"));
        // 管家留言
        msgShowButton.setVisibility(View.GONE);

        conversationShowButton = (ImageButton) getActivity()
                .findViewById(ResUtils.getId(getActivity(), "id", "ab__btn_conversation_op"));
        // The conversation button starts disabled and fully transparent rather than gone, so it
        // keeps its layout space.
        hideConversationShowButton(false);

        faqlistShowButton = (ImageButton) getActivity()
                .findViewById(ResUtils.getId(getActivity(), "id", "ab__btn_faqlist"));

        Log.o().out1(" ChatMainFragment conversationShowButton.setVisibility(View.GONE)："
				+ conversationShowButton.getVisibility());

        manuButton = (ImageButton) getActivity().findViewById(ResUtils.getId(getActivity(), "id", "ab__btn_manu_op"));
        manuButton.setVisibility(View.GONE);

        Log.o().out1("ChatBotActivity onCreate1.3");

        sendButton = (ImageButton) view.findViewById(ResUtils.getId(getActivity(), "id", "ab__input_send_btn"));
        sendButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        ab__input_send_btnParent = (RelativeLayout) (Object) view
                .findViewById(ResUtils.getId(getActivity(), "id", "ab__input_send_btnParent"));
        ab__input_send_btnParent.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onSendMsgClick(v);
            }
        });

        uploadImgButton = (ImageButton) view.findViewById(ResUtils.getId(getActivity(), "id", "ab__open_album"));
        uploadImgButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onOpenAlbum(v);
            }
        });

        wordVoiceImgButton = (ImageButton) view.findViewById(ResUtils.getId(getActivity(), "id", "ab__chat_word_voice"));
        wordVoiceImgButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onChangeWordVoice(v);
            }
        });

        ab__reply_good = (Button) (Object) view.findViewById(ResUtils.getId(getActivity(), "id", "ab__reply_good"));
        ab__reply_good.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onGoodClick(v);
            }
        });

        ab__reply_bad = (Button) (Object) view.findViewById(ResUtils.getId(getActivity(), "id", "ab__reply_bad"));
        ab__reply_bad.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onBadClick(v);
            }
        });

        // Without a recognizer the voice button stays gone and canVoice stays false, so
        // setBottomArena never shows it.
        if (isSpeechRecognitionActivityPresented()) {
            canVoice = true;
            wordVoiceImgButton.setVisibility(View.VISIBLE);
        } else {
            wordVoiceImgButton.setVisibility(View.GONE);
        }

        bottomArena = (RelativeLayout) (Object) view.findViewById(ResUtils.getId(getActivity(), "id", "ab__bottom_area"));

        contentEditText = (EditText) (Object) view.findViewById(ResUtils.getId(getActivity(), "id", "ab__input_edit"));

        Log.o().out1("ChatBotActivity onCreate4");
        // onTextChanged keeps the send button in step with the text. beforeTextChanged saves the
        // text as it was before the edit, which afterTextChanged then measures.
        contentEditText.addTextChangedListener(new TextWatcher() {
            private CharSequence charSequence;
            private boolean tooLong;

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                refreshSendButton();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                charSequence = s;
            }

            @Override
            public void afterTextChanged(Editable s) {
                try {
                    int editStart = contentEditText.getSelectionStart();
                    int editEnd = contentEditText.getSelectionEnd();
                    Context context = getActivity().getApplicationContext();
                    // Once the earlier text passes the chat length limit, the text turns red and
                    // one toast is shown. tooLong stops the toast from repeating until it is
                    // reset.
                    if (charSequence.length() > ElvaData.getChatLength() && !tooLong) {
                        Toast toast = Toast.makeText(context,
                                String.format(getString(ResUtils.getId(context, "string", "no_more_than_chars")),
                                        ElvaData.getChatLength()),
                                Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                        contentEditText.setTextColor(Color.RED);
                        tooLong = true;
                    }

                    // The colour and tooLong reset only when the earlier text is shorter than 200
                    // characters.
                    if (charSequence.length() < 200) {
                        tooLong = false;
                        contentEditText.setTextColor(Color.BLACK);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        WindowManager wm = getActivity().getWindowManager();

        int width = wm.getDefaultDisplay().getWidth();
        int height = wm.getDefaultDisplay().getHeight();

        rl1 = (RelativeLayout) (Object) view.findViewById(ResUtils.getId(getActivity(), "id", "rl_id1"));
        rl2 = (RelativeLayout) (Object) view.findViewById(ResUtils.getId(getActivity(), "id", "rl_id2"));
        fullImage = (ImageView) (Object) view.findViewById(ResUtils.getId(getActivity(), "id", "imageViewFull"));
        // A tap on the full-screen image closes the viewer and brings back the rl1 layout.
        fullImage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (fullImage.getVisibility() == View.VISIBLE) {
                    rl1.setVisibility(View.VISIBLE);
                    rl2.setVisibility(View.GONE); // 退出dialog之后将其再隐藏调
                    fullImage.setVisibility(View.GONE);

                }

            }
        });

        // Sets the first state of the send button from the current, empty text, which disables it.
        refreshSendButton();

    }

    public void showChatView() {
        // The spinner stays until removeProgressMain is called. RunTask runs on a new thread, so
        // the UI thread is not blocked.
        initView();
        mainProgress.setVisibility(View.VISIBLE);

        RunTask task = new RunTask(0);
        Thread t = new Thread(task, "窗口一");
        t.start();
    }

	public void showVipChatView() {
		initView();
		mainProgress.setVisibility(View.VISIBLE);

		// Same as showChatView except for the argument passed to RunTask.
		RunTask task = new RunTask(1);
		Thread t = new Thread(task, "窗口一");
		t.start();

	}


    public void showWebView(String faqId) {
        initView();

        // Marks a direct FAQ launch so back takes the leave path rather than only hiding the page.
        isDirectShowFAQ = true;

        String faqUrl = NetMQTT.getSingleFAQUrl(faqId);
        Log.o().out2("Faqurl........................" + faqUrl);
        // reqType 0 loads the URL with a GET through loadUrl.
        displayWebViewDirect(0, 90, 620, 853, faqUrl, "", 0);
    }

    public void showListView() {
        initView();
        isDirectShowFAQ = true;

        String faqListUrl = NetMQTT.getFAQsUrl();
        Log.o().out2("FaqListUrl....................." + faqListUrl);
        displayWebViewDirect(0, 90, 620, 853, faqListUrl, "", 0);
    }

    /**
     * Turns a field map into a ChatMsg for the conversation list. Callers pass direction 0 for the
     * user, 1 for the server and 2 for announcements. GMName overrides the name, and timeStamp
     * becomes both the date stamp and the message id.
     */
    public void showConversationInList(String name, String headPic, Map<String, String> contentMap, int direction) {
        ChatMsg newMsg = new ChatMsg();
        newMsg.setName(name);
        if (contentMap.containsKey("GMName")) {
            newMsg.setName(contentMap.get("GMName"));
        }

        if (contentMap.containsKey("timeStamp")) {
            newMsg.setDateStamp(contentMap.get("timeStamp"));
            newMsg.setMsgId(contentMap.get("timeStamp"));
        }
        if (!headPic.equals("")) {
            newMsg.setPic(headPic);
        }
        if (1 == direction) {
            if (contentMap.containsKey("commentStatus")) {
                // Server messages take their comment and start flags from the map. A non-numeric
                // value throws NumberFormatException.
                newMsg.setCommentStatus(Integer.parseInt(contentMap.get("commentStatus")));
            } else {
                newMsg.setCommentStatus(0);
            }
            if (contentMap.containsKey("startFlag") && contentMap.containsKey("startStr")) {
                newMsg.setStartFlag(Integer.parseInt(contentMap.get("startFlag")));
                newMsg.setStartStr(contentMap.get("startStr"));
            } else {
                newMsg.setStartFlag(0);
            }
            // SDK普通链接的卡片消息
            String urlTitle = contentMap.get("urlTitle");
            String urlContent = contentMap.get("urlContent");
            // The first link card needs both title and content to be non-empty.
            if (null != urlTitle && !urlTitle.equals("") && null != urlContent && !urlContent.equals("")) {
                newMsg.setUrlFlag(1);
                newMsg.setUrlTitle(urlTitle);
                newMsg.setUrlContent(urlContent);
            }
            // SDK增加带类型、ID的第二批卡片消息
            String url2Title = contentMap.get("url2Title");
            String url2Content = contentMap.get("url2Content");
            String url2Type = contentMap.get("url2Type");
            String url2Id = contentMap.get("url2Id");
            // Unlike showMsgInList, this path neither requires nor stores url2Type.
            if (null != url2Title && !url2Title.equals("") && null != url2Content && !url2Content.equals("")) {
                newMsg.setUrl2Flag(1);
                newMsg.setUrl2Title(url2Title);
                newMsg.setUrl2Content(url2Content);
                newMsg.setUrl2Id(url2Id);
            }

            // Quick actions are refreshed only for server messages.
            setActionReplyList(contentMap.get("actionStr"), contentMap.get("replyStr"));
            setActionButton();
        }

        // The action flag applies in any direction, but only when both joined strings are
        // non-empty.
        if (contentMap.containsKey("actionStr") && contentMap.containsKey("replyStr")) {
            String actionStr = contentMap.get("actionStr");
            String replyStr = contentMap.get("replyStr");
            if (!actionStr.equals("") && !replyStr.equals("")) {
                newMsg.setActionFlag(1);
                newMsg.setActionStr(actionStr);
                newMsg.setReplyStr(replyStr);
            }
        }

        newMsg.setContents(contentMap.get("msg"));
        if (contentMap.containsKey("imgFlag")) {
            newMsg.setImgFlag(1);
            if (newMsg.getContents().startsWith("file://")) {
                newMsg.setUploading(true);
            }
        }
        newMsg.setDirect(direction);

        // The entry is always added, but the list view updates only while conversation mode is
        // active.
        conversationDataList.add(newMsg);
        refresConversationListView();
    }

    /**
     * Ordinary-chat version of showConversationInList. It has no GMName override, and its second
     * link card also requires and stores url2Type.
     */
    public void showMsgInList(String name, String headPic, Map<String, String> contentMap, int direction) {
        ChatMsg newMsg = new ChatMsg();
        newMsg.setName(name);
        if (contentMap.containsKey("timeStamp")) {
            newMsg.setDateStamp(contentMap.get("timeStamp"));
            newMsg.setMsgId(contentMap.get("timeStamp"));
        }
        if (!headPic.equals("")) {
            newMsg.setPic(headPic);
        }
        if (1 == direction) {
            if (contentMap.containsKey("commentStatus")) {
                newMsg.setCommentStatus(Integer.parseInt(contentMap.get("commentStatus")));
            } else {
                newMsg.setCommentStatus(0);
            }
            if (contentMap.containsKey("startFlag") && contentMap.containsKey("startStr")) {
                newMsg.setStartFlag(Integer.parseInt(contentMap.get("startFlag")));
                newMsg.setStartStr(contentMap.get("startStr"));
            } else {
                newMsg.setStartFlag(0);
            }
            // SDK普通链接的卡片消息
            String urlTitle = contentMap.get("urlTitle");
            String urlContent = contentMap.get("urlContent");
            if (null != urlTitle && !urlTitle.equals("") && null != urlContent && !urlContent.equals("")) {
                newMsg.setUrlFlag(1);
                newMsg.setUrlTitle(urlTitle);
                newMsg.setUrlContent(urlContent);
            }
            // SDK增加带类型、ID的第二批卡片消息
            String url2Title = contentMap.get("url2Title");
            String url2Content = contentMap.get("url2Content");
            String url2Type = contentMap.get("url2Type");
            String url2Id = contentMap.get("url2Id");
            if (null != url2Title && !url2Title.equals("") && null != url2Content && !url2Content.equals("")
                    && null != url2Type && !url2Type.equals("")) {
                newMsg.setUrl2Flag(1);
                newMsg.setUrl2Title(url2Title);
                newMsg.setUrl2Content(url2Content);
                newMsg.setUrl2Id(url2Id);
                newMsg.setUrl2Type(url2Type);
            }

            setActionReplyList(contentMap.get("actionStr"), contentMap.get("replyStr"));
            setActionButton();
        }

        if (contentMap.containsKey("actionStr") && contentMap.containsKey("replyStr")) {
            String actionStr = contentMap.get("actionStr");
            String replyStr = contentMap.get("replyStr");
            if (!actionStr.equals("") && !replyStr.equals("")) {
                newMsg.setActionFlag(1);
                newMsg.setActionStr(actionStr);
                newMsg.setReplyStr(replyStr);
            }
        }

        newMsg.setContents(contentMap.get("msg"));
        if (contentMap.containsKey("imgFlag")) {
            newMsg.setImgFlag(1);
            if (newMsg.getContents().startsWith("file://")) {
                newMsg.setUploading(true);
            }
        }
        newMsg.setDirect(direction);

        // The entry is always added, but the list view updates only while conversation mode is not
        // active.
        msgDataList.add(newMsg);
        refresListView();
    }

    public void refreshMsgListFromServr(final Map<String, String> contentMap) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Server replies are posted to the UI thread with a fixed agent display name, no
                // avatar and direction 1.
                showMsgInList("Maggie", "", contentMap, 1);
            }
        });
    }

    public void refreshMsgListFromClient(final Map<String, String> contentMap) {
        // Name and avatar are read on the caller's thread, before the post to the UI thread.
        final String userName = ElvaServiceController.getInstance().getUserInfo().getUserName();
        final String userPic = ElvaServiceController.getInstance().getUserInfo().getUserPic();
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showMsgInList(userName, userPic, contentMap, 0);
            }
        });
    }

    public void refreshConversationListFromServr(final Map<String, String> contentMap) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showConversationInList("Maggie", "", contentMap, 1);
            }
        });
    }

    /**
     * The direct argument does not affect the result; entries are always added with direction 0.
     */
    public void refreshConversationListFromClient(int direct, final Map<String, String> contentMap) {
		final String userName = ElvaServiceController.getInstance().getUserInfo().getUserName();
		final String userPic = ElvaServiceController.getInstance().getUserInfo().getUserPic();
		getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
				showConversationInList(userName, userPic, contentMap, 0);
            }
        });
    }

    public void refreshConversationFromAnnouce(final Map<String, String> contentMap) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Announcements carry no name and no avatar and use direction 2.
                showConversationInList("", "", contentMap, 2);
            }
        });
    }

    public void refreshConversationEvaluation() {
        // The flag is set on the caller's thread straight away. The placeholder with direction 10
        // and comment status 1 is added later on the UI thread, and setConversationEvaluation
        // moves it to status 2.
        ElvaServiceController.getInstance().setEvaluationFlag(true);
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

    public void refreshMsgListFromAnnouce(final Map<String, String> contentMap) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showMsgInList("", "", contentMap, 2);
            }
        });
    }

    /**
     * Splits on a literal "|" because the pipe is escaped for the regex. For example, "A|B|C"
     * gives [A,B,C], and "A|B|" gives [A,B] because split drops trailing empty parts. A null or
     * empty string leaves the matching list as it was.
     */
    public void setActionReplyList(String actionNameJoined, String replyNameJoined) {
        if (null != actionNameJoined && !actionNameJoined.equals("")) {
            String[] tempStr = actionNameJoined.split("\\|");
            actionList.clear();
            for (int i = 0; i < tempStr.length; i++) {
                actionList.add(tempStr[i]);
            }
        }

        if (null != replyNameJoined && !replyNameJoined.equals("")) {
            String[] tempStr = replyNameJoined.split("\\|");
            replyList.clear();
            for (int i = 0; i < tempStr.length; i++) {
                replyList.add(tempStr[i]);
            }
        }
    }

    /**
     * Only hides the bar; the action and reply lists are not drawn anywhere in this class.
     */
    public void setActionButton() {
        actionBarTop.setVisibility(View.GONE);
    }

    private void refreshSendButton() {
        // Measures the trimmed text, so "   " counts as 0 and disables the button. Anything over
        // the chat length limit disables it as well.
        int textLength = contentEditText.getText().toString().trim().length();
        if (0 == textLength || textLength > ElvaData.getChatLength()) {
            if (sendButton.isEnabled()) {
                sendButton.setEnabled(false);
                // Alpha 80 of 255 dims the disabled button. The enabled checks make the background
                // change only when the state actually flips.
                sendButton.getBackground().setAlpha(80); // 设置按钮 透明度
            }
        } else {
            if (!sendButton.isEnabled()) {
                sendButton.setEnabled(true);
                sendButton.getBackground().setAlpha(255); // 恢复透明度
            }
        }
    }

    /**
     * Echoes a quick-action label as user text, sends it as a plain message with flag "0", then
     * clears the edit box on the UI thread and empties the quick actions.
     */
    public void sendActionMsg(String msgInAction) {
        if(!checkDisConnect()){
            return;
        }
        Map<String, String> contentMap = new HashMap<String, String>();
        contentMap.put("msg", msgInAction);
        showMsgInList(ElvaServiceController.getInstance().getUserInfo().getUserName(),
                ElvaServiceController.getInstance().getUserInfo().getUserPic(), contentMap, 0);

        CBPlayerSendMsgCommand cmd = new CBPlayerSendMsgCommand(msgInAction, "0");
        NetController.getInstance().sendClientRequest(cmd);

        clearEditText();
        actionList.clear();
        replyList.clear();
        setActionButton();
    }

    /**
     * Shared setup for pages opened from the chat. isFaqWeb true hides progress in
     * MyWebChromeClient. JavaScript is on, while file and content access are off.
     */
    private void setWebView(boolean isFaqWeb) {
        hideIMM();
        if (View.GONE != webProgress.getVisibility()) {
            webProgress.setVisibility(View.GONE);
        }
        if (View.VISIBLE != webviewContainer.getVisibility()) {
            webviewContainer.setVisibility(View.VISIBLE);
        }

        isWebViewOpen = true;

        mWebView.requestFocus();

        WebSettings mWebSettings = mWebView.getSettings();

        mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        mWebView.getSettings().setAppCacheEnabled(false);
        mWebView.getSettings().setAllowFileAccess(false);

		mWebSettings.setSupportZoom(false); // no zoom
        mWebSettings.setAllowFileAccess(false);
        mWebSettings.setAllowContentAccess(false);

		mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setBackgroundColor(Color.WHITE);
        // Links followed inside a page load in the same WebView and swap in a non-FAQ chrome
        // client, so progress shows for the followed page.
        mWebView.setWebViewClient(new WebViewClient() {
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                view.setWebChromeClient(new MyWebChromeClient(false));
                return true;
            }
        });
        mWebView.setWebChromeClient(new MyWebChromeClient(isFaqWeb));
        mWebView.setDownloadListener(new MyWebDownLoader(getActivity()));
    }

    public void displayFaq(final String faqId, final String url, final String args) {
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                // Reads the local FAQ store on the UI thread. A cached non-empty body is rendered
                // directly; otherwise the URL is loaded, with a POST of args when they are
                // non-empty.
                Faq faq = elvaDbData.getFaq(faqId);

                if (faq == null || TextUtils.isEmpty(faq.getBody())) {
                    AndroidBug5497Workaround.assistActivity(getActivity());
                    setWebView(false);
                    if (TextUtils.isEmpty(args)) {
                        mWebView.loadUrl(url);
                    } else {
                        // args.getBytes() encodes with the platform default charset.
                        mWebView.postUrl(url, args.getBytes());
                    }
                } else {
                    setWebView(true);
                    mWebView.loadDataWithBaseURL(null, faq.getBody(), "text/html", "utf-8", null);
                }
            }
        });
    }

    public void displayWebView(final int x, final int y, final int width, final int height, final String url,
            final String args, final int reqType) {
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                // When the conversation button is showing, mode 0 is set first to hide it.
                if (isShowConversationBtn) {
                    refreshConversationFlag(0);
                }
                AndroidBug5497Workaround.assistActivity(getActivity());
                setWebView(false);

                // reqType 1 posts args as the request body; any other value loads the URL with a
                // GET.
                if (1 == reqType) {
                    mWebView.postUrl(url, args.getBytes());
                } else {
                    mWebView.loadUrl(url);
                }
            }
        });
    }

    /**
     * Used by the direct FAQ modes. It applies the web settings inline, keeps the initial chrome
     * client from initView, and its link handler does not swap clients.
     */
    public void displayWebViewDirect(final int x, final int y, final int width, final int height, final String url,
            final String args, final int reqType) {
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                AndroidBug5497Workaround.assistActivity(getActivity());
                webviewContainer.setVisibility(View.VISIBLE);
                isWebViewOpen = true;

                mWebView.requestFocus();
                mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
                mWebView.getSettings().setAppCacheEnabled(false);
                mWebView.getSettings().setAllowFileAccess(false);
                mWebView.getSettings().setAllowContentAccess(false);
                mWebView.getSettings().setJavaScriptEnabled(true);
                mWebView.setBackgroundColor(Color.WHITE);
                mWebView.setWebViewClient(new WebViewClient() {
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        view.loadUrl(url);
                        return true;
                    }
                });
                mWebView.setDownloadListener(new MyWebDownLoader(getActivity()));
                if (1 == reqType) {
                    mWebView.postUrl(url, args.getBytes());
                } else {
                    mWebView.loadUrl(url);
                }
            }
        });
    }

    public void getDeviceInfo() {
    }

    public void hideIMM() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Only acts while the input method is active. It clears focus from the edit box, then
        // hides the keyboard using the window token of whatever view still has focus.
        boolean isOpen = imm.isActive();
        if (isOpen) {
            contentEditText.clearFocus();
            View v = getActivity().getCurrentFocus();
            if (null != v)
				imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * seqId is compared with message ids, which come from the timeStamp field. Only messages
     * waiting for a rating (status 1) change: status 2 gives 3, and any other value, such as 1 or
     * 5, gives 2. Non-empty feedback is stored, and exitActivity later reads statuses 2 and 3.
     */
    public void setMsgCommentFlag(String seqId, int status, String feedback) {
        for (int i = 0; i < msgDataList.size(); i++) {
            ChatMsg msg = msgDataList.get(i);
            if (seqId.equals(msg.getMsgId())) {
                if (1 == msg.getCommentStatus()) {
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
        }

        refresListView();
    }

    /**
     * Every entry waiting for evaluation (status 1) moves to 2 and takes the feedback if it is
     * non-empty. With goShowVip set, the screen then returns to the ordinary list with input
     * shown.
     */
    public void setConversationEvaluation(String feedback) {
        for (int i = 0; i < conversationDataList.size(); i++) {
            ChatMsg msg = conversationDataList.get(i);
            if (1 == msg.getCommentStatus()) {
                msg.setCommentStatus(2);
                if (null != feedback && !feedback.equals("")) {
                    msg.setFeedbackFlag(1);
                    msg.setFeedbackStr(feedback);
                }
            }
        }

        refresConversationListView();

        if (goShowVip) {
            refreshConversationFlag(1);
            refresListView();
            setBottomArena(true);
        }
    }

    /**
     * Does nothing in conversation mode. Otherwise it rebuilds the adapter on the UI thread and
     * scrolls to the last item; with an empty list the selection is -1. Exceptions are swallowed.
     */
    private void refresListView() {
        if (isShowConversation)
            return;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    msgListView.setAdapter(new ChatBotMsgListNewAdapter(getActivity(), msgDataList));
                    msgListView.setSelection(msgDataList.size() - 1);// 滚动条定位到最下方
                } catch (Exception e) {
                }
            }
        });
    }

    /**
     * Mirror of refresListView for conversation mode; it does nothing while ordinary mode is
     * shown.
     */
    private void refresConversationListView() {
        if (!isShowConversation)
            return;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    msgListView.setAdapter(new ChatBotMsgListNewAdapter(getActivity(), conversationDataList));
                    msgListView.setSelection(conversationDataList.size() - 1);// 滚动条定位到最下方
                } catch (Exception e) {
                }
            }
        });
    }

    /**
     * Posted to the UI thread so non-UI callers can use it.
     */
    private void clearEditText() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    contentEditText.setText("");
                } catch (Exception e) {
                }
            }
        });
    }

    public void refreshReplyBar() {
        if (View.GONE != replayBar.getVisibility()) {
            replayBar.setVisibility(View.GONE);
        }
    }

    public void removeProgressMain() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (View.GONE != mainProgress.getVisibility()) {
                    mainProgress.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Toggles enabled state and alpha rather than visibility, so the button keeps its space. The
     * badge fades along with it. Nothing happens once the fragment is detached from its activity.
     */
    public void hideConversationShowButton(final boolean show) {
        Log.o().out1("ChatMainFragment hideConversationShowButton show:" + show);
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        conversationShowButton.setEnabled(show);
                        if (show) {
                            conversationShowButton.setAlpha(1.0f);
                            badgeView.setAlpha(1.0f);
                        } else {
                            conversationShowButton.setAlpha(0f);
                            badgeView.setAlpha(0f);
                        }
                    } catch (Exception e) {
                    }
                }
            });
        }
    }

    public void hideFaqlistButton(final boolean show) {
        Log.o().out1("ChatMainFragment hideFaqlistButton show:" + show);
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (show) {
                            if (faqlistShowButton.getVisibility() != View.VISIBLE) {
                                faqlistShowButton.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (faqlistShowButton.getVisibility() != View.GONE) {
                                faqlistShowButton.setVisibility(View.GONE);
                            }
                        }
                    } catch (Exception e) {
                    }
                }
            });
        }
    }

    public void refreshConversationFlag(final int isShowType1) {
        // Mode rules: negative values become 0. Mode 0 is plain chat without the button. Mode 1 is
        // the ordinary list with the button, or with an evaluation pending it makes sure unread is
        // at least 1 and re-enters as mode 3. Mode 3 is the ordinary list with a flashing badge
        // and is skipped while the overlay is open. Any other value, such as 2, is conversation
        // mode and resets unread to 0.
        final int isShowType = (isShowType1 < 0) ? 0 : isShowType1;
        Log.o().out1(" ChatMainFragment refreshConversationFlag isShowType1："+isShowType1+" isShowType："+isShowType);
        // Recorded before the early returns, so a skipped mode 3 still updates showTypeLast.
        showTypeLast = isShowType;
        if (0 == isShowType) { // 普通模式
            isShowConversation = false;
            isShowConversationBtn = false;
        } else if (1 == isShowType) {
            if (ElvaServiceController.getInstance().isEvaluationFlag()) {
                if (0 == ElvaServiceController.getInstance().getUnReadMsgAmount()) {
                    ElvaServiceController.getInstance().setUnReadMsgAmount(1);
                }
                refreshConversationFlag(3);
                return;
            } else {
                isShowConversation = false;
                isShowConversationBtn = true;
            }
        } else if (3 == isShowType) {
            if (isWebViewOpen) {
                return;
            }
            isShowConversation = false;
            isShowConversationBtn = true;
            isFlick = true;
        } else { // 对话模式
            isShowConversation = true;
            isShowConversationBtn = false;
            ElvaServiceController.getInstance().setUnReadMsgAmount(0);
        }

        Log.o().out1(" ChatMainFragment refreshConversationFlag isShowConversation："+isShowConversation+" isShowConversationBtn："+isShowConversationBtn +",getActivity() is null:"+(null==getActivity()));
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // UI part, posted to the UI thread: the badge shows only in mode 3, the
                        // upload button is always shown, and the message button is always hidden.
                        if (3 == isShowType) {
                            if(View.GONE == badgeView.getVisibility()){
                                badgeView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if(View.VISIBLE == badgeView.getVisibility()){
                                badgeView.setVisibility(View.GONE);
                            }
                        }
                        uploadImgButton.setVisibility(View.VISIBLE);
                        if (View.VISIBLE == msgShowButton.getVisibility()) {
                            msgShowButton.setVisibility(View.GONE);
                        }
                        if (isShowConversationBtn) {
                            Log.o().out1(" 111  ChatMainFragment refreshConversationFlag conversationShowButton.getVisibility()："+conversationShowButton.getVisibility());
                            if (View.GONE == conversationShowButton.getVisibility()) {
                                conversationShowButton.setVisibility(View.VISIBLE);
                            }
                            // The badge is bound and its count set only while flicking and when
                            // the button has no animation running.
                            if (isFlick&&null == conversationShowButton.getAnimation()) {
                                badgeView.setTargetView(conversationShowButton);
                                badgeView
                                        .setBadgeCount(ElvaServiceController.getInstance().getUnReadMsgAmount());
                            }
                        } else {
                            Log.o().out1(" 3333 ChatMainFragment refreshConversationFlag conversationShowButton.getVisibility()："+conversationShowButton.getVisibility());
                            if (View.VISIBLE == conversationShowButton.getVisibility()) {
                                conversationShowButton.setVisibility(View.GONE);
                            }
                        }
                    } catch (Exception e) {
                    }
                }
            });
        }
    }

    /**
     * Returns the largest message id parsed as a long, or 0 for an empty list. For example, ids
     * "100", "250" and "180" give 250.
     */
    public long getLastestConversationTimeStamp() {

		long max = 0;
        for (int i = 0; i < conversationDataList.size(); i++) {
            if (max < Long.parseLong(conversationDataList.get(i).getMsgId())) {
				max = Long.parseLong(conversationDataList.get(i).getMsgId());
            }
        }
        return max;
    }

    public boolean getisShowConversation() {

        return isShowConversation;
    }

	/**
	 * True unless the MQTT event type equals "disconnect", ignoring case, in which case a toast is
	 * shown. The send methods use it as their first guard.
	 */
	private boolean checkDisConnect(){
        String e_type = NetMQTT.getInstance().getE_type();

        if (e_type.equalsIgnoreCase("disconnect") ){
            Context context = getActivity().getApplicationContext();

            Toast.makeText(context, getString(ResUtils.getId(context, "string", "break_off_remind")), Toast.LENGTH_SHORT).show();
            return false;
        }else{
            return true;
        }
    }

    /**
     * Progress handling is skipped for cached FAQ bodies. The three openFileChooser overloads
     * cover older WebViews, and onShowFileChooser covers Lollipop and later; all of them answer
     * through onActivityResult with code 1111.
     */
    private class MyWebChromeClient extends WebChromeClient {
        private boolean isFaqWeb;

        public MyWebChromeClient(boolean isFaqWeb) {
            this.isFaqWeb = isFaqWeb;
        }

        @Override
        public void onProgressChanged(WebView view, int progress) {
            if(isFaqWeb) {
                return;
            }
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

        /**
         * The single-argument form opens an image picker and keeps the callback in mUM.
         */
        public void openFileChooser(ValueCallback<Uri> uploadMsg) {
            mUM = uploadMsg;
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("image/*");
            startActivityForResult(Intent.createChooser(i, "File Chooser"), FILE_CHOSE_RESULT_CODE);
        }

        /**
         * The two-argument form accepts any file type.
         */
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
            startActivityForResult(Intent.createChooser(i, "File Chooser"), FILE_CHOSE_RESULT_CODE);
        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
                FileChooserParams fileChooserParams) {
            // A chooser that is still pending is answered with null before the new callback
            // replaces it.
            if (mUMA != null) {
                mUMA.onReceiveValue(null);
                mUMA = null;
            }
            mUMA = filePathCallback;
            Intent intent = null;
            try {
                intent = fileChooserParams.createIntent();
                startActivityForResult(intent, FILE_CHOSE_RESULT_CODE);
            } catch (ActivityNotFoundException e) {
                mUMA = null;
                return false;
            }
            return true;
        }
    }
}
