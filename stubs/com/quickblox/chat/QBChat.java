// QuickBlox SDK stand-in: a chat (private or room) with its message listeners; sends go to the stub server.
package com.quickblox.chat;

import com.google.gson.JsonObject;
import com.quickblox.chat.exception.QBChatException;
import com.quickblox.chat.listeners.QBMessageListener;
import com.quickblox.chat.model.QBChatMessage;
import com.quickblox.core.QBHttp;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public abstract class QBChat {

    private final Set<QBMessageListener> listeners = new CopyOnWriteArraySet<>();

    public void addMessageListener(QBMessageListener listener) {
        listeners.add(listener);
    }

    public void removeMessageListener(QBMessageListener listener) {
        listeners.remove(listener);
    }

    public abstract void sendMessage(QBChatMessage message) throws XMPPException, SmackException.NotConnectedException;

    /** Posts the message in the background, in sending order; a failure goes to processError. */
    void post(final QBChatMessage message) throws SmackException.NotConnectedException {
        if (!QBChatService.getInstance().isLoggedIn()) {
            throw new SmackException.NotConnectedException();
        }
        final JsonObject json = QBHttp.GSON.toJsonTree(message).getAsJsonObject();
        // Sending posts the message to the stub server over HTTP on the shared SENDER thread,
        // where the QuickBlox SDK sends over its XMPP connection; a server error later reaches
        // each listener's processError.
        QBChatService.SENDER.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    QBHttp.request("POST", "/chat/Message.json", json);
                } catch (final QBHttp.QBResponseException e) {
                    QBHttp.post(new Runnable() {
                        @Override
                        public void run() {
                            for (QBMessageListener listener : listeners) {
                                listener.processError(QBChat.this, new QBChatException(e.getMessage()), message);
                            }
                        }
                    });
                }
            }
        });
    }

    void deliver(QBChatMessage message) {
        for (QBMessageListener listener : listeners) {
            listener.processMessage(this, message);
        }
    }
}
