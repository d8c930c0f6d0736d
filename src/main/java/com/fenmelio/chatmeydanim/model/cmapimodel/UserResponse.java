/*
 * Gson model of a reply with one user under "response"; the user is null in an error reply.
 */
package com.fenmelio.chatmeydanim.model.cmapimodel;

import com.google.gson.annotations.SerializedName;

public class UserResponse extends Common {

    @SerializedName("response")
    private User user;

    public User getUser() {
        return user;
    }
}
