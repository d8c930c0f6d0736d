// QuickBlox SDK stand-in: one chat message (date_sent in seconds); the server sets id and sender.
package com.quickblox.chat.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class QBChatMessage implements Serializable {

    @SerializedName("_id")
    private String id;
    @SerializedName("chat_dialog_id")
    private String dialogId;
    @SerializedName("message")
    private String body;
    @SerializedName("sender_id")
    private Integer senderId;
    @SerializedName("recipient_id")
    private Integer recipientId;
    @SerializedName("date_sent")
    private long dateSent;
    private Map<String, String> properties = new HashMap<>();

    public String getId() {
        return id;
    }

    public String getDialogId() {
        return dialogId;
    }

    public void setDialogId(String dialogId) {
        this.dialogId = dialogId;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public Integer getSenderId() {
        return senderId;
    }

    public void setRecipientId(Integer recipientId) {
        this.recipientId = recipientId;
    }

    public long getDateSent() {
        return dateSent;
    }

    public void setDateSent(long dateSent) {
        this.dateSent = dateSent;
    }

    public void setProperty(String name, String value) {
        properties.put(name, value);
    }
}
