// QuickBlox SDK stand-in (client of the stub server): a QuickBlox session (token, signed-in user).
package com.quickblox.auth.model;

import com.google.gson.annotations.SerializedName;

public class QBSession {

    private String token;
    @SerializedName("user_id")
    private Integer userId;

    public String getToken() {
        return token;
    }

    public Integer getUserId() {
        return userId;
    }
}
