/*
 * Bridges the native transport and ABKCPMqtt: native methods add publish topics, connect, publish
 * and log out, while two callbacks receive a publish status or an incoming message from the native
 * side. mqttType tracks the connection: -1 waiting for the first status, 0 connected, 1
 * reconnecting. A one-shot 5-second timer requests a new connection if the state has not reached
 * 0.
 */
package com.miraro.chatbot.mqtt;

import android.util.Log;

import com.miraro.chatbot.utils.ABMqttUtil;

import java.util.Timer;
import java.util.TimerTask;

public class ABKCPMqttHelper {

    /**
     * Also written by ABKCPMqtt and read by MyTimerTask.
     */
    public static int mqttType = -1;

    private static ABKCPMqttHelper mABKCPMqttHelper;

    private Timer mTimer;
    private MyTimerTask mTimerTask;

    private ABKCPMqttHelper(){}

    public native String kcpMqttAddPubTopics(String pubTopicsStr);

    public native String kcpMqttConnection(String appKey,String topicStr,String hostName,int portNum);

    public native String kcpMqttSendMsg(String topicStr,String msgPublic);

    public native String kcpMqttLogout(String str1,String str2);

    public static ABKCPMqttHelper getInstance() {
        if( null == mABKCPMqttHelper )
            mABKCPMqttHelper = new ABKCPMqttHelper();
        return mABKCPMqttHelper;
    }

    //该方法为jni调用java 的方法。
    public void kcpMqttReceviePublishStatus(int status){
        Log.e("Elva", "C++回调Java彻底成功。。。kcpMqttRecevieMsg status:" + status);
        // Any other status, or status 1 arriving when the state is not -1, counts as failure and
        // triggers a new connection request.
        if( status == 1 && mqttType == -1) {
            mqttType = 0;
            ABKCPMqtt.connected = true;
            ABKCPMqtt.getInstance().sendLoginCommand();
        }else {
            mqttType = 1;
            ABKCPMqtt.connected = false;
            ABKCPMqtt.getInstance().sendNetMqttConnReq();
            Log.e("Elva", "C++回调Java彻底成功。。。kcpMqttRecevieMsg status:" + status);
        }


    }

    public void kcpMqttRecevieMsg(String topic,byte[] bytesdata){
        try{
            // The payload is decoded as UTF-8 and parsed together with its topic into the map that
            // onResponse routes; any exception is printed and the message is dropped.
            String data = new String(bytesdata, "UTF-8");
            Log.e("Elva","C++回调Java彻底成功。。。kcpMqttRecevieMsg topic:"+topic+"  data:"+data);
            ABKCPMqtt.getInstance().onResponse(ABMqttUtil.getKcpMqttPublishResult(topic,data));
        }catch (Exception e){
            e.printStackTrace();
        }

    }


    /**
     * Runs once. If the state is still pending or reconnecting, it requests a new connection, and
     * it cancels its own timer if it is still the current task.
     */
    private static class MyTimerTask extends TimerTask{

        @Override
        public void run() {
            if( mqttType == -1 || mqttType == 1  ) {
                ABKCPMqtt.connected = false;
                mqttType = 1;
                ABKCPMqtt.getInstance().sendNetMqttConnReq();
            }
            ABKCPMqttHelper helper = ABKCPMqttHelper.getInstance();
            if( helper.mTimerTask == this )
                helper.cancelRunConnStatusTask();
         }
    }


    public void startRunConnStatusTask(){
        try{
            // The old timer and task are cancelled before being replaced.
            cancelRunConnStatusTask();
            mTimer = null;
            mTimerTask = null;
            mTimer = new Timer();
            mTimerTask = new MyTimerTask();
            // 定时器  此处第二个参数为多久后开始执行
            mTimer.schedule(mTimerTask,5000L);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Both fields are nulled here, so repeated calls do nothing further.
     */
    public void cancelRunConnStatusTask(){
        if( null != mTimerTask ) {
            mTimerTask.cancel();
            mTimerTask = null;
        }
        if( null != mTimer ) {
            mTimer.cancel();
            mTimer.purge();
            mTimer = null;
        }
    }

}
