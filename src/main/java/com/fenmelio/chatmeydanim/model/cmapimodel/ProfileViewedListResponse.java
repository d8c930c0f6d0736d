/*
 * Response model: Gson fills userList from the JSON "response" key, and the list stays null when
 * that key is absent.
 */
package com.fenmelio.chatmeydanim.model.cmapimodel;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ProfileViewedListResponse extends Common{
    @SerializedName("response")
    List<ProfileViewer> userList;



    public List<ProfileViewer>  getUserList() {
        return userList;
    }

    public void setUserList(List<ProfileViewer> userList) {
        this.userList = userList;
    }
}
