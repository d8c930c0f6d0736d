// QuickBlox SDK stand-in: a chat error handed to QBMessageListener.processError.
package com.quickblox.chat.exception;

public class QBChatException extends Exception {

    public QBChatException(String message) {
        super(message);
    }
}
