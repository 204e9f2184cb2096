/*
 * Hosts a tabbed help screen. onCreate reads launch parameters either from a VIEW deep-link URI or
 * from intent extras, and writes the player's identity into the shared controller's UserInfo. It
 * then inflates the layout and calls showMain, which loads sections on the UI thread and builds
 * one ListFragment tab per section plus a final "Help" tab holding a ChatMainFragment. A back
 * press is first offered to the fragment registered through setSelectedFragment, then to the
 * fragment back stack, then to the activity. Touch events go to every registered MyTouchListener
 * before normal dispatch. The header buttons forward to ChatServiceActivity's static chat fragment
 * when one exists.
 */
package com.miraro.chatbot;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.common.api.GoogleApiClient;
import com.miraro.chatbot.controller.ElvaServiceController;
import com.miraro.chatbot.data.ElvaYYDbData;
import com.miraro.chatbot.db.model.Faq;
import com.miraro.chatbot.db.model.Section;
import com.miraro.chatbot.model.UserInfo;
import com.miraro.chatbot.sdk.ELvaChatServiceSdk;
import com.miraro.chatbot.utils.CommonUtils;
import com.miraro.chatbot.utils.Log;
import com.miraro.chatbot.utils.ResUtils;
import com.miraro.chatbot.view.BackHandledFragment;
import com.miraro.chatbot.view.BackHandledInterface;
import com.miraro.chatbot.view.ChatServiceActivity;
import com.miraro.chatbot.view.FragmentAdapter;
import com.miraro.chatbot.view.ListFragment;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class OPActivity extends AppCompatActivity implements BackHandledInterface {
    /**
     * Set by fragments through setSelectedFragment and asked first in onBackPressed; while null,
     * back presses go straight to the back stack or the activity.
     */
    private BackHandledFragment mBackHandedFragment;
    private DrawerLayout mDrawerLayout;
    private ViewPager mViewPager;
    private TabLayout mTabLayout;
    private ElvaYYDbData elvaYYDbData;
    /**
     * Read from the bundle key "showType"; stays null if onCreate returns early. Deep links set it
     * to 1 for an FAQ link and 2 otherwise; only 0, 1 and 2 trigger the parameter parsing in
     * onCreate.
     */
    private Integer showType;
    private String faqId;
    private String sectionPublishId = "";

    /**
     * Raw "customData" extra, passed unchanged to the chat tab's arguments in initViewPager; it
     * stays empty when the key is absent.
     */
    String customDataStr = "";

    private Bundle bundle;
    private GoogleApiClient client;
    private boolean hasAppIndexing = true;
    /**
     * True only when the activity was started by an ACTION_VIEW intent that carries a data string.
     */
    private boolean isAppIndexing;

    private static final String APP_INDEXING_FAQ = "faqInfo";
    private static final String APP_INDEXING_SECTION = "sectionInfo";

    private boolean directConversation;
    private boolean showConversationFlag;

    private boolean hideSelferviceInterface; // 是否隐藏myservice接口
    private boolean hideContactCustomer;// 是否隐藏底部反馈按钮
    private boolean displayQuestionFooter = true;

    private List<Section> sectionList = new ArrayList<>();
    private List<Faq> faqList = new ArrayList<>();
    private RelativeLayout backButtonContainer;
    private ImageButton msgShowButton;
    private ImageButton conversationShowButton;
    private ImageButton manuButton;
    private TextView mainTitle;
    /**
     * Zero-based index of the tab to select first; values past the last tab end up on the final
     * "Help" tab in initViewPager.
     */
    private int defaultTabIndex = 0;
    private ImageButton faqlistShowButton;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.o().out1("OPActivity onCreate()1");
        Intent intent = getIntent();
        String action = intent.getAction();
        String data = intent.getDataString();
        if (Intent.ACTION_VIEW.equals(action) && data != null) {
            isAppIndexing = true;
            Log.o().out1("action view:" + data);
            String[] datas = data.split("/");
            Bundle extras = new Bundle();
            int showType = 2;
            int length = datas.length;
            if (length > 2) {
                String name = datas[length - 2];
                String id = datas[length - 1];
                if (CommonUtils.isSame(name, APP_INDEXING_FAQ)) {
                    showType = 1;
                    extras.putString("faqId", id);
                } else if (CommonUtils.isSame(name, APP_INDEXING_SECTION)) {
                    extras.putString("sectionPublishId", id);
                }
            }
            extras.putInt("showType", showType);
            // Every deep-link launch hides both the self-service and the contact-customer buttons,
            // whatever the URI says.
            extras.putBoolean("hideSelferviceInterface", true);
            extras.putBoolean("hideContactCustomer", true);
            bundle = new Bundle(extras);
        } else {
            isAppIndexing = false;
            Bundle extras = getIntent().getExtras();
            // Without extras the method returns before setContentView, so no layout is shown and
            // showType stays null.
            if (extras == null) {
                Log.o().out1("OPActivity onCreate() extras = null");
                return;
            }
            bundle = new Bundle(extras);
        }

        if (null != bundle) {
            if (bundle.containsKey("showType")) {
                showType = bundle.getInt("showType");
                // Runs before any ResUtils.getId lookup further down in this method.
                ResUtils.clearResources();
                //Set the ElvaChatServiceSDK data
                UserInfo userInfo = ElvaServiceController.getInstance().getUserInfo();
                String serverId;
                String userName;
                /** userId：玩家的唯一标识（优先）
                 * userId为空时使用deviceId*/
                String userId = "";
                String deviceId = ElvaServiceController.getInstance().getDeviceInfo().getDeviceId();
                // userId prefers the stored user id and falls back to the device id when it is
                // null or empty; for example an empty stored id yields the device id.
                if (userInfo != null && userInfo.getUserId() != null && !userInfo.getUserId().equals("")) {
                    userId = userInfo.getUserId();
                } else {
                    userId = deviceId;
                }
                /** serverId：游戏大区的唯一标识，未设置时为"-1"*/
                serverId = "-1";
                if (userInfo != null && userInfo.getServerId() != null && !userInfo.getServerId().equals("")) {
                    serverId = userInfo.getServerId();
                }
                /** userName：玩家的昵称，未设置时为"anonymous"*/
                userName = "anonymous";
                if (userInfo != null && userInfo.getUserName() != null && !userInfo.getUserName().equals("")) {
                    userName = userInfo.getUserName();
                }
                // Only types 0, 1 and 2 write identity back to userInfo and read the optional
                // flags. Any other value still builds the layout, but with every flag left at its
                // default.
                if (0 == showType || 1 == showType || 2 == showType) {
                    userInfo.setUserName(userName);
                    userInfo.setUserId(userId);
                    userInfo.setServerId(serverId);
                    // The parse id is always reset to "0" here, whatever was stored before.
                    userInfo.setParseId("0");
                    /** customData：可选值（给客服看的不同玩家信息）*/
                    if (bundle.containsKey("customData")) {
                        customDataStr = bundle.getString("customData");
                        Log.o().out2("进入到faq~,从得到的customData:----" + customDataStr);
                    }


                    //defaultTabIndex:默认显示的tab页面,下标从0开始，超出范围时显示最后一个
                    if (bundle.containsKey("defaultTabIndex")) {
                        defaultTabIndex = bundle.getInt("defaultTabIndex");
                    }

                    /** 选填参数：是否隐藏我的服务按钮"hideSelferviceInterface"默认false显示，
                     * 值true:隐藏我的服务按钮*/
                    if (bundle.containsKey("hideSelferviceInterface")) {
                        hideSelferviceInterface = bundle.getBoolean("hideSelferviceInterface");
                    }

                    /*选填参数：联系客服按钮"hideContactCustomer"默认false显示，
                     值true:隐藏联系客服按钮*/
                    if (bundle.containsKey("hideContactCustomer")) {
                        hideContactCustomer = bundle.getBoolean("hideContactCustomer");
                    }


                    /* 可选参数：“showConversationFlag”，值为1或true时为true，否则默认为false */
                    if (bundle.containsKey("showConversationFlag")) {
                        String TempshowConversationFlag = bundle.getString("showConversationFlag");
                        // Only "1" or "true", in any letter case, turns the flag on; for example
                        // "TRUE" sets it, while "yes" leaves it false. The field is never set back
                        // to false in this method.
                        if (TempshowConversationFlag.equalsIgnoreCase("1") || TempshowConversationFlag.equalsIgnoreCase("true")) {
                            showConversationFlag = true;
                        }
                        com.miraro.chatbot.utils.Log.o().out2("ChatMainFragment 进入到OPActivity,得到的showConversationFlag:----" + TempshowConversationFlag + ",showConversationFlag:" + showConversationFlag);
                    } else {
                        com.miraro.chatbot.utils.Log.o().out2("ChatMainFragment 进入到OPActivity,没有得到的showConversationFlag:----" + ",showConversationFlag:" + showConversationFlag);
                    }
                    // Only the conversation view (type 0) stores the flag on the shared userInfo,
                    // as the string "1" or "0".
                    if (0 == showType) {
                        if (showConversationFlag) {
                            userInfo.setShowConversationFlag("1");
                        } else {
                            userInfo.setShowConversationFlag("0");
                        }
                    }

                    //直接进入到代玩对话界面
                    if (bundle.containsKey("directConversation")) {
                        directConversation = bundle.getBoolean("directConversation");
                    }
                }
                Log.o().out1("OPActivity onCreate() getParams ok");
                // requestWindowFeature has to come before setContentView; Android throws if a
                // window feature is requested after content is set.
                requestWindowFeature(Window.FEATURE_NO_TITLE);
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                // The layout and the view ids below are resolved by name at runtime through
                // ResUtils rather than through compiled R constants.
                setContentView(ResUtils.getId(this, "layout", "ab__op_activity_tab_layout"));

                // The image loader is set up before any fragment is created, so the tabs can load
                // images from the start.
                ImageLoaderConfiguration config = ImageLoaderConfiguration.createDefault(this);
                ImageLoader.getInstance().init(config);
                Toolbar toolbar = (Toolbar) findViewById(ResUtils.getId(this, "id", "elva_toolbar"));
                setSupportActionBar(toolbar);
                // The toolbar is installed as the action bar but hidden; the title and buttons in
                // the custom header take its place.
                toolbar.setVisibility(View.GONE);
                mViewPager = (ViewPager) findViewById(ResUtils.getId(this, "id", "elva_viewpager"));
                mTabLayout = (TabLayout) findViewById(ResUtils.getId(this, "id", "elva_tabs"));
                mTabLayout.setBackgroundColor(Color.WHITE);
                mTabLayout.setTabTextColors(Color.GRAY, Color.DKGRAY);

                mainTitle = (TextView) findViewById(ResUtils.getId(this, "id", "ab__main_title_op"));
                // The game name wins when it is non-null, even if empty; only a null game name
                // falls back to the host app name.
                if (ElvaServiceController.getInstance().getManufacturerInfo().getGameName() != null) {
                    com.miraro.chatbot.utils.Log.o().out2("gamenamebuweikong shi: " + ElvaServiceController.getInstance().getManufacturerInfo().getGameName());
                    mainTitle.setText(ElvaServiceController.getInstance().getManufacturerInfo().getGameName());
                } else {
                    mainTitle.setText(ElvaServiceController.getInstance().getManufacturerInfo().getHostAppName());
                }


                //返回按钮
                backButtonContainer = (RelativeLayout) findViewById(ResUtils.getId(this, "id", "ab__btn_back_container"));
                backButtonContainer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onBackArrowClick(v);
                    }
                });
                //消息按钮

                msgShowButton = (ImageButton) findViewById(ResUtils.getId(this, "id", "ab__btn_msg_op"));
                msgShowButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onMsgShowClick(v);
                    }
                });
                // The message, conversation and menu buttons start hidden, but their listeners are
                // attached, so making them visible is enough to enable them. The FAQ-list button
                // is the only header button left visible here.
                msgShowButton.setVisibility(View.GONE);

                //在线聊天按钮
                conversationShowButton = (ImageButton) findViewById(ResUtils.getId(this, "id", "ab__btn_conversation_op"));
                conversationShowButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onConversationShowClick(v);
                    }
                });
                conversationShowButton.setVisibility(View.GONE);

                //管理按钮
                manuButton = (ImageButton) findViewById(ResUtils.getId(this, "id", "ab__btn_manu_op"));
                manuButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onManuClick(v);
                    }
                });
                manuButton.setVisibility(View.GONE);

                //FAQ列表按钮
                faqlistShowButton = (ImageButton) findViewById(ResUtils.getId(this, "id", "ab__btn_faqlist"));
                faqlistShowButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onFAQListBtnClick(v);
                    }
                });

                if (mTabLayout == null) {
                    Log.o().out1("111 mTabLayout is null.");
                } else {
                    Log.o().out1("111 mTabLayout is not null.");
                }

                // The data source has to exist before showMain, because showSectionList queries
                // it.
                elvaYYDbData = new ElvaYYDbData();
                showMain();
            } else {
                Log.o().out1("OPActivity onCreate() showType = null");
            }
        } else {
            Log.o().out1("OPActivity onCreate() bundle = null");
        }


    }

    //打开FAQ列表，隐藏联系客服按钮
    public void onFAQListBtnClick(View v) {
        com.miraro.chatbot.utils.Log.o().out1(" ChatMainFragment onFAQListBtnClick  faqlistShowButton.isEnabled()：" + faqlistShowButton.isEnabled());
        // A disabled button ignores clicks, so callers can turn this action off through
        // setEnabled.
        if (!faqlistShowButton.isEnabled()) {
            return;
        }

        HashMap<String, Object> extras = new HashMap<String, Object>();
        extras.put("hideContactCustomer", true);
        // Opens the FAQ list through the SDK, always with the contact-customer button hidden.
        ELvaChatServiceSdk.showFAQList(extras);
    }


    private void showMain() {
        showSectionList();
    }

    public void showSectionList() {
        // From onCreate, which runs on the UI thread, the runnable runs at once. Any exception
        // from the query or from building the tabs is printed and swallowed, which leaves the
        // pager without an adapter.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    sectionList = elvaYYDbData.getAllSection();
                    initViewPager();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });
    }


    /**
     * Tabs, titles and fragments are built in the same order, so position i maps to section i, and
     * the last position is always the "Help" chat tab.
     */
    private void initViewPager() {


        if (sectionList == null || sectionList.size() == 0) {
            com.miraro.chatbot.utils.Log.o().out1("111 initViewPager sectionList is null.");
        }
        List<String> titles = new ArrayList<>();
        int tabIndex = 0;
        com.miraro.chatbot.utils.Log.o().out1("ChatMainFragment sectionList is null :" + (sectionList == null) + ".defaultTabIndex:" + defaultTabIndex);
        if (sectionList != null) {
            com.miraro.chatbot.utils.Log.o().out1("ChatMainFragment sectionList.size():" + sectionList.size());
        }
        if (sectionList != null && sectionList.size() != 0) {
            com.miraro.chatbot.utils.Log.o().out1("ChatMainFragment sectionList size:" + sectionList.size());

            for (Section sec : sectionList) {
                titles.add(sec.getTitle());
                // This marks the section tab whose index equals defaultTabIndex as selected when
                // it is added.
                if (defaultTabIndex == tabIndex) {
                    mTabLayout.addTab(mTabLayout.newTab().setText(sec.getTitle()), true);
                } else {
                    mTabLayout.addTab(mTabLayout.newTab().setText(sec.getTitle()));
                }
                tabIndex++;
            }
        }
        titles.add("Help");
        // After the loop, tabIndex equals the section count. With 3 sections and defaultTabIndex
        // 5, Help is added selected; with defaultTabIndex 3, Help is added unselected and the
        // clamp at the end still lands on it.
        if (defaultTabIndex > tabIndex) {
            mTabLayout.addTab(mTabLayout.newTab().setText("Help"), true);
        } else {
            mTabLayout.addTab(mTabLayout.newTab().setText("Help"));
        }
        // Five or more tabs, which means four or more sections, switch the tab strip to scrolling
        // so titles are not squeezed.
        if (mTabLayout.getTabCount() >= 5) {
            mTabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
        }
        List<Fragment> fragments = new ArrayList<>();
        // The loop runs tabIndex times, which is zero when the section list is null or empty, so
        // sectionList.get(i) is only reached for existing indexes.
        for (int i = 0; i < tabIndex; i++) {
            Bundle bundle = new Bundle();
            bundle.putString("title", "第" + i + "条");
            bundle.putString("sectionID", sectionList.get(i).getSectionId());
            bundle.putString("sectionTitle", sectionList.get(i).getTitle());
            bundle.putBoolean("elva", false);
            ListFragment lf = new ListFragment();
            lf.setArguments(bundle);
            fragments.add(lf);
        }
        // Identity is read again from the controller. An empty user id falls back to the device
        // id, an empty name to "anonymous", and an empty server id to "1".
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

        String pic = "default_player_elva";
        //默认头像


        String customData = customDataStr;

        Bundle bundle = new Bundle();
        // showType is unboxed here, so this needs onCreate to have read a value.
        bundle.putInt("showType", showType);
        bundle.putString("npcName", "");
        bundle.putString("userName", name);
        bundle.putString("userPic", pic);
        bundle.putString("userId", uid);
        bundle.putString("serverId", serverId);
        // The key is omitted when the flag is false, not stored as "0".
        if (showConversationFlag) {
            bundle.putString("showConversationFlag", "1");
        }
        bundle.putString("parseId", "YOUR_PARSE_ID");
        bundle.putString("customData", customData);

        com.miraro.chatbot.utils.Log.o().out1("ChatMainFragment Add Elva Tab. showConversationFlag=" + showConversationFlag);
        ChatMainFragment lf = new ChatMainFragment();
        lf.setArguments(bundle);
        fragments.add(lf);
        // The adapter gets the fragments and titles in matching order; titles holds exactly one
        // entry per fragment, including "Help".
        FragmentAdapter mFragmentAdapteradapter = new FragmentAdapter(getSupportFragmentManager(), fragments, titles);

        if (mViewPager == null) {
            com.miraro.chatbot.utils.Log.o().out1("111 222 mViewPager is null.");
        } else {
            com.miraro.chatbot.utils.Log.o().out1("111 222 mViewPager is not null.");
        }
        //给ViewPager设置适配器
        mViewPager.setAdapter(mFragmentAdapteradapter);
        //将TabLayout和ViewPager关联起来。

        mTabLayout.setupWithViewPager(mViewPager);
        int PageIndex = defaultTabIndex;
        // The index is clamped to the last tab; for example, 4 tabs and defaultTabIndex 9 give
        // index 3, the Help tab.
        if (PageIndex >= mTabLayout.getTabCount()) {
            PageIndex = mTabLayout.getTabCount() - 1;
        }
        mViewPager.setCurrentItem(PageIndex);
        mTabLayout.getTabAt(PageIndex).select();

    }


    @Override
    public void setSelectedFragment(BackHandledFragment selectedFragment) {
        // Only one handler is kept; a later registration replaces the earlier one.
        this.mBackHandedFragment = selectedFragment;
    }

    @Override
    public void onBackPressed() {
        com.miraro.chatbot.utils.Log.o().out1(" ChatMainFragment's Activity onBackPressed mBackHandedFragment is null:" + (mBackHandedFragment == null));
        // A registered fragment that returns true consumes the press. Otherwise the back stack is
        // popped when it has entries, and only an empty stack lets the activity handle it, which
        // normally finishes it.
        if (mBackHandedFragment == null || !mBackHandedFragment.onBackPressed()) {
            com.miraro.chatbot.utils.Log.o().out1(" ChatMainFragment's Activity onBackPressed mBackHandedFragment returns false");
            if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
                super.onBackPressed();
            } else {

                getSupportFragmentManager().popBackStack();
            }
        }
    }


    public void onBackArrowClick(View v) {
        // The on-screen back arrow takes the same path as the hardware back key.
        onBackPressed();
    }


    public void onMsgShowClick(View v) {

        // The chat fragment is reached through a static accessor on ChatServiceActivity; when it
        // returns null the click does nothing.
        if (ChatServiceActivity.getChatFragment() != null) {
            ChatServiceActivity.getChatFragment().onMsgShowClick(v);
        }
    }

    public void onConversationShowClick(View v) {
        if (ChatServiceActivity.getChatFragment() != null) {
            ChatServiceActivity.getChatFragment().onConversationShowClick(v);
        }
    }


    public void onManuClick(View v) {
        // The menu button forwards to the same onConversationShowClick handler as the conversation
        // button.
        if (ChatServiceActivity.getChatFragment() != null) {
            ChatServiceActivity.getChatFragment().onConversationShowClick(v);
        }
    }


    /**
     * Lets fragments watch raw touch events on this activity without consuming them.
     */
    public interface MyTouchListener {
        public void onTouchEvent(MotionEvent event);
    }

    // 保存MyTouchListener接口的列表
    private ArrayList<MyTouchListener> myTouchListeners = new ArrayList<MyTouchListener>();

    // 提供给Fragment通过getActivity()方法来注册自己的触摸事件的方法
    public void registerMyTouchListener(MyTouchListener listener) {
        // There is no duplicate check, so a listener registered twice gets each event twice, and
        // one unregister call removes only one of its entries.
        myTouchListeners.add(listener);
    }

    // 提供给Fragment通过getActivity()方法来取消注册自己的触摸事件的方法
    public void unRegisterMyTouchListener(MyTouchListener listener) {
        myTouchListeners.remove(listener);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {

        // Each listener sees the event before the view hierarchy does and cannot stop it; the
        // return value comes only from the normal dispatch. Listeners must not register or
        // unregister from inside onTouchEvent, because this loop iterates the list directly.
        for (MyTouchListener listener : myTouchListeners) {
            listener.onTouchEvent(ev);
        }
        return super.dispatchTouchEvent(ev);
    }
}
