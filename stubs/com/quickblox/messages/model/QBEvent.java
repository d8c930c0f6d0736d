// QuickBlox SDK stand-in (client of the stub server): a push event for some users (kept by the server, not delivered).
package com.quickblox.messages.model;

import com.google.gson.annotations.SerializedName;
import com.quickblox.core.helper.StringifyArrayList;

public class QBEvent {

    private Integer id;
    @SerializedName("user_ids")
    private StringifyArrayList<Integer> userIds;
    @SerializedName("user_id")
    private Integer userId;
    private QBEnvironment environment;
    @SerializedName("notification_type")
    private QBNotificationType notificationType;
    private String message;

    public Integer getId() {
        return id;
    }

    public void setUserIds(StringifyArrayList<Integer> userIds) {
        this.userIds = userIds;
    }

    public void setUserId(Integer userId) {
        this.userId = userId;
    }

    public void setEnvironment(QBEnvironment environment) {
        this.environment = environment;
    }

    public void setNotificationType(QBNotificationType notificationType) {
        this.notificationType = notificationType;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
