// QuickBlox SDK stand-in: a chat dialog as the chat API returns it (unread count is the requester's).
package com.quickblox.chat.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class QBDialog implements Serializable {

    @SerializedName("_id")
    private String dialogId;
    private QBDialogType type;
    private String name;
    private String photo;
    @SerializedName("occupants_ids")
    private ArrayList<Integer> occupants = new ArrayList<>();
    @SerializedName("last_message")
    private String lastMessage;
    @SerializedName("last_message_date_sent")
    private long lastMessageDateSent;
    @SerializedName("last_message_user_id")
    private Integer lastMessageUserId;
    @SerializedName("unread_messages_count")
    private Integer unreadMessageCount = 0;

    public String getDialogId() {
        return dialogId;
    }

    public QBDialogType getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public String getPhoto() {
        return photo;
    }

    public ArrayList<Integer> getOccupants() {
        return occupants;
    }

    public String getLastMessage() {
        return lastMessage;
    }

    public long getLastMessageDateSent() {
        return lastMessageDateSent;
    }

    public Integer getLastMessageUserId() {
        return lastMessageUserId;
    }

    public Integer getUnreadMessageCount() {
        return unreadMessageCount;
    }
}
