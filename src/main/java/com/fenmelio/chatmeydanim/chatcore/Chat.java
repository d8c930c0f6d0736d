/*
 * Contract for a chat that sends QuickBlox messages over an XMPP connection and can later be
 * released.
 */
package com.fenmelio.chatmeydanim.chatcore;

import com.quickblox.chat.model.QBChatMessage;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;

public interface Chat {

    void sendMessage(QBChatMessage message) throws XMPPException, SmackException.NotConnectedException;

    void release() throws XMPPException;
}
