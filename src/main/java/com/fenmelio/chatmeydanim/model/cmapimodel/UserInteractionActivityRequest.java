/*
 * Request body describing an interaction of one user with another: the userId acts on targetUserId
 * for a duration, labelled by a type string with an optional payload. Gson writes each field under
 * the JSON name in its annotation.
 */
package com.fenmelio.chatmeydanim.model.cmapimodel;

import com.google.gson.annotations.SerializedName;

public class UserInteractionActivityRequest {

    /**
     * userId, targetUserId and duration are primitive longs, so any that were never set go out as
     * 0, never as missing.
     */
    @SerializedName("userId")
    private long userId;

    @SerializedName("targetUserId")
    private long targetUserId;

    @SerializedName("duration")
    private long duration;

    /**
     * Both strings are null until set. Under Gson's default settings, null fields are left out of
     * the JSON.
     */
    @SerializedName("userInteractionActivityType")
    private String userInteractionActivityType;

    @SerializedName("payload")
    private String payload;

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public long getTargetUserId() {
        return targetUserId;
    }

    public void setTargetUserId(long targetUserId) {
        this.targetUserId = targetUserId;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public String getUserInteractionActivityType() {
        return userInteractionActivityType;
    }

    public void setUserInteractionActivityType(String userInteractionActivityType) {
        this.userInteractionActivityType = userInteractionActivityType;
    }

    public String getPayload() {
        return payload;
    }

    public void setPayload(String payload) {
        this.payload = payload;
    }
}
