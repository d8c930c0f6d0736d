/*
 * Gson model of one profile view: the viewing user and when the view happened.
 */
package com.fenmelio.chatmeydanim.model.cmapimodel;

import com.google.gson.annotations.SerializedName;

public class ProfileViewer {

    @SerializedName("user")
    private User user;

    /**
     * Time of the view in seconds, as text.
     */
    @SerializedName("interactionDate")
    private String interactionDate;

    public User getUser() {
        return user;
    }

    /**
     * Returned as stored; a caller that needs a number must parse the text itself.
     */
    public String getInteractionDate() {
        return interactionDate;
    }
}
