// QuickBlox SDK stand-in: call session events, on the main thread.
package com.quickblox.videochat.webrtc.callbacks;

import com.quickblox.videochat.webrtc.QBRTCSession;

import java.util.Map;

/**
 * The QuickBlox SDK interface also declares onCallAcceptByUser and onUserNoActions; this stub
 * declares neither, so those events never reach the app.
 */
public interface QBRTCClientSessionCallbacks {

    void onReceiveNewSession(QBRTCSession session);

    void onUserNotAnswer(QBRTCSession session, Integer userId);

    void onCallRejectByUser(QBRTCSession session, Integer userId, Map<String, String> userInfo);

    void onReceiveHangUpFromUser(QBRTCSession session, Integer userId);

    void onSessionClosed(QBRTCSession session);

    void onSessionStartClose(QBRTCSession session);
}
