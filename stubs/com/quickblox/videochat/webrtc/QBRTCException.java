// QuickBlox SDK stand-in: a call error (a call signal that could not be sent).
package com.quickblox.videochat.webrtc;

public class QBRTCException extends Exception {

    public QBRTCException(String message) {
        super(message);
    }
}
