/*
 * Session settings read from JSON through Gson. Each field keeps its initializer value whenever
 * the JSON lacks its key, because the class has a no-argument constructor that Gson uses.
 */
package com.fenmelio.chatmeydanim.model.cmapimodel;

import com.google.gson.annotations.SerializedName;

public class SessionConfig {

    @SerializedName("qbBaseUrl")
    private String qbBaseUrl = "http://api.quickblox.com";

    /**
     * Both ratios default to 1 and are plain doubles, so any value the JSON sends, including zero
     * or negative, is kept unchecked.
     */
    @SerializedName("audioCallRatio")
    private double audioCallRatio = 1;

    @SerializedName("videoCallRatio")
    private double videoCallRatio = 1;

    public String getQbBaseUrl() {
        return qbBaseUrl;
    }

    public void setQbBaseUrl(String qbBaseUrl) {
        this.qbBaseUrl = qbBaseUrl;
    }

    public double getAudioCallRatio() {
        return audioCallRatio;
    }

    public void setAudioCallRatio(double audioCallRatio) {
        this.audioCallRatio = audioCallRatio;
    }

    public double getVideoCallRatio() {
        return videoCallRatio;
    }

    public void setVideoCallRatio(double videoCallRatio) {
        this.videoCallRatio = videoCallRatio;
    }
}
