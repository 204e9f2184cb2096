/*
 * Serves device and user details from a single shared instance: locale language, push token and
 * push platform, network state, and user fields merged from a Bundle. Most methods read the
 * UserInfo held by ElvaServiceController and write changes back into that same object. A value
 * stored on the user wins when present; otherwise the code falls back to ABPushUtil results or
 * fixed defaults.
 */
package com.miraro.chatbot.utils;

import android.content.Context;
import android.os.Bundle;

import com.miraro.chatbot.controller.ElvaServiceController;
import com.miraro.chatbot.model.UserInfo;

import java.util.Locale;

public class DeviceLocalInfoService {

    /**
     * The instance is created when LazyHolder is first loaded, on the first getInstance call.
     * Class initialization runs once, so concurrent first calls get the same object.
     */
    private static class LazyHolder
    {
        private static final DeviceLocalInfoService instance = new DeviceLocalInfoService();
    }

    public static DeviceLocalInfoService getInstance()
    {
        return LazyHolder.instance;
    }

    /**
     * Locale.toString gives forms such as "en_US", or just "en" when the locale has no country.
     */
    public String getLanguage()
    {
        return Locale.getDefault().toString();
    }

    public String getNetIp()
    {
        // This always returns an empty string.
        return "";
    }

    /**
     * The user's own push token wins when non-empty. A missing UserInfo or an empty token falls
     * back to ABPushUtil.
     */
    public String getMqttPushToken(){

        UserInfo userInfo = null ;
        String strPush = null ;
        userInfo = ElvaServiceController.getInstance().getUserInfo() ;
        if(null != userInfo)
        {
            if(!CommonUtils.isEmpty(userInfo.getPushToken()))
            {
                strPush = userInfo.getPushToken() ;
            }
            else
            {
                strPush = ABPushUtil.getMqttPushToken() ;
            }
        }
        else
        {
            strPush = ABPushUtil.getMqttPushToken() ;
        }

        return strPush ;
    }

    /**
     * 0 counts as unset: a user platform of 0 returns ABPushUtil's platform instead. A null
     * UserInfo also falls back to ABPushUtil.
     */
    public int getMqttPushPlatform(){

        UserInfo userInfo = null ;
        int nPlatform = 0;
        userInfo = ElvaServiceController.getInstance().getUserInfo() ;
        if(null != userInfo)
        {
            if(0 != userInfo.getPushPlatform())
            {
                nPlatform = userInfo.getPushPlatform() ;
            }
            else
            {
                nPlatform = ABPushUtil.getMqttPushPlatform() ;
            }
        }
        else
        {
            nPlatform = ABPushUtil.getMqttPushPlatform() ;
        }

        return nPlatform ;
    }

    /**
     * It returns nothing; it only stores the inverse of network availability as the not-connected
     * flag. For example, no network gives setIsNotConnected(true).
     */
    public void isNeedReconnect(Context context) {
        boolean isUseable = ABMqttUtil.isNetworkAvailable(context);
        if (isUseable) {
            ElvaServiceController.getInstance().setIsNotConnected(false);
        } else {
            ElvaServiceController.getInstance().setIsNotConnected(true);
        }
    }

    /**
     * With no UserInfo the bundle is never read and "" is returned. Otherwise each field is
     * overwritten on the shared UserInfo, and the resulting custom data is returned.
     */
    public String setUserInfo(Bundle bundle,int currentShowType) {
        String userCustomData = "";
        UserInfo userInfo = null ;
        userInfo = ElvaServiceController.getInstance().getUserInfo() ;
        if(null != userInfo)
        {
            // Defaults are taken from the stored values before any are overwritten. An empty
            // stored user id falls back to the device id.
            String userId = "" ;
            if(null != userInfo.getUserId() && !userInfo.getUserId().equals(""))
            {
                userId = userInfo.getUserId() ;
            }
            else
            {
                userId = ElvaServiceController.getInstance().getDeviceInfo().getDeviceId() ;
            }

            // The fallbacks are "-1" for server id and "anonymous" for user name.
            String serverId = "-1" ;
            if(null != userInfo.getServerId() && !userInfo.getServerId().equals(""))
            {
                serverId = userInfo.getServerId() ;
            }

            String userName = "anonymous" ;
            if(null != userInfo.getUserName() && !userInfo.getUserName().equals(""))
            {
                userName = userInfo.getUserName() ;
            }

            if(null != ElvaServiceController.getInstance().getUserInfo().getCustomData() && !ElvaServiceController.getInstance().getUserInfo().getCustomData().equals(""))
            {
                userCustomData = ElvaServiceController.getInstance().getUserInfo().getCustomData() ;
            }

            // The picture is set to this fixed name on every call, whatever the bundle holds.
            String avatar = "garrimex_default_player_elva" ;
            if(null != userInfo) {
                userInfo.setUserPic(avatar);
            }
            String tempUserName;
            // The same rule applies to each key: a present, non-empty bundle value wins, otherwise
            // the default above is used. For example, an empty bundle userName with a null stored
            // name gives "anonymous". tempUserName is reused for every key.
            if(bundle.containsKey("userName"))
            {
                tempUserName = bundle.getString("userName") ;
                if(!CommonUtils.isEmpty(tempUserName))
                {
                    userInfo.setUserName(tempUserName);
                }
                else
                {
                    userInfo.setUserName(userName);
                }
            }
            else
            {
                userInfo.setUserName(userName);
            }

            if(bundle.containsKey("userId"))
            {
                tempUserName = bundle.getString("userId") ;
                if(!CommonUtils.isEmpty(tempUserName))
                {
                    userInfo.setUserId(tempUserName);
                }
                else
                {
                    userInfo.setUserId(userId);
                }
            }
            else
            {
                userInfo.setUserId(userId);
            }

            if(bundle.containsKey("serverId"))
            {
                tempUserName = bundle.getString("serverId") ;
                if(!CommonUtils.isEmpty(tempUserName))
                {
                    userInfo.setServerId(tempUserName);
                }
                else
                {
                    userInfo.setServerId(serverId);
                }
            }
            else
            {
                userInfo.setServerId(serverId);
            }

            // Custom data follows three steps: a non-empty bundle value is stored and returned;
            // otherwise the earlier stored value is kept; otherwise it becomes "".
            if(bundle.containsKey("customData"))
            {
                tempUserName = bundle.getString("customData") ;
                if(!CommonUtils.isEmpty(tempUserName))
                {
                    userCustomData = tempUserName ;
                    userInfo.setCustomData(tempUserName);
                }
                else if(!CommonUtils.isEmpty(userCustomData))
                {
                    userInfo.setCustomData(userCustomData);
                }
                else
                {
                    userInfo.setCustomData("");
                }
            }
            else if(!CommonUtils.isEmpty(userCustomData))
            {
                userInfo.setCustomData(userCustomData);
            }
            else
            {
                userInfo.setCustomData("");
            }

            // parseId ignores any stored value, so an absent or empty bundle entry always gives
            // "0".
            if(bundle.containsKey("parseId"))
            {
                tempUserName = bundle.getString("parseId") ;
                if(!CommonUtils.isEmpty(tempUserName))
                {
                    userInfo.setParseId(tempUserName);
                }
                else
                {
                    userInfo.setParseId("0");
                }
            }
            else
            {
                userInfo.setParseId("0");
            }

            // The conversation flag is touched only when currentShowType is 0. A present key is
            // copied as is, even if empty, and an absent key gives "0".
            if(0 == currentShowType)
            {
                if(bundle.containsKey("showConversationFlag"))
                {
                    tempUserName = bundle.getString("showConversationFlag") ;
                    userInfo.setShowConversationFlag(tempUserName);
                }
                else
                {
                    userInfo.setShowConversationFlag("0");
                }
            }
        }

        // This is the bundle's or the stored custom data, or "" when neither is set or UserInfo is
        // null.
        return userCustomData ;
    }
}
