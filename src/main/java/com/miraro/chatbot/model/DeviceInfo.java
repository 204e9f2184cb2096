/*
 * Plain holder for a device id and an advertise id, both null until set; UserInfo.setUserId uses
 * the device id as its fallback user id.
 */
package com.miraro.chatbot.model;

public class DeviceInfo {

    private String deviceId;
    private String advertiseId;

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getAdvertiseId() {
        return advertiseId;
    }

    public void setAdvertiseId(String advertiseId) {
        this.advertiseId = advertiseId;
    }
}
