/*
 * Request body that Gson writes with the JSON names userId, userActivityType and payload. The type
 * and payload are free strings, and nothing here checks them.
 */
package com.fenmelio.chatmeydanim.model.cmapimodel;

import com.google.gson.annotations.SerializedName;

public class UserActivityRequest {

    /**
     * userId is a primitive long, so an id that was never set is sent as 0 rather than being left
     * out.
     */
    @SerializedName("userId")
    private long userId;

    @SerializedName("userActivityType")
    private String userActivityType;

    @SerializedName("payload")
    private String payload;

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public String getUserActivityType() {
        return userActivityType;
    }

    public void setUserActivityType(String userActivityType) {
        this.userActivityType = userActivityType;
    }

    public String getPayload() {
        return payload;
    }

    public void setPayload(String payload) {
        this.payload = payload;
    }
}
