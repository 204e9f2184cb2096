/*
 * Detects at construction whether Unity or Cocos engine classes are packaged and records the
 * construction time. Several paths then raise one shared static initialization flag through
 * SetInit: CheckTime after more than three seconds, GetStatus with one specific key, or
 * onActivityCreated for the launcher activity. GetElvaInitState reads the flag back. All state is
 * static, so every instance shares it and the latest constructor call sets the timestamp.
 */
package com.miraro.chatbot.sdk;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class MainLifecycleCallback implements Application.ActivityLifecycleCallbacks {

	/**
	 * Only SetInit writes this flag, and only from false to true; nothing here resets it.
	 */
	public static boolean inited = false;
    public static boolean isUnity = false;
    public static boolean isCocos = false;
    /**
     * Makes CheckTime one-shot: if the first call comes too early, no later call can raise the
     * flag through the timer.
     */
    static boolean isUnityTimeChecked = false;
    //构造函数时间
    static long elvaInitTime=0;

    public MainLifecycleCallback(){
        // This is a static field, so constructing a second instance moves the three-second window
        // forward for all callers.
        elvaInitTime = System.currentTimeMillis();
        Log.d("Garrimex","MainLifecycleCallback created.");
        Class<?> mClass = null;
        try{
            // forName throws ClassNotFoundException when the Unity player class is not in the app,
            // and isUnity keeps its previous value.
            mClass = Class.forName("com.unity3d.player.UnityPlayer");
            isUnity = true;
            Log.d("Garrimex","MainLifecycleCallback 构造函数。isUnity："+isUnity);
            Log.d("Garrimex","MainLifecycleCallback 构造函数。类："+mClass.getName()+".父类："+mClass.getSuperclass().getName());
        }catch(ClassNotFoundException e){
            e.printStackTrace();
        }
        //cocos检测
        try{
            mClass = Class.forName("org.cocos2dx.lib.Cocos2dxActivity");
            isCocos = true;
            Log.d("Garrimex","MainLifecycleCallback 构造函数。isUnity："+isCocos);
            Log.d("Garrimex","MainLifecycleCallback 构造函数。类："+mClass.getName()+".父类："+mClass.getSuperclass().getName());
        }catch(ClassNotFoundException e){
            e.printStackTrace();
            if(!isUnity)
                isCocos = true;
        }
    }

	//构造超过3秒后视为已初始化
    public static void CheckTime(){
        if(isUnityTimeChecked) {
            return;
        }
        isUnityTimeChecked = true;
        long time1 = System.currentTimeMillis();
        // Example: constructed at 1000 ms and checked at 4500 ms gives 4500 > 4000, so init is
        // set; a check at 3500 ms does nothing and cannot be retried.
        if(time1> (elvaInitTime + 3000)){
            SetInit();
        }
    }

    static void SetInit(){
        if(inited)
            return;
        inited = true;
    }

    //获取MainLifecycleCallback状态
    public static String GetStatus(String info){
        // The literal is the receiver of equals, so a null info simply fails the match; every call
        // returns OK.
        if("calmzeal_Aihlep".equals(info)){
            SetInit();
        }
        return "OK";
    }

    //获取MainLifecycleCallback状态
    public static Boolean GetElvaInitState(){
        return MainLifecycleCallback.inited;
    }


	@Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
        // getLaunchIntentForPackage returns null when the package has no launcher entry;
        // launcherClassName then stays empty and any created activity counts as the launch.
        Intent pkgIntent = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
        String launcherClassName = "";
        String className = "";
        if(pkgIntent!=null)
        {
            launcherClassName = pkgIntent.getComponent().getClassName();
        }
        if(activity!=null)
        {
            className = activity.getComponentName().getClassName();
        }
        if (TextUtils.isEmpty(launcherClassName) || launcherClassName.equals(className)) {
            SetInit();
        }
        Log.d("Garrimex","消息回调 onActivityCreated。当前Activity："+className+".应用Lancer Activity："+launcherClassName);
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    private void dispatchLifecycleEvent(int state) {
    }
}
