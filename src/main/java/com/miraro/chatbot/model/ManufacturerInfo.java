/*
 * Holds the host app's configuration: domain, app id and key, game and host app names and version,
 * and a download file path. All accessors are plain except getAppId, which fills a missing app id
 * from the ElvaData singleton and keeps it for later calls.
 */
package com.miraro.chatbot.model;

import com.miraro.chatbot.data.ElvaData;
import com.miraro.chatbot.utils.CommonUtils;

public class ManufacturerInfo {
    private String domain;
    private String appId;
    private String appKey;
    private String gameName;
    private String hostPackageName;
    private String hostAppName;
    private String hostAppVersion;
    private String downloadFilePath;

    public String getGameName() {
        return gameName;
    }

    public void setGameName(String gameName) {
        this.gameName = gameName;
    }

    public String getHostPackageName() {
        return hostPackageName;
    }

    public void setHostPackageName(String hostPackageName) {
        this.hostPackageName = hostPackageName;
    }

    public String getHostAppName() {
        return hostAppName;
    }

    public void setHostAppName(String hostAppName) {
        this.hostAppName = hostAppName;
    }

    public String getHostAppVersion() {
        return hostAppVersion;
    }

    public void setHostAppVersion(String hostAppVersion) {
        this.hostAppVersion = hostAppVersion;
    }

    public String getAppKey() {
        return appKey;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    // Falls back to the app id stored in ElvaData when none is set yet
    public String getAppId() {
        // Runs on every call while appId is empty; once ElvaData supplies a non-empty value,
        // setAppId caches it and later calls skip the lookup.
        if (CommonUtils.isEmpty(appId)) {
            String appid = ElvaData.getInstance().getAppId();
            // An empty value from ElvaData is not stored, so the current empty appId is returned
            // and the lookup repeats on the next call.
            if (!CommonUtils.isEmpty(appid)) {
                setAppId(appid);
            }
        }
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public String getDownloadFilePath() {
        return downloadFilePath;
    }

    public void setDownloadFilePath(String downloadFilePath) {
        this.downloadFilePath = downloadFilePath;
    }
}
