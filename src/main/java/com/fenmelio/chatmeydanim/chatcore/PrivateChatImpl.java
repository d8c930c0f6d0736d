/*
 * Wraps the QuickBlox one-to-one chat with one opponent. The constructor reuses the manager's chat
 * for that opponent id if there is one, or creates one, and either way registers this object as
 * its message listener. sendMessage passes straight through, and processMessage forwards incoming
 * messages only when the context is a ChatActivity. release only removes the listener; the chat
 * object itself is not closed here.
 */
package com.fenmelio.chatmeydanim.chatcore;

import android.content.Context;
import android.util.Log;

import com.fenmelio.chatmeydanim.activity.ChatActivity;
import com.quickblox.chat.QBChat;
import com.quickblox.chat.QBChatService;
import com.quickblox.chat.QBPrivateChat;
import com.quickblox.chat.QBPrivateChatManager;
import com.quickblox.chat.exception.QBChatException;
import com.quickblox.chat.listeners.QBMessageListener;
import com.quickblox.chat.model.QBChatMessage;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;

/**
 * The one-to-one chat with the opponent. Arriving messages go to the ChatActivity that made it.
 */
public class PrivateChatImpl implements Chat, QBMessageListener {

    private static final String TAG = PrivateChatImpl.class.getSimpleName();

    private final Context context;
    private final QBPrivateChat privateChat;

    public PrivateChatImpl(Context context, Integer opponentID) {
        this.context = context;
        QBPrivateChatManager privateChatManager = QBChatService.getInstance().getPrivateChatManager();
        // Reusing keeps one chat per opponent; createChat takes the listener as an argument, while
        // a reused chat needs addMessageListener.
        QBPrivateChat existing = privateChatManager.getChat(opponentID);
        if (existing == null) {
            privateChat = privateChatManager.createChat(opponentID, this);
        } else {
            privateChat = existing;
            privateChat.addMessageListener(this);
        }
    }

    @Override
    public void sendMessage(QBChatMessage message) throws XMPPException, SmackException.NotConnectedException {
        privateChat.sendMessage(message);
    }

    @Override
    public void release() {
        privateChat.removeMessageListener(this);
    }

    @Override
    public void processMessage(QBChat chat, QBChatMessage message) {
        if (context instanceof ChatActivity) {
            ((ChatActivity) context).addNewMessage(message);
        }
    }

    @Override
    public void processError(QBChat chat, QBChatException e, QBChatMessage message) {
        Log.e(TAG, "private chat error", e);
    }
}
