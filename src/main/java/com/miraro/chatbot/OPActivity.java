/*
 * Hosts a help screen: it reads launch extras, builds an argument bundle for a ClassifyFragment
 * placed in a layout container, and wires three header controls to the back, conversation and
 * FAQ-list actions. onCreate must call initIntentData before initView, because initGetHelpView
 * reads the fields it fills. initView must call setContentView before initLayoutView looks views
 * up. The static flag ElvaData.isInSDKPageView and the ElvaServiceController show/close calls
 * track whether this screen is in use. Notch detection runs once in initView, and its result is
 * reapplied on every configuration change.
 */
package com.miraro.chatbot;

import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.miraro.chatbot.bot.AIBotManager;
import com.miraro.chatbot.controller.ElvaServiceController;
import com.miraro.chatbot.controller.NetController;
import com.miraro.chatbot.data.ElvaData;
import com.miraro.chatbot.model.ChatMsg;
import com.miraro.chatbot.op.ClassifyFragment;
import com.miraro.chatbot.sdk.ELvaChatServiceSdk;
import com.miraro.chatbot.utils.ABMobileUtil;
import com.miraro.chatbot.utils.ABMqttUtil;
import com.miraro.chatbot.utils.ABNotchPhoneUtils;
import com.miraro.chatbot.utils.CommonUtils;
import com.miraro.chatbot.utils.DeviceLocalInfoService;
import com.miraro.chatbot.utils.ResUtils;
import com.miraro.chatbot.utils.SendLogUtil;
import com.miraro.chatbot.view.BackHandledFragment;
import com.miraro.chatbot.view.BackHandledInterface;
import com.miraro.chatbot.view.ChatServiceActivity;
import com.miraro.chatbot.utils.Constants;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class OPActivity extends FragmentActivity implements BackHandledInterface {
    /**
     * Filled by registerMyTouchListener; dispatchTouchEvent hands each touch to every entry in
     * registration order.
     */
    private ArrayList<MyTouchListener> myTouchListeners = new ArrayList<MyTouchListener>();
    private ArrayList<ChatMsg> tagList = new ArrayList<ChatMsg>();
    private FragmentManager fragmentManager;
    private ClassifyFragment classifyFragment;
    private BackHandledFragment mBackHandedFragment;
    private RelativeLayout rl_op_back;
    private TextView tv_op_title;
    private TextView tv_op_conversation;
    private ImageButton ib_op_faqlist;
    /**
     * Fixed per instance, so onActivityShown and onActivityClose always report this activity under
     * the same key.
     */
    private final String _my_name = this.toString();
    private int showType;
    private int defaultTabIndex;
    private String customDataStr;
    private boolean showConversationFlag;
    private RelativeLayout rl_op_layout;
    /**
     * Set once by notchAdapter and reused by onConfigurationChanged. type stays 0 and isNotch
     * false when no brand branch matches and the API level is below 28.
     */
    private boolean isNotch = false;
    private int type;
    /**
     * Holds at most one pending task; onResume cancels any earlier timer before it schedules a new
     * one.
     */
    private Timer timer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ElvaData.isInSDKPageView = true;
        // Must run before initView, because initGetHelpView copies showType, defaultTabIndex,
        // showConversationFlag and customDataStr into the fragment arguments.
        initIntentData();
        initView();
        // Runs after setContentView in initView; before the layout is set, these lookups would
        // find no views.
        initLayoutView();
        initControlView();
        ElvaServiceController.getInstance().onActivityShown(_my_name);
    }

    private void initIntentData() {

        Bundle extras = getIntent().getExtras();
        // Without extras the fields keep their defaults (showType 0, defaultTabIndex 0, flag
        // false, customDataStr null) and the locale resources are not reset here.
        if (extras != null) {
            ResUtils.clearResources();
            ResUtils.setResourcesByLocale(this, ABMobileUtil.getDefaultForLocalLanguage(ElvaData.getInstance().getUserLanguage()));
            Bundle bundle = new Bundle(extras);
            if (bundle.containsKey("showType")) {
                showType = bundle.getInt("showType");
            } else {
                showType = 0;
            }
            if (bundle.containsKey("defaultTabIndex")) {
                defaultTabIndex = bundle.getInt("defaultTabIndex");
            }
            if (bundle.containsKey("showConversationFlag")) {
                String TempshowConversationFlag = bundle.getString("showConversationFlag");
                // Accepts "1" or "true" in any case, so "TRUE" turns the flag on and "yes" leaves
                // it off. This code only sets the flag, never clears it.
                if (TempshowConversationFlag != null && (TempshowConversationFlag.equalsIgnoreCase("1") || TempshowConversationFlag.equalsIgnoreCase("true"))) {
                    showConversationFlag = true;
                }
            }
            // The returned string is passed on unchanged as the fragment's "customData" argument.
            customDataStr = DeviceLocalInfoService.getInstance().setUserInfo(bundle, showType);
        }
    }

    private void initView() {
        // Resets the shared notch width before notchAdapter measures it again for this screen.
        ABNotchPhoneUtils.notchWidth = 0;
        SendLogUtil.statisticsFaqOrOpUseNum(Constants.SDK_STATISTICS_OP_USE_TYPE);
        setContentView(ResUtils.getId(this, "layout", "ab_op_layout"));
        notchAdapter();
        fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager
                .beginTransaction();
        // A new fragment receives the argument bundle and is added into fl_op_vg_layout; an
        // existing one is only shown again.
        if (classifyFragment == null) {
            classifyFragment = new ClassifyFragment();
            classifyFragment.setArguments(initGetHelpView());
            fragmentTransaction.add(ResUtils.getId(this, "id", "fl_op_vg_layout"), classifyFragment);
        } else {
            fragmentTransaction.show(classifyFragment);
        }
        // Allows the commit even after the state has been saved; in that case the change may be
        // lost on restore.
        fragmentTransaction.commitAllowingStateLoss();

        NetController.getInstance().init();
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
        // Clears tagList and resets shared static flags, so each launch starts from a fresh state.
        tagList.clear();
        ABMqttUtil.setUseLocalWelcomeText(false);
        AIBotManager.isInitLocalData = false;
    }

    private void initLayoutView() {
        tv_op_title = (TextView) findViewById(ResUtils.getId(this, "id", "tv_op_title"));
        rl_op_back = (RelativeLayout) findViewById(ResUtils.getId(this, "id", "rl_op_back"));
        tv_op_conversation = (TextView)findViewById( ResUtils.getId(this, "id", "tv_op_conversation"));
        ib_op_faqlist = (ImageButton)findViewById( ResUtils.getId(this, "id", "ib_op_faqlist"));
    }

    private void initControlView() {
        // A null game name falls back to the host app name; an empty, non-null name is still used
        // as it is.
        if(ElvaServiceController.getInstance().getManufacturerInfo().getGameName()!=null ){
            tv_op_title.setText(ElvaServiceController.getInstance().getManufacturerInfo().getGameName());
        }else{
            tv_op_title.setText(ElvaServiceController.getInstance().getManufacturerInfo().getHostAppName());
        }
        rl_op_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackArrowClick(v);
            }
        });

        tv_op_conversation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onConversationShowClick(v);
            }
        });

        ib_op_faqlist.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onFAQListBtnClick(v);
            }
        });
    }

    /**
     * Fills gaps with fallbacks: an empty user id becomes the device id, and empty name, serverId
     * and parseId become "anonymous", "-1" and "0". The picture key is always
     * "default_player_elva". The conversation flag is added as "1" only when it is true.
     */
    private Bundle initGetHelpView() {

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
        String pic = "default_player_elva";

        Bundle bundle = new Bundle();
        bundle.putInt("showType", showType);
        bundle.putString("userName", name);
        bundle.putString("userPic", pic);
        bundle.putString("userId", uid);
        bundle.putString("serverId", serverId);
        if (showConversationFlag) {
            bundle.putString("showConversationFlag", "1");
        }
        bundle.putString("parseId", parseId);
        bundle.putString("customData", customDataStr);
        bundle.putInt("defaultTabIndex", defaultTabIndex);
        return bundle;
    }


    /**
     * Forwards to the chat fragment that ChatServiceActivity holds statically; it does nothing
     * when none exists.
     */
    public void onConversationShowClick(View view) {
        if (ChatServiceActivity.getChatFragment() != null) {
            ChatServiceActivity.getChatFragment().onConversationShowClick(view);
        }
    }

    public void onFAQListBtnClick(View view) {
        // Disabled-button guard: it ignores clicks while ib_op_faqlist is not enabled.
        if (!ib_op_faqlist.isEnabled()) {
            return;
        }

        HashMap map = new HashMap();

        // Uses the same id and name fallbacks as initGetHelpView, so the FAQ list sees the same
        // identity as the fragment.
        String uid = ElvaServiceController.getInstance().getUserInfo().getUserId();
        if (CommonUtils.isEmpty(uid)) {
            uid = ElvaServiceController.getInstance().getDeviceInfo().getDeviceId();
        }
        String name = ElvaServiceController.getInstance().getUserInfo().getUserName();
        if (CommonUtils.isEmpty(name)) {
            name = "anonymous";
        }
        // Asks the FAQ list to hide its contact-customer entry.
        map.put("hideContactCustomer", true);
        ELvaChatServiceSdk.showFAQList(name, uid, map);
    }


    public void onBackArrowClick(View view) {
        this.onBackPressed();
    }

    public void registerMyTouchListener(MyTouchListener myTouchListener) {
        myTouchListeners.add(myTouchListener);
    }

    /**
     * The brand decides type (1 to 4) and which detection helper runs; any other brand is checked
     * only on API 28 or higher, with type 0.
     */
    private void notchAdapter() {
        rl_op_layout = (RelativeLayout) findViewById(ResUtils.getId(this, "id", "rl_op_layout"));
        String deviceBrand = ABNotchPhoneUtils.getDeviceBrand();
        if ("vivo".equals(deviceBrand)) {
            type = 1;
            isNotch = ABNotchPhoneUtils.HasNotchVivo(this);
        } else if ("HUAWEI".equals(deviceBrand) || "HONOR".equals(deviceBrand)) {
            type = 2;
            isNotch = ABNotchPhoneUtils.hasNotchAtHuawei(this);
        } else if ("OPPO".equals(deviceBrand)) {
            type = 3;
            isNotch = ABNotchPhoneUtils.HasNotchOPPO(this);
        } else if ("Xiaomi".equals(deviceBrand)) {
            type = 4;
            isNotch = ABNotchPhoneUtils.HasNotchXiaoMi(this);
        } else {
            if (Build.VERSION.SDK_INT >= 28) {
                type = 0;
                isNotch = ABNotchPhoneUtils.hasNotchOther(this);
            }
        }
        // Applies the result to rl_op_layout right after the content view is set.
        ABNotchPhoneUtils.onConfigurationChanged(this, isNotch, type, rl_op_layout);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Reapplies the locale-based resources and the stored notch layout, because a
        // configuration change can replace the resources.
        ResUtils.setResourcesByLocale(this, ABMobileUtil.getDefaultForLocalLanguage(ElvaData.getInstance().getUserLanguage()));
        ABNotchPhoneUtils.onConfigurationChanged(this, isNotch, type, rl_op_layout);
    }

    @Override
    public void setSelectedFragment(BackHandledFragment selectedFragment) {
        this.mBackHandedFragment = selectedFragment;
    }

    @Override
    public void onBackPressed() {
        // The selected fragment handles the press first. If none is set or it returns false, a
        // back-stack entry is popped, or the activity closes by default when the stack is empty.
        if (mBackHandedFragment == null || !mBackHandedFragment.onBackPressed()) {
            if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
                super.onBackPressed();
            } else {
                getSupportFragmentManager().popBackStack();
            }
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Listeners are notified before normal dispatch; they cannot consume the event, because
        // super's result is always returned.
        for (MyTouchListener myTouchListener : myTouchListeners) {
            myTouchListener.onTouchEvent(ev);
        }
        return super.dispatchTouchEvent(ev);
    }

    public interface MyTouchListener {
        public void onTouchEvent(MotionEvent event);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] results) {
        super.onRequestPermissionsResult(requestCode, permissions, results);

        List<String> deniedPermissions = new ArrayList<String>();
        // Walks permissions and results as parallel arrays and collects every entry not granted.
        for (int i = 0; i < permissions.length; i++) {
            String permission = permissions[i];
            int result = results[i];
            if (result != PackageManager.PERMISSION_GRANTED) {
                deniedPermissions.add(permission);
            }
        }
        if (deniedPermissions.isEmpty() == false) {
            // The settings dialog appears only when some denial is permanent; for other denials
            // nothing is shown.
            if (ABMobileUtil.somePermissionPermanentlyDenied(this, deniedPermissions)) {
                ABMobileUtil.showMessageOKCancel(
                        this,
                        this.getString(ResUtils.getId(this, "string", "permission_denied_message")),
                        this.getString(ResUtils.getId(this, "string", "setting")), new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Pressing the settings button opens the app settings screen for
                                // this activity.
                                ABMobileUtil.startAppSettings(OPActivity.this);
                            }
                        });
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reports the screen as shown on every resume, pairing with the close report in onPause.
        ElvaServiceController.getInstance().onActivityShown(_my_name);
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                ElvaData.isInSDKPageView = true;
            }
        };
        // Cancels any earlier timer so only one delayed flag update is pending.
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        // Sets isInSDKPageView back to true 1000 ms after resume, on the timer's background
        // thread.
        timer.schedule(timerTask, 1000);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Reports the close on each pause; onDestroy reports it again with the same key.
        ElvaServiceController.getInstance().onActivityClose(_my_name);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ElvaServiceController.getInstance().onActivityClose(_my_name);
        // Cancelling here stops a pending task from setting the flag to true after the next line
        // clears it.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        ElvaData.isInSDKPageView = false;
    }
}
