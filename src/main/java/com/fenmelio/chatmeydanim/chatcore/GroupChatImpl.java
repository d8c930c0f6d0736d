/*
 * Wraps one QuickBlox room chat for ChatActivity. joinGroupChat creates the room for a dialog,
 * registers this object as its message listener and joins; after that, sendMessage posts to the
 * room and processMessage hands each arriving message to the activity. The room lives in one
 * field, so sendMessage, leave and release need joinGroupChat to have run first. leave only leaves
 * the room and keeps the listener, while release removes the listener and then leaves.
 */
package com.fenmelio.chatmeydanim.chatcore;

import android.util.Log;

import com.fenmelio.chatmeydanim.activity.ChatActivity;
import com.quickblox.chat.QBChat;
import com.quickblox.chat.QBChatService;
import com.quickblox.chat.QBGroupChat;
import com.quickblox.chat.exception.QBChatException;
import com.quickblox.chat.listeners.QBMessageListener;
import com.quickblox.chat.model.QBChatMessage;
import com.quickblox.chat.model.QBDialog;
import com.quickblox.core.QBEntityCallbackImpl;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;

/**
 * A room chat of ChatActivity. Every room message, the user's own included, goes to addNewMessage.
 */
public class GroupChatImpl implements Chat, QBMessageListener {

    private static final String TAG = GroupChatImpl.class.getSimpleName();

    private final ChatActivity chatActivity;
    /**
     * Null until joinGroupChat runs; a later join overwrites it with the new room.
     */
    private QBGroupChat groupChat;

    public GroupChatImpl(ChatActivity chatActivity) {
        this.chatActivity = chatActivity;
    }

    public void joinGroupChat(QBDialog dialog, QBEntityCallbackImpl<Void> callback) {
        groupChat = QBChatService.getInstance().getGroupChatManager().createGroupChat(dialog.getDialogId());
        groupChat.addMessageListener(this);
        groupChat.join(callback);
    }

    public void leave() {
        if (groupChat != null) {
            groupChat.leave();
        }
    }

    @Override
    public void sendMessage(QBChatMessage message) throws XMPPException, SmackException.NotConnectedException {
        // Before any join, callers get the same exception a dropped connection would give, so one
        // catch handles both.
        if (groupChat == null) {
            throw new SmackException.NotConnectedException();
        }
        groupChat.sendMessage(message);
    }

    @Override
    public void release() {
        if (groupChat != null) {
            groupChat.removeMessageListener(this);
            groupChat.leave();
        }
    }

    @Override
    public void processMessage(QBChat chat, QBChatMessage message) {
        chatActivity.addNewMessage(message);
    }

    @Override
    public void processError(QBChat chat, QBChatException e, QBChatMessage message) {
        Log.e(TAG, "room chat error", e);
    }
}
