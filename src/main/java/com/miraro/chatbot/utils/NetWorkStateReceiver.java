/*
 * Handles network-change broadcasts. When the network is available and the controller reports it
 * is not connected, a reconnect is started through ABMqttUtil. When the network is lost, the open
 * chat hosts show their loading state, the controller is marked not connected, NetMQTT's
 * reconnect-started flag is cleared and the MQTT session is logged out.
 */
package com.miraro.chatbot.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.miraro.chatbot.ChatMainActivity;
import com.miraro.chatbot.controller.ElvaServiceController;
import com.miraro.chatbot.core.mqtt.NetMQTT;
import com.miraro.chatbot.op.ChatMainFragment;
import com.miraro.chatbot.view.ChatServiceActivity;

/**
 * @ClassName: NetWorkStateReceiver
 * @Description: 网络监听广播
 */
public class NetWorkStateReceiver extends BroadcastReceiver {

    public void onReceive(Context context, Intent intent) {
        NetworkServiceManager netWorkConnect = new NetworkServiceManager(
                context);
        if (netWorkConnect.isNetworkAvailable()) {
            Log.e("Elva", "Network is good now!");
            if(ElvaServiceController.getInstance().isNotConnected()){
    			Log.e("Elva", "reconnecting!!!");
    			ABMqttUtil.autoReconnectServer();
    		}
        } else {
        	ChatMainActivity activity = ChatServiceActivity.getChatActivity();
            ChatMainFragment fragment = ChatServiceActivity.getChatFragment();
        	if (activity != null) {
        		activity.setShowProgressBarLoading();
        	}

            if (fragment != null) {
                fragment.setShowProgressBarLoading();
            }
        	  	
        	Log.e("Elva", "Network Lost!");
			// Marking the controller not connected means the next broadcast with the network
			// available sees isNotConnected() as true and takes the reconnect branch.
			ElvaServiceController.getInstance().setIsNotConnected(true);
        	NetMQTT.setReConnectStarted(false);
        	NetMQTT.getInstance().logout();
        }

    }

}
