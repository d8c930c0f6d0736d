// QuickBlox SDK stand-in: call settings.
package com.quickblox.videochat.webrtc;

public class QBRTCConfig {

    /** Seconds an outgoing call waits for an answer. */
    public static long getAnswerTimeInterval() {
        return 60;
    }
}
