// QuickBlox SDK stand-in: the one-to-one chat with one user.
package com.quickblox.chat;

import com.quickblox.chat.model.QBChatMessage;

import org.jivesoftware.smack.SmackException;

public class QBPrivateChat extends QBChat {

    private final int participant;

    QBPrivateChat(int participant) {
        this.participant = participant;
    }

    @Override
    public void sendMessage(QBChatMessage message) throws SmackException.NotConnectedException {
        message.setRecipientId(participant);
        post(message);
    }
}
