// QuickBlox SDK stand-in: private dialogs and chats; a message from a user without a chat yet creates one (not locally).
package com.quickblox.chat;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.quickblox.chat.listeners.QBMessageListener;
import com.quickblox.chat.listeners.QBPrivateChatManagerListener;
import com.quickblox.chat.model.QBChatMessage;
import com.quickblox.chat.model.QBDialog;
import com.quickblox.chat.model.QBDialogType;
import com.quickblox.core.QBEntityCallbackImpl;
import com.quickblox.core.QBHttp;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

public class QBPrivateChatManager {

    private final Map<Integer, QBPrivateChat> chats = new ConcurrentHashMap<>();
    private final Set<QBPrivateChatManagerListener> listeners = new CopyOnWriteArraySet<>();

    QBPrivateChatManager() {
    }

    public void addPrivateChatManagerListener(QBPrivateChatManagerListener listener) {
        listeners.add(listener);
    }

    public void removePrivateChatManagerListener(QBPrivateChatManagerListener listener) {
        listeners.remove(listener);
    }

    public QBPrivateChat getChat(int participant) {
        return chats.get(participant);
    }

    public QBPrivateChat createChat(int participant, QBMessageListener listener) {
        return create(participant, listener, true);
    }

    private QBPrivateChat create(int participant, QBMessageListener listener, boolean locally) {
        QBPrivateChat chat = new QBPrivateChat(participant);
        if (listener != null) {
            chat.addMessageListener(listener);
        }
        chats.put(participant, chat);
        for (QBPrivateChatManagerListener l : listeners) {
            l.chatCreated(chat, locally);
        }
        return chat;
    }

    /** The one private dialog of the current user and the opponent (made on first use). */
    public void createDialog(final int opponentId, QBEntityCallbackImpl<QBDialog> callback) {
        QBHttp.async(new Callable<QBDialog>() {
            @Override
            public QBDialog call() throws Exception {
                JsonObject body = new JsonObject();
                body.addProperty("type", QBDialogType.PRIVATE.getCode());
                JsonArray occupants = new JsonArray();
                occupants.add(opponentId);
                body.add("occupants_ids", occupants);
                return QBHttp.GSON.fromJson(QBHttp.request("POST", "/chat/Dialog.json", body), QBDialog.class);
            }
        }, callback);
    }

    void deliver(QBChatMessage message) {
        QBPrivateChat chat = chats.get(message.getSenderId());
        if (chat == null) {
            chat = create(message.getSenderId(), null, false);
        }
        chat.deliver(message);
    }
}
