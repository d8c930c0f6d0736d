/*
 * Gson model of a reply with a list of users under "response"; the list is null in an error reply.
 */
package com.fenmelio.chatmeydanim.model.cmapimodel;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class UserListResponse extends Common {

    @SerializedName("response")
    private List<User> userList;

    public List<User> getUserList() {
        return userList;
    }
}
