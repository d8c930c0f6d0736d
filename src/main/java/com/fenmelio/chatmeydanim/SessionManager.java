package com.fenmelio.chatmeydanim;

import com.quickblox.videochat.webrtc.QBRTCSession;

/**
 * Holds the call session in progress, incoming or outgoing; null when there is none.
 */
public class SessionManager {

    private static QBRTCSession currentSession;

    public static QBRTCSession getCurrentSession() {
        return currentSession;
    }

    public static void setCurrentSession(QBRTCSession session) {
        currentSession = session;
    }
}
