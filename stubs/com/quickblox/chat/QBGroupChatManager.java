// QuickBlox SDK stand-in: the room chats, one per dialog id.
package com.quickblox.chat;

import com.quickblox.chat.model.QBChatMessage;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class QBGroupChatManager {

    private final Map<String, QBGroupChat> chats = new ConcurrentHashMap<>();

    QBGroupChatManager() {
    }

    /**
     * Keyed by the dialog id, where the real SDK's createGroupChat takes the room JID.
     */
    public QBGroupChat createGroupChat(String dialogId) {
        QBGroupChat chat = chats.get(dialogId);
        if (chat == null) {
            chat = new QBGroupChat(dialogId);
            chats.put(dialogId, chat);
        }
        return chat;
    }

    void deliver(QBChatMessage message) {
        QBGroupChat chat = chats.get(message.getDialogId());
        if (chat != null) {
            chat.deliver(message);
        }
    }
}
