// QuickBlox SDK stand-in: a room chat; while joined, every room message (own ones too) reaches the listeners.
package com.quickblox.chat;

import com.google.gson.JsonObject;
import com.quickblox.chat.model.QBChatMessage;
import com.quickblox.core.QBEntityCallbackImpl;
import com.quickblox.core.QBHttp;

import org.jivesoftware.smack.SmackException;

import java.util.concurrent.Callable;

public class QBGroupChat extends QBChat {

    private final String dialogId;

    QBGroupChat(String dialogId) {
        this.dialogId = dialogId;
    }

    /**
     * Joins the room through an HTTP POST to the stub server, where the real QuickBlox SDK joins
     * the group chat's XMPP room.
     */
    public void join(QBEntityCallbackImpl<Void> callback) {
        QBHttp.async(room("/chat/join.json"), callback);
    }

    public void leave() {
        QBHttp.async(room("/chat/leave.json"), null);
    }

    private Callable<Void> room(final String path) {
        return new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                JsonObject body = new JsonObject();
                body.addProperty("chat_dialog_id", dialogId);
                QBHttp.request("POST", path, body);
                return null;
            }
        };
    }

    @Override
    public void sendMessage(QBChatMessage message) throws SmackException.NotConnectedException {
        message.setDialogId(dialogId);
        post(message);
    }
}
