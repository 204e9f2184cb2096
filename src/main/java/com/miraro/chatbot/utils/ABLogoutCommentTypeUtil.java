/*
 * Decides which comment-type code to send when a chat session is closed, and runs a ping or
 * traceroute network check when configured tags match. getLogoutCommentType reads the shared
 * static star, url-click and url-submit flags, then scans each ChatMsg's comment status, url2 flag
 * and action flag to pick a string code. For diagnostics, parseNetworkCheckSetting fills NetMQTT's
 * traceroute and ping tag lists from JSON. startCheckInitNetwork or startCheckNetwork then match
 * those lists against initial tags or message tags, try traceroute before ping, and probe the
 * controller's address with its scheme stripped. Probe results may pass through an SDK callback,
 * then show a confirm dialog on the UI thread; accepting it sends the log as a conversation
 * message and starts an upload thread.
 */
package com.miraro.chatbot.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Toast;

import com.miraro.chatbot.ChatMainActivity;
import com.miraro.chatbot.bot.SendChatMsgNetworkTask;
import com.miraro.chatbot.controller.ElvaServiceController;
import com.miraro.chatbot.core.mqtt.NetMQTT;
import com.miraro.chatbot.model.ChatMsg;
import com.miraro.chatbot.netping.NetworkPingLogger;
import com.miraro.chatbot.netping.Ping;
import com.miraro.chatbot.netping.TraceRoute;
import com.miraro.chatbot.op.ChatMainFragment;
import com.miraro.chatbot.sdk.ELvaChatServiceSdk;
import com.miraro.chatbot.view.ChatServiceActivity;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * 判断退出会话时发送的评论类型，并处理网络诊断
 */
public  class  ABLogoutCommentTypeUtil {

	//发送logout信息时需要的评论type
	public static String logoutCommentType_star="0";//星评
	/**
	 * Mutable static shared by all callers; getFaqType and getFormType treat only the value "7" as
	 * meaning a url was clicked.
	 */
	public static String logoutCommentType_url_click="0";//url点击
	/**
	 * Only "8" counts as submitted, and it is tested before the click flag, so a submit wins when
	 * both flags are set.
	 */
	public static String logoutCommentType_url_submit="0";//url提交


	// 网络诊断 0、默认 1、traceroute 2、ping
	public static final int NETWORK_DEFAULT_TYPE=0;
    /**
     * These values travel as showType into showNetworkPingDialog and then into the conversation
     * message.
     */
    public static final int NETWORK_TRACEROUTE_TYPE=1;
	public static final int NETWORK_PING_TYPE=2;

    /**
     * Average ping time in the probe's units; only an average strictly below this counts as good.
     * For example, avg 120 shows the OK toast, while avg 300 or more leads to the dialog path.
     */
    private static final float NETWORK_PING_GOOD_VALUE = 300;

    private static final String NETWORK_PING_TAGS="network,ping";
    private static final String NETWORK_TRACEROUTE_TAGS="network,traceroute";
    /**
     * JSON keys that parseNetworkCheckSetting reads from the network check setting string.
     */
    private static final String NETWORK_PING="ping";
    private static final String NETWORK_TRACEROUTE="traceroute";
    /**
     * Scheme prefixes that getRealNetworkPingIP removes before probing.
     */
    private static final String NETWORK_HTTPS="https://";
    private static final String NETWORK_HTTP="http://";
    //是否show 诊断窗口  true don't show
    public static  boolean isAlertDialogShowing= false;


	/**
	 * 判断是否发送哪种评论内容
	 */
	public static String getLogoutCommentType(ArrayList<ChatMsg> msgDataList){
		// Start from the star value; it is returned unchanged when it isn't "3" and the list is
		// null or holds fewer than two messages.
		String logoutCommentType=logoutCommentType_star;
		// Only "3" selects the star-rating type, and then the message list is not examined at all.
		boolean isStarFlag=logoutCommentType_star.equals("3");
		if(isStarFlag){//满足这个条件显示星评
			logoutCommentType=logoutCommentType_star;
		}else{//判断是否有faq分支
			// Null lists and lists with 0 or 1 messages skip the FAQ/form scan and keep the
			// default.
			if(msgDataList!=null && msgDataList.size()>1){
				boolean isHaveFaq=isHaveFaq(msgDataList);
				if(isHaveFaq){//有faq分支
					logoutCommentType = getFaqType(msgDataList);
				}else{//无faq分支
					logoutCommentType=getFormType(msgDataList);
				}
			}
		}
		return logoutCommentType;
	}

	/**
	 * 获取是否有faq的分支 true代表有 false代表没有
	 */
	private static boolean isHaveFaq(ArrayList<ChatMsg> msgDataList) {
		int size=msgDataList.size();
		for (int i = 0; i < size; i++) {
			ChatMsg mChatMsg=msgDataList.get(i);
			// Any of statuses 1, 2 or 3 marks an FAQ branch; the scan stops at the first match,
			// and all other status values are ignored.
			if(1==mChatMsg.getCommentStatus() || 2==mChatMsg.getCommentStatus() || 3==mChatMsg.getCommentStatus()){
				return true;
			}
		}
		return false;
	}

	/**
	 * 有faq分支时，根据不支持、url提交、url点击和支持的情况返回评论类型
	 * @param msgDataList
	 * @return 2、8、7、1 或 5
	 */
	private static String getFaqType(ArrayList<ChatMsg> msgDataList) {
		// The order of checks sets the priority: a status-3 message gives "2", then url submit
		// "8", then url click "7", then a status-2 message "1", else "5". For example, a list
		// containing status 2 with the click flag at "7" returns "7".
		boolean isHavaOpposition=isHaveOpposition(msgDataList);
		if(isHavaOpposition){//有不支持
			return "2";
		}
		if(logoutCommentType_url_submit.equals("8")){
			return "8";
		}
		if(logoutCommentType_url_click.equals("7")){
			return "7";
		}
		boolean isHavaSupport=isHaveSupport(msgDataList);
		if(isHavaSupport){
			return "1";
		}
		return "5";
	}


	/**
	 * 遍历是faq分支中是否有点击的几个不支持
	 * @param msgDataList
	 * @return true 有不支持
	 */
	private static boolean isHaveOpposition(ArrayList<ChatMsg> msgDataList) {
		int size=msgDataList.size();
		for (int i = 0; i < size; i++) {
			ChatMsg mChatMsg=msgDataList.get(i);
			// Status 3 is what counts as an opposition vote here; one such message is enough.
			if(3==mChatMsg.getCommentStatus()){
				return true;
			}
		}
		return false;
	}

	/**
	 * 查看是否有点击过支持的操作
	 * @param msgDataList
	 * @return true 有支持
	 */
	private static boolean isHaveSupport(ArrayList<ChatMsg> msgDataList) {
		int size=msgDataList.size();
		for (int i = 0; i < size; i++) {
			ChatMsg mChatMsg=msgDataList.get(i);
			// Status 2 is the support vote; it is consulted only after opposition and both url
			// flags have failed.
			if(2==mChatMsg.getCommentStatus()){
				return true;
			}
		}
		return false;
	}

	/**
	 * 如果无faq分支，则判断url提交8、url点击7，否则判断是否有表单，再判断是否有action。
	 * @param msgDataList
	 * @return 8、7、4、6，都不满足则为0
	 */
	private static String getFormType(ArrayList<ChatMsg> msgDataList) {
		// Same url priority as the FAQ path, then a message with url2Flag 1 gives "4", then one
		// with actionFlag 1 gives "6", and otherwise "0".
		String logoutCommentType="0";
		if(logoutCommentType_url_submit.equals("8")){
			return "8";
		}
		if(logoutCommentType_url_click.equals("7")){
			return "7";
		}
		boolean isHaveForm=isHaveForm(msgDataList);
		if(isHaveForm){//有表单 显示类型4
			return "4";
		}
		boolean isHaveAction=isHaveAction(msgDataList);
		if(isHaveAction){
			return "6";
		}
		return logoutCommentType;
	}

	/**
	 * 遍历faq分支无分支时是否有表单
	 * @param msgDataList
	 */
	private static boolean isHaveForm(ArrayList<ChatMsg> msgDataList) {
		int size=msgDataList.size();
		for (int i = 0; i < size; i++) {
			ChatMsg mChatMsg=msgDataList.get(i);
			// Only url2Flag equal to 1 counts as a form; any other value is ignored.
			if(1==mChatMsg.getUrl2Flag()){
				return true;
			}
		}
		return false;
	}
	/**
	 * 遍历判断是否有点击6的时候
	 * @param msgDataList
	 */
	private static boolean isHaveAction(ArrayList<ChatMsg> msgDataList) {
		int size=msgDataList.size();
		for (int i = 0; i < size; i++) {
			ChatMsg mChatMsg=msgDataList.get(i);
			if(1==mChatMsg.getActionFlag()){
				return true;
			}
		}
		return false;
	}



    //--初始化请求网络诊断检测参数集合----------------------------------------------------------------

    /**
     * 解析 networkCheckSetting 参数
     * @param networkCheckSetting 网络诊断参数
     */
    public static void parseNetworkCheckSetting(String networkCheckSetting){
        // A null or empty setting leaves both NetMQTT tag lists as they were.
        if(!CommonUtils.isEmpty(networkCheckSetting)){
            try {
                // Expects a JSON object whose traceroute and ping values are strings, each turned
                // into a tag list by CommonUtils.getStrToList.
                JSONObject json=new JSONObject(networkCheckSetting);
                String traceroute=json.optString(ABLogoutCommentTypeUtil.NETWORK_TRACEROUTE);
                String ping=json.optString(ABLogoutCommentTypeUtil.NETWORK_PING);
                // optString yields an empty string for a missing key, so a missing key leaves that
                // list unchanged rather than clearing it.
                if(!CommonUtils.isEmpty(traceroute)){
                    NetMQTT.setNetworkTracerouteTagsList(CommonUtils.getStrToList(traceroute));
                }
                if(!CommonUtils.isEmpty(ping)){
                    NetMQTT.setNetworkPingTagsList(CommonUtils.getStrToList(ping));
                }
            } catch (Exception e) {
                // Malformed JSON is only printed; nothing is rethrown to the caller.
                e.printStackTrace();
            }
        }

    }



    //--判断并请求网络诊断----------------------------------------------------------------

    /**
     * 进入sdk计算初始标签是否弹出诊断窗口
     * @param activity
     */
    public static void startCheckInitNetwork(Activity activity){
        // Traceroute is checked first. Ping is considered only when traceroute isn't started,
        // either because no tag matched or because a traceroute chat was already sent.
        boolean isInitHaveNetworkTracerouteTags=isInitHaveNetworkTracerouteTags();
        // The already-sent flags live in NetMQTT and block repeat probes of the same kind; this
        // class only reads them.
        if(isInitHaveNetworkTracerouteTags && !NetMQTT.isAlreadySendChatTraceroute){
            System.out.println("network++ 存在网络标签和从未发送过客诉是 请求init_traceroute");

            startReqNetworkTraceroute(activity);
        }else{
            boolean isInitHaveNetworkPingTags=isInitHaveNetworkPingTags();
            if(isInitHaveNetworkPingTags && !NetMQTT.isAlreadySendChatPing){
                System.out.println("network++ 存在网络标签和从未发送过客诉是 请求init_Ping");

                startReqNetworkPing(activity);
            }
        }
    }

    /**
     * 检测是否请求网络诊断流程
     * @param activity
     * @param list ChatMsg 集合
     */
    public static void startCheckNetwork(Activity activity,ArrayList<ChatMsg> list){
        // Same decision as the init check, but matched against the tag names carried by the chat
        // messages.
        boolean isHaveNetworkTracerouteTags=isHaveNetworkTracerouteTags(list);
        if(isHaveNetworkTracerouteTags && !NetMQTT.isAlreadySendChatTraceroute){
            System.out.println("network++ 存在网络标签和从未发送过客诉是 请求traceroute");

            startReqNetworkTraceroute(activity);
        }else{
            boolean isHaveNetworkPingTags=isHaveNetworkPingTags(list);
            if(isHaveNetworkPingTags && !NetMQTT.isAlreadySendChatPing){
                System.out.println("network++ 存在网络标签和从未发送过客诉是 请求Ping");

                startReqNetworkPing(activity);
            }
        }
    }



    /**
     * 判断是否有可以处理的traceroute标签
     */
    private static boolean isInitHaveNetworkTracerouteTags(){
        // Both lists must be non-null and non-empty. The nested loops compare every init tag with
        // every configured tag case-insensitively and skip empty entries, so an init tag "Network"
        // matches a configured "network".
        if(NetMQTT.getNetworkTracerouteTagsList()!=null && NetMQTT.getNetworkTracerouteTagsList().size()>0
                && NetMQTT.getInitNetworkTagsList()!=null && NetMQTT.getInitNetworkTagsList().size()>0){
            int listSize=NetMQTT.getInitNetworkTagsList().size();
            for (int i = 0; i < listSize; i++) {
                String initTagName=NetMQTT.getInitNetworkTagsList().get(i);
                if(!CommonUtils.isEmpty(initTagName)){
                    int networkTagSize=NetMQTT.getNetworkTracerouteTagsList().size();
                    for (int j = 0; j < networkTagSize; j++) {
                        String networkTagName=NetMQTT.getNetworkTracerouteTagsList().get(j);
                        if(!CommonUtils.isEmpty(networkTagName) && networkTagName.equalsIgnoreCase(initTagName)){
                            return true;
                        }

                    }
                }
            }
        }
        return false;
    }

    /**
     * 判断是否有可以处理的ping的标签
     */
    private static boolean isInitHaveNetworkPingTags(){
        // Mirrors the traceroute matcher, but against the ping tag list.
        if(NetMQTT.getNetworkPingTagsList()!=null && NetMQTT.getNetworkPingTagsList().size()>0
                && NetMQTT.getInitNetworkTagsList()!=null && NetMQTT.getInitNetworkTagsList().size()>0){
            int listSize=NetMQTT.getInitNetworkTagsList().size();
            for (int i = 0; i < listSize; i++) {
                String initTagName=NetMQTT.getInitNetworkTagsList().get(i);
                if(!CommonUtils.isEmpty(initTagName)){
                    int networkTagSize=NetMQTT.getNetworkPingTagsList().size();
                    for (int j = 0; j < networkTagSize; j++) {
                        String networkTagName=NetMQTT.getNetworkPingTagsList().get(j);
                        if(!CommonUtils.isEmpty(networkTagName) && networkTagName.equalsIgnoreCase(initTagName)){
                            return true;
                        }

                    }
                }
            }
        }
        return false;
    }




    /**
     * 检测traceroute标签
     * @param list   ChatMsg 集合
     */
    private static boolean isHaveNetworkTracerouteTags(ArrayList<ChatMsg> list){
        if(NetMQTT.getNetworkTracerouteTagsList()!=null && NetMQTT.getNetworkTracerouteTagsList().size()>0
                && list!=null && list.size()>0){
            int listSize=list.size();
            for (int i = 0; i < listSize; i++) {
                ChatMsg chatMsg=list.get(i);
                // Null messages and messages without a tag name are skipped, so they never trigger
                // a probe.
                if(chatMsg!=null && !CommonUtils.isEmpty(chatMsg.getTagName())){
                    String tagName=chatMsg.getTagName();
                    int networkTagSize=NetMQTT.getNetworkTracerouteTagsList().size();
                    for (int j = 0; j < networkTagSize; j++) {
                        String networkTagName=NetMQTT.getNetworkTracerouteTagsList().get(j);
                        if(!CommonUtils.isEmpty(networkTagName) && networkTagName.equalsIgnoreCase(tagName)){
                            return true;
                        }

                    }
                }
            }
        }
        return false;
    }




    /**
     * 检测ping标签
     * @param list   ChatMsg 集合
     */
    private static boolean isHaveNetworkPingTags(ArrayList<ChatMsg> list){
        if(NetMQTT.getNetworkPingTagsList()!=null && NetMQTT.getNetworkPingTagsList().size()>0
                && list!=null && list.size()>0){
            int listSize=list.size();
            for (int i = 0; i < listSize; i++) {
                ChatMsg chatMsg=list.get(i);
                if(chatMsg!=null && !CommonUtils.isEmpty(chatMsg.getTagName())){
                    String tagName=chatMsg.getTagName();
                    int networkTagSize=NetMQTT.getNetworkPingTagsList().size();
                    for (int j = 0; j < networkTagSize; j++) {
                        String networkTagName=NetMQTT.getNetworkPingTagsList().get(j);
                        if(!CommonUtils.isEmpty(networkTagName) && networkTagName.equalsIgnoreCase(tagName)){
                            return true;
                        }

                    }
                }
            }
        }
        return false;
    }





    /**
     * 请求网络诊断TraceRoute
     * @param activity
     */
    private static void startReqNetworkTraceroute(final Activity activity){
        // The address comes from the controller; if it is null or empty after the scheme is
        // stripped, no probe is started and nothing is shown.
        String networkPingIP=getRealNetworkPingIP(ElvaServiceController.getInstance().getNetworkPingIP());
        //判断IP准备
        if(!CommonUtils.isEmpty(networkPingIP)){
            try {
                TraceRoute.start(networkPingIP, new NetworkPingLogger(), new TraceRoute.Callback() {
                    @Override
                    public void complete(final TraceRoute.Result result) {
                        System.out.println("network++ TraceRoute类型");
                        // Labels the later outgoing message through shared NetMQTT fields before
                        // the result is handled; the ping callback overwrites these same fields.
                        NetMQTT.networkPingChatTag="network,traceroute";
                        NetMQTT.networkCheckTypeMsg="traceroute";
                        // The result handler posts any dialog through runOnUiThread, so it works
                        // whichever thread TraceRoute calls back on.
                        startNetwrokTracerouteCallbackResult(result,activity,NETWORK_TRACEROUTE_TYPE);
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }


    /**
     * 请求网络诊断ping
     * @param activity
     */
    private static void startReqNetworkPing(final Activity activity){
        // Uses the same address resolution as traceroute, so an empty address silently skips the
        // ping as well.
        String networkPingIP=getRealNetworkPingIP(ElvaServiceController.getInstance().getNetworkPingIP());
        //判断IP准备
        if(!CommonUtils.isEmpty(networkPingIP)){
            try {
                Ping.start(networkPingIP, 5, new NetworkPingLogger(), new Ping.Callback() {
                    @Override
                    public void complete(final Ping.Result result) {
                        System.out.println("network++ ping类型");
                        // Sets the same shared tag and type fields as the traceroute path, but
                        // with the ping values.
                        NetMQTT.networkPingChatTag="network,ping";
                        NetMQTT.networkCheckTypeMsg="ping";
                        startNetwrokPingCallbackResult(result,activity,NETWORK_PING_TYPE);
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }


    /**
     * network 检测地址转换
     * @param ip
     */
    private static String getRealNetworkPingIP(String ip){
        if(!CommonUtils.isEmpty(ip)){
            //替换域名（https）
            if(ip.contains(NETWORK_HTTPS)){
                ip=ip.replace(NETWORK_HTTPS, "");
            }
            //替换域名（http）
            if(ip.contains(NETWORK_HTTP)){
                ip=ip.replace(NETWORK_HTTP, "");
            }
        }
        return ip;
    }


    /**
     * traceroute 类型网络诊断请求返回结果的处理方法
     */
    private static void startNetwrokTracerouteCallbackResult(TraceRoute.Result result,Activity actiivty, int showType){
        // A null result is ignored. Unlike ping, a traceroute result has no quality check and
        // always reaches the callback or the dialog.
        if(result!=null){
            String net_log=result.content();
            ELvaChatServiceSdk.OnNetworkPingCallback networkPingCallback=ElvaServiceController.getInstance().getOnNetworkPingCallback();
            if(networkPingCallback!=null){
                //traceroute 类型诊断
               boolean isSendChatFlag=networkPingCallback.onNetworkPingResult(net_log);
               if(isSendChatFlag){
                   showNetworkPingDialog(actiivty,net_log, showType);
               }
            }else{
                showNetworkPingDialog(actiivty,net_log,showType);
            }
        }
    }


    /**
     * ping 类型网络诊断请求返回结果的处理方法
     */
    private static void startNetwrokPingCallbackResult(Ping.Result result,Activity actiivty, int showType){
        if(result!=null){
            // Only a bad average (300 or more) goes on to the callback and dialog; a good average
            // ends here after the OK toast.
            boolean isNetworkGood=isNetworkGood(actiivty,result.avg);
            //网络不好时才弹窗
            if(!isNetworkGood){
                ELvaChatServiceSdk.OnNetworkPingCallback networkPingCallback=ElvaServiceController.getInstance().getOnNetworkPingCallback();
                if(networkPingCallback!=null){
                    // The raw ping result text, not a summary, is what the callback sees and what
                    // the dialog would send.
                    boolean isSendChatFlag=networkPingCallback.onNetworkPingResult(result.result);
                    if(isSendChatFlag){
                        showNetworkPingDialog(actiivty,result.result, showType);
                    }
                }else{
                    showNetworkPingDialog(actiivty,result.result, showType);
                }
            }
        }
    }


    /**
     * Ping 通状态 处理
     * @return true 网络良好 不会出现对话框
     */
    private static boolean  isNetworkGood(final Activity activity,float avg){

        System.out.println("network++ avg:"+avg);
        if(NETWORK_PING_GOOD_VALUE>avg){
            // The toast is posted to the UI thread because this runs inside the probe's completion
            // callback.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    //ping 通弹出吐司
                    Toast.makeText(activity, activity.getString(ResUtils.getId(activity,"string","network_ping_ok")), Toast.LENGTH_SHORT).show();
                }
            });
            return true;
        }
        return false;
    }



    /**
     * 显示网络诊断
     * @param activity
     * @param net_log
     * @param showType 0、默认 1、traceroute 2、ping
     */
    private static void showNetworkPingDialog(final Activity activity,final String net_log,final int showType){
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                //true don't show
                if(!isAlertDialogShowing){
                    isAlertDialogShowing=true;
                    AlertDialog.Builder alertdialogbuilder= new AlertDialog.Builder(activity);
                    alertdialogbuilder.setMessage(activity.getString(ResUtils.getId(activity,"string","network_ping")));
                    alertdialogbuilder.setPositiveButton(activity.getString(ResUtils.getId(activity, "string", "mark_yes")), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Yes sends the diagnostic log into the conversation before
                            // dismissing; No only dismisses.
                            disponseConversationNetworkPingData(net_log,showType);
                            dialog.dismiss();
                        }
                    });
                    alertdialogbuilder.setNegativeButton(activity.getString(ResUtils.getId(activity, "string", "mark_no")), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                            dialog.dismiss();
                        }
                    });
                    AlertDialog alertdialog = alertdialogbuilder.create();
                    alertdialog.show();
                    // The listener is attached after show(), but it still fires on every later
                    // dismissal and resets the flag for the next probe.
                    alertdialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            isAlertDialogShowing=false;
                        }
                    });

                }

            }
        });
    }


    /**
     * 处理会话记录网络诊断信息
     * @param playerQuestion
     * @param showType
     */
    private static void disponseConversationNetworkPingData(String playerQuestion,int showType){
        ChatMainActivity chatActivity=ChatServiceActivity.getChatActivity();
        ChatMainFragment chatFragment=ChatServiceActivity.getChatFragment();
        // If both the activity and the fragment exist, each receives the message and starts its
        // own upload thread, so two uploads can run.
        if(chatActivity!=null || chatFragment!=null){
            if(chatActivity!=null){
                // The log is passed as the question text, with the current epoch milliseconds as a
                // string timestamp and showType telling ping from traceroute.
                chatActivity.doSendConversationNetworkPingMsg("0",playerQuestion,
                        String.valueOf(System.currentTimeMillis()),showType);
                //上传服务
                Thread csend = new Thread(new SendChatMsgNetworkTask());
                csend.start();
            }
            if(chatFragment!=null){
                chatFragment.doSendConversationNetworkPingMsg("0",playerQuestion,
                        String.valueOf(System.currentTimeMillis()),showType);
                //上传服务
                Thread csend = new Thread(new SendChatMsgNetworkTask());
                csend.start();
            }
        }
    }



    //--结束判断并请求网络诊断----------------------------------------------------------------

}
