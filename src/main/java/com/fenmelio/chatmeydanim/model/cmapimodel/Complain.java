/*
 * Request body for the complaints call, filled through setters only and written by Gson under the
 * annotated names.
 */
package com.fenmelio.chatmeydanim.model.cmapimodel;

import com.google.gson.annotations.SerializedName;

/**
 * A complaint about a user (targetUserId is that user's QuickBlox id) or a contact form message.
 */
public class Complain {

    @SerializedName("userId")
    private long userId;

    @SerializedName("targetUserId")
    private String targetUserId;

    @SerializedName("message")
    private String message;

    @SerializedName("msisdn")
    private String msisdn;

    @SerializedName("email")
    private String email;

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public void setTargetUserId(String targetUserId) {
        this.targetUserId = targetUserId;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setMsisdn(String msisdn) {
        this.msisdn = msisdn;
    }

    public void setEmail(String email) {
        this.email = email;
    }
}
