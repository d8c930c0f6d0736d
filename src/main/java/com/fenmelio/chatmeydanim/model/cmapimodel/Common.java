package com.fenmelio.chatmeydanim.model.cmapimodel;

import com.google.gson.annotations.SerializedName;

/**
 * The envelope of every CM reply: an ErrorType code (0 on success) and a message; the replies
 * that carry data extend it with a "response" member. Error replies are a bare Common.
 */
public class Common {

    @SerializedName("code")
    private int code;

    @SerializedName("message")
    private String message;

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
