/*
 * Serializable holder for one long download video size, which stays 0 until setDownloadVideoSize
 * is called.
 */
package com.miraro.chatbot.model;

import java.io.Serializable;

public class DownloadVideoInfo implements Serializable {
    private long downloadVideoSize;

    public long getDownloadVideoSize() {
        return downloadVideoSize;
    }

    public void setDownloadVideoSize(long downloadVideoSize) {
        this.downloadVideoSize = downloadVideoSize;
    }
}
