/*
 * Shows an FAQ browser: a parent section list, a sub-section list or one section's FAQs, all read
 * from the local database through ElvaDbData, with a search box that filters FAQs by text. Launch
 * extras pick the first view and supply contact flags, which are passed on when the chat screen or
 * a single-FAQ web page is opened. Most view changes go through runOnUiThread, so public entry
 * points such as showFaqList, showSubSectionList and refreshAndCloseProgressLoadingDialog can be
 * called off the UI thread. The private nextStage field records which list level is showing, and
 * back() uses it to step up one level before the activity is allowed to close. The static
 * ElvaData.isInSDKPageView flag is set on create, set again shortly after each resume, and cleared
 * on destroy.
 */
package com.miraro.chatbot;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.miraro.chatbot.bot.AIBotManager;
import com.miraro.chatbot.controller.ElvaServiceController;
import com.miraro.chatbot.core.mqtt.ABFaqNetMQTT;
import com.miraro.chatbot.core.mqtt.NetMQTT;
import com.miraro.chatbot.data.ElvaData;
import com.miraro.chatbot.data.ElvaDbData;
import com.miraro.chatbot.db.model.Faq;
import com.miraro.chatbot.db.model.Section;
import com.miraro.chatbot.reward.ABProgressDialog;
import com.miraro.chatbot.sdk.ELvaChatServiceSdk;
import com.miraro.chatbot.utils.ABAimlJsonUtil;
import com.miraro.chatbot.utils.ABMobileUtil;
import com.miraro.chatbot.utils.ABMqttUtil;
import com.miraro.chatbot.utils.ABNotchPhoneUtils;
import com.miraro.chatbot.utils.CommonUtils;
import com.miraro.chatbot.utils.DeviceLocalInfoService;
import com.miraro.chatbot.utils.ResUtils;
import com.miraro.chatbot.utils.SendLogUtil;
import com.miraro.chatbot.view.ChatServiceActivity;
import com.miraro.chatbot.view.FaqListNewAdapter;
import com.miraro.chatbot.view.view.FaqListView;
import com.miraro.chatbot.utils.Constants;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/** faq界面activity */
public class FAQActivity extends BaseActivity {

    /**
     * Holds whichever section list is on screen (parent or sub-sections). It is reassigned on each
     * load, and back() reads its first element to decide which level it returns to.
     */
    private List<Section> sectionList = new ArrayList<>();
    /**
     * Holds the FAQs of the current section or the current search results. back() checks its size
     * before it leaves a detail view.
     */
    private List<Faq> faqList = new ArrayList<>();

    /**
     * FAQ显示的位置：
     * SECTIONLIST,
     * FAQLIST,
     * FAQDETAIL
     */
    public enum ViewType {
        /**
         * Only two things depend on this: the list container is hidden for FAQDETAIL and shown
         * otherwise, and refreshListView binds sectionList for SECTIONLIST and faqList for
         * anything else.
         */
        SECTIONLIST,
        FAQLIST,
        FAQDETAIL
    }

    /** 类型state */
    private enum FAQStage {
        /**
         * PRIMARY means the parent section list is showing. back() has no branch for it, so back()
         * returns false and the caller lets the activity close.
         */
        PRIMARY,
        /**
         * Set by showSubSectionList once a non-empty sub-section list is shown.
         */
        SECONDARY,
        /**
         * Set whenever an FAQ list or search results are shown.
         */
        FAQMENU,
        FAQDETAIL
    }

    /**
     * 下一个state
     */
    private FAQStage nextStage = FAQStage.PRIMARY;
    /** 数据库数据查询封装类 */
    private ElvaDbData elvaDbData;
    /** 自定义进度条 */
    private ABProgressDialog progressDialog;
    /** faq  搜索框布局 */
    private RelativeLayout rl_faq_search;
    /** listView列表控件父布局 */
    private RelativeLayout listViewLayout;
    /** faq列表控件 */
    private ListView faqListView;
    /** 联系我们按钮 */
    private TextView tv_faq_conversation;
    /** title */
    private TextView tv_faq_title;
    /** 没有搜索到数据的提示文本 */
    private TextView tv_search_faq_not_found;
    /** 搜索框 */
    private EditText et_faq_search;
    /** 搜索框里的 X */
    private ImageView iv_faq_search_clear;
    /** 没网布局，也可以理解为出错布局 */
    private LinearLayout ll_faq_net_err;
    /** 重试按钮 */
    private TextView tv_net_retry;

    /**自定义参数传入*/
    private String customDataStr = "";
    /** 显示联系我们入口的标识 */
    private boolean showContactButtonFlag;
    /** 不显示联系我们入口的标识 */
    private boolean hideContactButtonFlag;
    /** 有聊天记录标识 */
    private boolean showConversationFlag;
    /** 直接进入聊天列表页 */
    private boolean directConversation;

    /** 主布局 */
    private LinearLayout ll_faq_layout;

    /** 是否有刘海   true :有 */
    private boolean isNotch = false;
    /** 手机品牌类型 */
    private int type;

    /**
     * showType : 为 2 且有 sectionPublishId 时显示对应section下的faq列表，否则显示section列表
     */
    private int showType;
    /** sectionPublishId 值 */
    private String sectionPublishId;
    /** onDestroy 已执行的标识 */
    private boolean destroyed = false;

    /**
     * The call order matters: the extras must be read before the views use the flags,
     * setContentView in initView must run before initLayoutView looks up views, and the views must
     * exist before initControlView, initShowMainView and notchAdapter touch them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Cleared in onDestroy and set again about one second after each onResume.
        ElvaData.isInSDKPageView = true;
        // Created before initShowMainView calls showProgressLoadingDialog. Both dialog helpers
        // null-check it.
        progressDialog = new ABProgressDialog(this);
        // The flags and showType read here decide the contact button's visibility in
        // initControlView and the first view in showMainView, so this call must run before both.
        initIntentData();
        initView();
        initLayoutView();
        initControlView();
        initShowMainView();
        // 刘海屏适配
        notchAdapter();
    }

    /** 初始化传递入来的数据 */
    private void initIntentData() {
        // With no extras every field keeps its default: showType 0 leads to the section list, all
        // flags are false so the contact button is hidden, and customDataStr stays an empty
        // string.
        Bundle extras = getIntent().getExtras();
        if(extras !=  null){
            ResUtils.clearResources();
            Bundle bundle = new Bundle(extras);
            // Each key is read only when present, so a missing key leaves the field's default
            // rather than the Bundle getter's fallback.
            if(bundle.containsKey("showType")) {
                showType = bundle.getInt("showType");
            }
            if(bundle.containsKey("sectionPublishId")){
                sectionPublishId = bundle.getString("sectionPublishId");
            }
            if(bundle.containsKey("showContactButtonFlag")) {
                //显示联系我们入口的标识
                showContactButtonFlag = bundle.getBoolean("showContactButtonFlag");
            }
            if(bundle.containsKey("hideContactButtonFlag")) {
                //不显示联系我们入口的标识
                hideContactButtonFlag = bundle.getBoolean("hideContactButtonFlag");
            }
            if(bundle.containsKey("showConversationFlag")) {
                //有聊天记录的标识
                showConversationFlag = bundle.getBoolean("showConversationFlag");
            }
            if(bundle.containsKey("directConversation")) {
                //直接进入对话列表
                directConversation = bundle.getBoolean("directConversation");
            }
            // The result is forwarded as the "customData" extra to both WebViewActivity and
            // ChatMainActivity.
            customDataStr = DeviceLocalInfoService.getInstance().setUserInfo(bundle,showType);//用户自定义字段

        }
    }

    /** 初始化view */
    private void initView() {
        //统计 faq 点击使用的次数
        SendLogUtil.statisticsFaqOrOpUseNum(Constants.SDK_STATISTICS_FAQ_USE_TYPE);
        // The layout is resolved by name at runtime through ResUtils. Every findViewById call in
        // initLayoutView depends on this running first.
        setContentView(ResUtils.getId(FAQActivity.this, "layout", "ab__faq"));
        ChatServiceActivity.setFaqActivity(this);
        // Every section, FAQ and search lookup goes through this instance, so it must exist before
        // initShowMainView loads the first list.
        elvaDbData = new ElvaDbData();
        // The FAQ push channel raises the "contact us" red dot while this screen shows.
        if (ABFaqNetMQTT.getIsOpenPushServer())
            ABFaqNetMQTT.getInstance().connect();
    }

    /** 初始化 view 的布局 */
    private void initLayoutView() {
        // None of these views is null-checked later, so the layout must define every id looked up
        // here.
        ll_faq_layout = (LinearLayout) findViewById(ResUtils.getId(FAQActivity.this, "id", "ll_faq_layout"));
        listViewLayout = (RelativeLayout) findViewById(ResUtils.getId(FAQActivity.this, "id", "ab__faq_list_container"));
        faqListView = (ListView) findViewById(ResUtils.getId(FAQActivity.this, "id", "ab__faq_list"));
        tv_faq_conversation = (TextView) findViewById(ResUtils.getId(FAQActivity.this, "id", "tv_faq_conversation"));
        tv_faq_title = (TextView) findViewById(ResUtils.getId(FAQActivity.this, "id", "tv_faq_title"));
        tv_search_faq_not_found = (TextView) findViewById(ResUtils.getId(FAQActivity.this, "id", "tv_search_faq_not_found"));
        et_faq_search = (EditText) findViewById(ResUtils.getId(FAQActivity.this, "id", "et_faq_search"));
        iv_faq_search_clear = (ImageView) findViewById(ResUtils.getId(FAQActivity.this, "id", "iv_faq_search_clear"));
        rl_faq_search = (RelativeLayout) findViewById(ResUtils.getId(FAQActivity.this, "id", "rl_faq_search"));
        ll_faq_net_err = (LinearLayout)findViewById(ResUtils.getId(FAQActivity.this, "id", "ll_faq_net_err"));
        tv_net_retry = (TextView) findViewById(ResUtils.getId(FAQActivity.this, "id", "tv_net_retry"));
    }

    /** 初始化控件 */
    private void initControlView() {
        //添加“联系我们”和对话框
        if (!hideContactButtonFlag) {
            // The hide flag takes priority: the button shows only when showContactButtonFlag is
            // true and hideContactButtonFlag is false. For example, if both are true, the button
            // is GONE.
            if (showContactButtonFlag == true) {
                tv_faq_conversation.setVisibility(View.VISIBLE);
            } else {
                tv_faq_conversation.setVisibility(View.GONE);
            }
        } else {
            tv_faq_conversation.setVisibility(View.GONE);
        }
        //设置游戏名称
        if (ElvaServiceController.getInstance().getManufacturerInfo().getGameName() != null) {
            tv_faq_title.setText(ElvaServiceController.getInstance().getManufacturerInfo().getGameName());
        } else {
            tv_faq_title.setText(ElvaServiceController.getInstance().getManufacturerInfo().getHostAppName());
        }
        //注册监听事件
        et_faq_search.addTextChangedListener(new TextWatcher(){
            public void afterTextChanged(Editable s){
            }

            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            // Runs on every keystroke, including the setText("") in onSearchClearClick. An empty
            // box takes the empty-query path in showSearchSectionList, which returns to the parent
            // section list.
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                showSearchSectionList(et_faq_search.getText().toString());
            }
        });
        //设置重试按钮点击事件
        tv_net_retry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Offline this only shows a toast. Online it shows the progress dialog and starts
                // a new FAQ request.
                sendNetRetryFaqReq();
            }
        });
    }

    /** 进入页面显示的view */
    private void initShowMainView() {
        //还没获取数据，就显示加载进度条
        showProgressLoadingDialog("");
        //展示主页面
        showMainView();
    }

    /**
     * Also re-run by refreshAndCloseProgressLoadingDialog, so the first view is chosen again each
     * time data is refreshed.
     */
    private void showMainView(){
        // For example, showType 2 with id "x" opens section x's FAQs, while showType 2 with a null
        // or empty id, or showType 1 with any id, opens the parent section list.
        if(showType !=2 || TextUtils.isEmpty(sectionPublishId)) { // 展示section列表
            showParentSectionList();
        } else { // 展示指定的faq列表
            showFaqList(sectionPublishId);
        }
    }


    /**
     * 显示某个section下的所有文章列表
     *
     * @param sectionId 传入SectionId
     */
    public void showFaqList(String sectionId) {
        //根据faq的sectionId从数据库中获取对应的sectionId对象
        Section section = elvaDbData.getSection(sectionId);
        //显示对应的section下的所有文章
        showFaqList(section);
    }

    /** 显示父Section列表 */
    private void showParentSectionList() {
        // When already on the UI thread, runOnUiThread runs the body at once, so the work is
        // finished before this method returns.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Offline, the local JSON FAQ file is parsed at most once (only while
                // ElvaData.isHavaLocalData is false). If data is still missing, the error layout
                // is shown only when AIBotManager.isSWLanguage is true; otherwise the database is
                // read anyway. Any exception is only printed, so the screen stays as the earlier
                // steps left it.
                try {
                    showView(ViewType.SECTIONLIST);
                    // The search box is hidden here. setShowFaqView shows it again once a list
                    // loads, and setShowNetErrView keeps it hidden.
                    rl_faq_search.setVisibility(View.GONE);
                    //判断是否有网络
                    if (!ABMqttUtil.isNetworkAvailable(FAQActivity.this)) {
                        //判断是否有JSON FAQ数据
                        if (!ElvaData.isHavaLocalData) {
                            //解析JSON FAQ数据
                            ABAimlJsonUtil.parseFaqFileLocal();
                        }
                        //再次判断是否有JSON FAQ数据
                        if (ElvaData.isHavaLocalData) {
                            //处理显示界面
                            disponseParentSectionListView();
                        } else {
                            //还是没有 FAQ数据时
                            if(AIBotManager.isSWLanguage) {
                                //显示网络错误布局界面
                                setShowNetErrView();
                            }else {
                                //处理显示界面
                                disponseParentSectionListView();
                            }
                        }
                    } else {
                        //处理显示界面
                        disponseParentSectionListView();
                    }
                } catch (Exception e) {
                    //打印异常
                    e.printStackTrace();
                }
            }
        });

    }

    /** 处理显示父Section列表视图 */
    private void disponseParentSectionListView() {
        //从数据库中获取全部父节点section对象
        sectionList = elvaDbData.getAllSection();
        //判断是否有section列表
        if (sectionList == null || sectionList.size() == 0) {
            //如果没数据，则显示网络错误布局界面
            setShowNetErrView();
        } else {
            //显示父层级的section列表界面
            showParentSectionListView();
        }
    }

    /** 显示父层级Section列表界面数据*/
    private void showParentSectionListView() {
        //设置 FAQ界面的显示与隐藏状态
        setShowFaqView();
        //刷新Section列表ListView数据
        refreshListView(ViewType.SECTIONLIST);
        //重置标识
        nextStage = FAQStage.PRIMARY;
    }

    /**
     * 显示某个section下的所有文章
     *
     * @param section 传入section对象
     */
    public void showFaqList(Section section) {
        // Same offline rules as showParentSectionList, applied to one section's FAQ list.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    //显示FAQ列表界面
                    showView(ViewType.FAQLIST);
                    rl_faq_search.setVisibility(View.GONE);
                    // Online, the database is read directly with no check for local JSON data.
                    if (!ABMqttUtil.isNetworkAvailable(FAQActivity.this)) { // 判断是否有网络
                        //判断是否有FAQ的JSON数据
                        if (!ElvaData.isHavaLocalData) {
                            //解析FAQ的JSON数据
                            ABAimlJsonUtil.parseFaqFileLocal();
                        }
                        //再次判断是否有FAQ的JSON数据
                        if (ElvaData.isHavaLocalData) {
                            //如果有FAQ的数据显示FAQ列表
                            disponseFaqListView(section);
                        } else {
                            // Without local data and with isSWLanguage false, the database is
                            // still read, and an empty result leads to the error layout in
                            // disponseFaqListView.
                            if(AIBotManager.isSWLanguage){
                                //设置显示FAQ获取网络失败的界面
                                setShowNetErrView();
                            }else{
                                //显示FAQ界面
                                disponseFaqListView(section);
                            }
                        }
                    } else {
                        //显示FAQ界面
                        disponseFaqListView(section);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /** 显示FAQ列表界面 */
    private void disponseFaqListView(Section section) {
        // A null section, for example from getSection with an unknown id, falls back to the parent
        // section list instead of the error layout.
        if (section == null) {
            disponseParentSectionListView();
        } else {
            //获取所有的FAQ列表对象
            faqList = elvaDbData.getFaqListBySectionId(section.getSectionId());
            //判断是否有FAQ列表对象
            if (faqList == null || faqList.size() == 0) { // 如果该分类下无内容
                //显示界面为FAQ网络请求失败的界面显示状态
                setShowNetErrView();
            } else {
                // An empty section shows the error layout, whose retry button sends a new FAQ
                // request rather than going back.
                showFaqListView();
            }
        }
    }

    /** 显示FAQ列表界面 */
    private void showFaqListView() {
        //设置FAQ界面的显示与隐藏状态
        setShowFaqView();
        //刷新FAQ列表ListView数据
        refreshListView(ViewType.FAQLIST);
        //重置标识
        nextStage = FAQStage.FAQMENU;
    }

    /** 设置FAQ界面的显示与隐藏状态 */
    private void showView(ViewType viewType) {
        //判断是否为FAQ的详细内容界面
        if (viewType == ViewType.FAQDETAIL) { // 如果是FAQ的详细内容界面，ListView要隐藏部分
            //判断ListView的显示与隐藏状态
            if (listViewLayout.getVisibility() != View.GONE) {
                //设置ListView为隐藏状态
                listViewLayout.setVisibility(View.GONE);
            }
        } else {
            //判断ListView的显示与隐藏状态
            if (listViewLayout.getVisibility() != View.VISIBLE) {
                //设置ListView为显示状态
                listViewLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * @param url     网页的链接
     * @param phrase  预设的内容
     * @param reqType 加载的类型
     *
     * 加载详细FAQ内容
     */
    private void displayWebViewDirect(final String url, final String phrase, final int reqType) {
        // Hides the list container first, then hands the URL to ELvaChatServiceSdk.showURL.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                //隐藏ListView布局部分，显示FAQ的详细内容界面
                showView(ViewType.FAQDETAIL);
                //判断加载类型
                if (1 == reqType) { // 发送请求
                    // With reqType 1 the phrase is passed as the fourth argument and the fifth is
                    // 1. Otherwise both are blank and 0. The last argument is 2 in both cases.
                    ELvaChatServiceSdk.showURL(url, null, "", phrase, 1, 2);
                } else {
                    //FAQ内容界面
                    ELvaChatServiceSdk.showURL(url, null, "", "", 0, 2);
                }
            }
        });
    }

    /**
     * @param viewType 展示的ListView类型
     *
     * 刷新listView数据。显示Section或者FAQ的ListView
     */
    private void refreshListView(final ViewType viewType) {
        // A new adapter is built from the list field as it stands when the Runnable runs, so the
        // list must be assigned before this call. setSelection(0) then scrolls back to the top.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    //判断是否为Section布局的LisView
                    if (viewType == ViewType.SECTIONLIST) {
                        //Section的LisView布局
                        faqListView.setAdapter(new FaqListNewAdapter(FAQActivity.this, sectionList));
                    } else {
                        //FAQ的LisView布局
                        faqListView.setAdapter(new FaqListNewAdapter(FAQActivity.this, faqList));
                    }
                    //滚动到第一项
                    faqListView.setSelection(0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * @param section_Id 父节点Section的ID标识
     *
     * 根据sectiontId显示Section布局界面的数据
     */
    public void showSubSectionList(final String section_Id) {
        // Called with a parent section's id. It either shows that section's children or, when it
        // has none, opens the FAQ web page.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // sectionList is overwritten before the empty check, so the previous level's list
                // is no longer held even when the web page is opened instead.
                try {
                    //显示Section界面
                    showView(ViewType.SECTIONLIST);
                    //根据父节点Section的ID，获取所有的子节点Section对象
                    sectionList = elvaDbData.getAllSubSections(section_Id);
                    //判断子节点section中有没有数据
                    if (sectionList == null || sectionList.size() == 0) { // 子节点为空的时候，用webview显示faq页面
                        //加载详细内容文档
                        String url = NetMQTT.getFAQsUrl();
                        // reqType 0, so no phrase is sent. nextStage is left unchanged in this
                        // branch.
                        displayWebViewDirect(url, "", 0);
                    } else { // 子节点不为空显示ListView列表
                        //显示FAQ列表
                        setShowFaqView();
                        //刷新ListView数据
                        refreshListView(ViewType.SECTIONLIST);
                        //reset标识
                        nextStage = FAQStage.SECONDARY;
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * @param faqId FAQ的ID标识
     *
     * 显示对应的faq详细内容
     */
    public void showFaq(String faqId) {
        // Opens one FAQ in WebViewActivity. Missing user data is replaced the same way as in
        // goElva: the device id for the user id, "anonymous" for the name, "-1" for the server id
        // and "0" for the parse id.
        String pic = "default_player_elva";
        //获取用户id
        String uid = ElvaServiceController.getInstance().getUserInfo().getUserId();
        // CommonUtils.isEmpty decides whether the device id is used in place of the user id.
        if (CommonUtils.isEmpty(uid)) {
            uid = ElvaServiceController.getInstance().getDeviceInfo().getDeviceId();
        }
        //获取用户名称
        String name = ElvaServiceController.getInstance().getUserInfo().getUserName();
        if (CommonUtils.isEmpty(name)) {
            name = "anonymous";
        }
        //游戏服务器id
        String serverId = ElvaServiceController.getInstance().getUserInfo().getServerId();
        if( CommonUtils.isEmpty(serverId) ) {
            serverId = "-1";
        }
        String parseId = ElvaServiceController.getInstance().getUserInfo().getParseId();
        if( CommonUtils.isEmpty(parseId) ) {
            parseId = "0";
        }

        //创建WebViewActivity页面的Intent对象，用于启动WebViewActivity
        Intent intent = new Intent(FAQActivity.this, WebViewActivity.class);
        //设置用户名
        intent.putExtra("userName", name);
        //设置用户图标
        intent.putExtra("userPic", pic);
        //设置用户id
        intent.putExtra("userId", uid);
        // Both ids always carry a value here, because of the fallbacks above.
        intent.putExtra("serverId", serverId);
        intent.putExtra("parseId", parseId);
        //设置自定义参数
        intent.putExtra("customData", customDataStr);
        // Also set in goElva, so both launched screens receive it.
        intent.putExtra("openElvaFaq", true);
        //设置加载网页信息为详细的FAQ内容
        intent.putExtra("showType", 1);
        //FAQ内容的链接地址
        intent.putExtra("url", NetMQTT.getSingleFAQUrl(faqId));
        //FAQ内容id
        intent.putExtra("faqId", faqId);
        //加载类型标识
        intent.putExtra("reqType", 0);
        //Sdk的来源以入口是哪一个入口进入的
        intent.putExtra("sourceType", 2);
        //添加联系我们按钮
        if (showContactButtonFlag == true) {
            // Each flag is added only when true, as a boolean extra. goElva sends the conversation
            // flags as the string "1" instead, so the two receivers must read different types.
            intent.putExtra("showContactButtonFlag", true);
        }
        //不添加联系我们按钮
        if (hideContactButtonFlag == true) {
            intent.putExtra("hideContactButtonFlag", true);
        }
        //显示过聊天记录
        if (showConversationFlag == true) {
            intent.putExtra("showConversationFlag", true);
        }
        //直接进入聊天列表界面
        if (directConversation == true) {
            intent.putExtra("directConversation", true);
        }
        // This activity stays on the back stack under the detail page.
        startActivity(intent);
    }

    /**
     * @param v 搜索图标
     *
     * 根据搜索框中的输入条件查询数据
     */
    public void onSearchClick(View v) {
        //获取输入框中的文本信息
        String msg = et_faq_search.getText().toString();
        // An empty box is ignored here, unlike the text watcher, where an empty query restores the
        // section list.
        if (!CommonUtils.isEmpty(msg)) {
            //显示section列表
            showSearchSectionList(msg);
        }
    }

    /**
     * @param msg 需要搜索的字符串
     *
     * 显示搜索到的FAQ列表数据
     */
    public void showSearchSectionList(final String msg) {
        // Search matches FAQ titles and contents through two database queries. Results replace
        // faqList and put nextStage at FAQMENU, so back() returns to the section list.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // An empty query clears the shared query in FaqListView.text, hides the clear
                    // icon and the not-found text, and reloads the parent section list.
                    if (CommonUtils.isEmpty(msg)) {
                        faqListView.setVisibility(View.VISIBLE);
                        tv_search_faq_not_found.setVisibility(View.GONE);
                        // A static field on FaqListView, so the query is shared with that class
                        // rather than kept per instance.
                        FaqListView.text = "";
                        iv_faq_search_clear.setVisibility(View.GONE);
                        showParentSectionList();
                        et_faq_search.setFocusable(true);
                        et_faq_search.requestFocus();
                    } else {
                        // Shown for any non-empty query, including one with no matches.
                        iv_faq_search_clear.setVisibility(View.VISIBLE);
                        FaqListView.text = msg;
                        showView(ViewType.FAQLIST);
                        // Title matches come first. Content matches, ordered by
                        // CommonUtils.byTimesOrderList, are appended after them, so an FAQ
                        // matching both appears twice before removeDuplicate runs on the combined
                        // list.
                        faqList = elvaDbData.getSearchFaqByMsg(msg);
                        List<Faq> contentList = CommonUtils.byTimesOrderList(elvaDbData.getSearchFaqContentByMsg(msg));
                        // addAll runs before the null check below, so getSearchFaqByMsg must
                        // return a non-null, modifiable list.
                        faqList.addAll(contentList);
                        if (faqList != null && faqList.size() > 0) {
                            faqListView.setVisibility(View.VISIBLE);
                            tv_search_faq_not_found.setVisibility(View.GONE);
                            // Applied only to a non-empty result, before the adapter is rebuilt.
                            faqList = CommonUtils.removeDuplicate(faqList);
                            refreshListView(ViewType.FAQLIST);
                            // The search box stays visible, since showView does not change it.
                            nextStage = FAQStage.FAQMENU;
                        } else {
                            // Only the ListView is hidden. The list container stays visible, so
                            // the not-found text can show inside it.
                            faqListView.setVisibility(View.GONE);
                            tv_search_faq_not_found.setVisibility(View.VISIBLE);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }


    /**
     * @param v 输入框上的删除按钮
     *
     * 清空搜索框中的内容
     */
    public void onSearchClearClick(View v) {
        // This setText triggers the TextWatcher, which already runs the empty-query path of
        // showSearchSectionList. The lines below repeat the same view resets directly.
        et_faq_search.setText("");
        FaqListView.text = "";
        iv_faq_search_clear.setVisibility(View.GONE);
        tv_search_faq_not_found.setVisibility(View.GONE);
        showParentSectionList();
        et_faq_search.setFocusable(true);
        et_faq_search.requestFocus();

    }

    /**
     * 点击对话框时进入聊天界面
     */
    public void onConversationShowClick(View v) {
        // directConversation opens ChatMainActivity with showType 3. Otherwise showType is 0.
        if (directConversation) {
            goElva(3);
        } else {
            goElva(0);
        }
    }

    /**
     * The parameter hides the field of the same name, so the extra sent is this value and not the
     * showType this activity was launched with.
     */
    private void goElva(int showType ) {

        Intent intent = new Intent(FAQActivity.this, ChatMainActivity.class);
        String pic = "default_player_elva";
        // Same fallbacks as in showFaq: device id, "anonymous", "-1" and "0".
        String uid = ElvaServiceController.getInstance().getUserInfo().getUserId();
        if (CommonUtils.isEmpty(uid)) {
            uid = ElvaServiceController.getInstance().getDeviceInfo().getDeviceId();
        }
        String name = ElvaServiceController.getInstance().getUserInfo().getUserName();
        if (CommonUtils.isEmpty(name)) {
            name = "anonymous";
        }
        String serverId = ElvaServiceController.getInstance().getUserInfo().getServerId();
        if( CommonUtils.isEmpty(serverId) ) {//游戏服务器id
            serverId = "-1";
        }
        String parseId = ElvaServiceController.getInstance().getUserInfo().getParseId();
        if( CommonUtils.isEmpty(parseId) ) {
            parseId = "0";
        }

        intent.putExtra("showType", showType);
        intent.putExtra("userName", name);
        intent.putExtra("userPic", pic);
        intent.putExtra("userId", uid);
        intent.putExtra("serverId", serverId);
        intent.putExtra("parseId", parseId);
        intent.putExtra("customData", customDataStr);
        intent.putExtra("openElvaFaq", true);
        if (showConversationFlag == true) {
            // Sent as the string "1" rather than as a boolean, unlike in showFaq.
            intent.putExtra("showConversationFlag", "1");
        }
        if (directConversation == true) {
            intent.putExtra("directConversation", "1");
        }

        startActivity(intent);

    }

    /**
     * Called by the FAQ push channel when an agent message arrives.
     */
    public void startSetRefreshFaqConversationTxtRedDotView() {
        // Passes the contact button and the hide flag to the inherited showContactRedDot.
        showContactRedDot(tv_faq_conversation, hideContactButtonFlag);
    }

    /**
     * @param v 返回箭头
     *
     * 点击返回箭头关闭FAQ
     */
    public void onBackArrowClick(View v) {
        // false means no inner level is left, so the activity closes itself.
        boolean rtn = back();
        if (!rtn) {
            closeSelf();
        }
    }

    /**
     * @param keyCode 按键Code
     * @param event   按键Event
     *
     * 监听返回键触发的按事件
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed only when back() changed the view. Otherwise the default handling runs.
        if (keyCode == KeyEvent.KEYCODE_BACK) { // 监控/拦截/屏蔽返回键
            boolean rtn = back();
            if (rtn) {
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /** 界面切换 */
    private boolean back() {
        //FAQ详细内容界面
        if (nextStage == FAQStage.FAQDETAIL && faqList.size() > 0) {
            //显示FAQ列表界面详细内容更换成列表
            showView(ViewType.FAQLIST);
            //刷新FAQ列表
            refreshListView(ViewType.FAQLIST);
            //reset标识
            nextStage = FAQStage.FAQMENU;
            // Only reached when faqList is non-empty. This branch rebinds the FAQ list and moves
            // to FAQMENU.
            return true;
        } else if (nextStage == FAQStage.FAQMENU && sectionList.size() > 0) {
            //清空搜索框数据
            FaqListView.text = "";
            //显示搜索框
            rl_faq_search.setVisibility(View.VISIBLE);
            //获取第一个Section
            Section section = sectionList.get(0);
            //显示Section列表界面
            showView(ViewType.SECTIONLIST);
            //刷新SectionLIst
            refreshListView(ViewType.SECTIONLIST);
            //判断是否为父section
            if (section.getIsParentSection()) {
                //reset标识
                nextStage = FAQStage.PRIMARY;
                // The return to sections reuses the list already held in sectionList without
                // querying again. If its first entry is a parent section, the stage becomes
                // PRIMARY.
                return true;
            } else {
                //reset标识
                nextStage = FAQStage.SECONDARY;
                // For example, parent A, then sub-section list (SECONDARY), then a tapped
                // sub-section's FAQs (FAQMENU). Back re-shows the sub-sections, their first entry
                // is not a parent, so the stage returns to SECONDARY.
                return true;
            }
        } else if (nextStage == FAQStage.SECONDARY && sectionList.size() > 0) {
            // 显示父层级section列表
            showParentSectionList();
            //判断是否为父section
            if (!sectionList.get(0).getIsParentSection()) {
                //reset标识
                nextStage = FAQStage.PRIMARY;
                // back() runs on the UI thread, so the body of showParentSectionList has already
                // run and, when data was found, sectionList already holds the getAllSection list
                // by the time get(0) is read. Returning false here makes the caller close the
                // activity anyway.
                return false;
            } else {
                //reset标识
                nextStage = FAQStage.PRIMARY;
                // The parent list has been requested, and the event is consumed.
                return true;
            }
        }
        // Reached in PRIMARY or when the needed list is empty. For example, after a launch with
        // showType 2 straight into a FAQ list, sectionList is still the empty initial list, so the
        // first back closes the activity.
        return false;
    }

    /**
     * 刷新并关闭进度条
     */
    public void refreshAndCloseProgressLoadingDialog() {
        // Dismisses the dialog, shows the search box, and then re-runs the first-view choice from
        // the launch extras. A later empty result can still hide the search box through
        // setShowNetErrView.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    dismissProgressLoadingDialog();
                    rl_faq_search.setVisibility(View.VISIBLE);
                    //显示主界面
                    showMainView();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /** 设置faq网络请求失败的界面显示状态*/
    private void setShowNetErrView() {
        //关闭进度条
        dismissProgressLoadingDialog();
        //隐藏查询布局
        rl_faq_search.setVisibility(View.GONE);
        //隐藏Faq ListView
        faqListView.setVisibility(View.GONE);
        //显示网络错误布局
        ll_faq_net_err.setVisibility(View.VISIBLE);
    }

    /** 设置FAQ界面的显示与隐藏状态 */
    private void setShowFaqView() {
        //关闭进度条
        dismissProgressLoadingDialog();
        //显示查询布局
        rl_faq_search.setVisibility(View.VISIBLE);
        //显示Faq ListView
        faqListView.setVisibility(View.VISIBLE);
        //隐藏网络错误布局
        ll_faq_net_err.setVisibility(View.GONE);
    }

    /**faq网络请求*/
    private void sendNetRetryFaqReq() {
        //判断设备是否有网络
        if (!ABMqttUtil.isNetworkAvailable(FAQActivity.this)) {
            // Offline, only the toast appears. The error layout stays, and no progress dialog is
            // shown.
            Toast.makeText(FAQActivity.this,
                    getString(ResUtils.getId(this, "string", "ab_net_desc")),
                    Toast.LENGTH_SHORT).show();
        } else {
            //显示进度条
            showProgressLoadingDialog("");
            //发送FAQ请求
            ABAimlJsonUtil.sendFaqTask();
        }
    }

    /**关闭进度条*/
    public void dismissProgressLoadingDialog() {
        // A no-op when the dialog is absent or already hidden, so the many callers can invoke it
        // without tracking its state.
        if (null != progressDialog && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**显示进度条*/
    public void showProgressLoadingDialog(String message) {
        // If the dialog is already showing, nothing changes, including its message.
        if (null != progressDialog && !progressDialog.isShowing()) {
            progressDialog.show(message);
        }
    }

    /**
     * 刘海屏的适配
     */
    private void notchAdapter() {
        //获取手机的品牌
        String deviceBrand = ABNotchPhoneUtils.getDeviceBrand();
        // The brand strings are compared exactly, case included. Known brands get type 1 to 4
        // whatever the API level, and other brands get type 0 with a generic check only on API 28
        // or newer. For example, an unlisted brand on API 27 keeps type 0 and isNotch false.
        if ("vivo".equals(deviceBrand)) {
            type = 1;
            //判断是否有刘海
            isNotch = ABNotchPhoneUtils.HasNotchVivo(this);
        } else if ("HUAWEI".equals(deviceBrand) || "HONOR".equals(deviceBrand)) {
            type = 2;
            //判断是否有刘海
            isNotch = ABNotchPhoneUtils.hasNotchAtHuawei(this);
        } else if ("OPPO".equals(deviceBrand)) {
            type = 3;
            //判断是否有刘海
            isNotch = ABNotchPhoneUtils.HasNotchOPPO(this);
        } else if ("Xiaomi".equals(deviceBrand)) {
            type = 4;
            //判断是否有刘海
            isNotch = ABNotchPhoneUtils.HasNotchXiaoMi(this);
        } else if (Build.VERSION.SDK_INT >= 28) {
            type = 0;
            //判断是否有刘海
            isNotch = ABNotchPhoneUtils.hasNotchOther(this);
        }
        //有刘海，则解决刘海与系统管理间重叠问题
        ABNotchPhoneUtils.onConfigurationChanged(FAQActivity.this, isNotch,
                type, ll_faq_layout);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The locale is reapplied from the user language, and the notch padding is recomputed with
        // the isNotch and type values found once in onCreate.
        super.onConfigurationChanged(newConfig);
        //设置语言
        ResUtils.setResourcesByLocale(FAQActivity.this, ABMobileUtil.getDefaultForLocalLanguage(ElvaData.getInstance().getUserLanguage()));
        //横竖屏切换中，刘海屏适配
        ABNotchPhoneUtils.onConfigurationChanged(FAQActivity.this, isNotch,
                type, ll_faq_layout);
        
    }

    @Override
    protected void onResume() {
        // The flag is written from the main thread, so it cannot interleave with onDestroy.
        super.onResume();
        // The flag is set again 1000 ms after resume. A Timer thread passes the write to the UI
        // thread, where it is skipped once the activity is destroyed.
        // Each resume creates a new Timer.
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // destroyed is written in onDestroy on the same UI thread, so a write
                        // queued before destroy but run after it reads true and is skipped.
                        if (!destroyed) {
                            ElvaData.isInSDKPageView = true;
                        }
                    }
                });
            }
        };
        Timer timer = new Timer();
        // A one-shot run after the delay.
        timer.schedule(task, 1000);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Set before the flag is cleared, so any queued resume task cannot set it back to true
        // afterwards.
        destroyed = true;
        ElvaData.isInSDKPageView = false;
    }
}
