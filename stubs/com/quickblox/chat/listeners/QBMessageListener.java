// QuickBlox SDK stand-in: receives the messages of one chat, on the main thread.
package com.quickblox.chat.listeners;

import com.quickblox.chat.QBChat;
import com.quickblox.chat.exception.QBChatException;
import com.quickblox.chat.model.QBChatMessage;

public interface QBMessageListener {

    void processMessage(QBChat chat, QBChatMessage message);

    void processError(QBChat chat, QBChatException e, QBChatMessage message);
}
