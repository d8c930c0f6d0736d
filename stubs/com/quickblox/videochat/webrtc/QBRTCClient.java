// QuickBlox SDK stand-in: makes call sessions and turns the call signals that QBChatService polls into
// sessions and session events.
package com.quickblox.videochat.webrtc;

import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.quickblox.chat.QBChatService;
import com.quickblox.core.QBHttp;
import com.quickblox.videochat.webrtc.callbacks.QBRTCClientSessionCallbacks;
import com.quickblox.videochat.webrtc.callbacks.QBRTCSessionConnectionCallbacks;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

public class QBRTCClient {

    private static QBRTCClient instance;

    final Map<String, QBRTCSession> sessions = new ConcurrentHashMap<>();
    final CopyOnWriteArraySet<QBRTCClientSessionCallbacks> sessionCallbacks = new CopyOnWriteArraySet<>();
    final CopyOnWriteArraySet<QBRTCSessionConnectionCallbacks> connectionCallbacks = new CopyOnWriteArraySet<>();

    /**
     * Takes no Context here, unlike the SDK's QBRTCClient.getInstance, which is given one.
     */
    public static synchronized QBRTCClient getInstance() {
        if (instance == null) {
            instance = new QBRTCClient();
        }
        return instance;
    }

    public QBRTCSession createNewSessionWithOpponents(List<Integer> opponents, QBRTCTypes.QBConferenceType type) {
        if (!QBChatService.getInstance().isLoggedIn()) {
            throw new IllegalStateException("Chat is not logged in");
        }
        QBRTCSession session = new QBRTCSession(this, UUID.randomUUID().toString(),
                QBChatService.getInstance().getUser().getId(), opponents, type, null, true);
        sessions.put(session.getSessionID(), session);
        return session;
    }

    public void addSessionCallbacksListener(QBRTCClientSessionCallbacks callbacks) {
        sessionCallbacks.add(callbacks);
    }

    public void removeSessionCallbacksListener(QBRTCClientSessionCallbacks callbacks) {
        sessionCallbacks.remove(callbacks);
    }

    public void addConnectionCallbacksListener(QBRTCSessionConnectionCallbacks callbacks) {
        connectionCallbacks.add(callbacks);
    }

    public void removeConnectionCallbacksListener(QBRTCSessionConnectionCallbacks callbacks) {
        connectionCallbacks.remove(callbacks);
    }

    /** A polled call signal: "call" opens a new incoming session, the others go to their session. */
    public void processSignal(JsonObject event) {
        String id = event.get("session_id").getAsString();
        String signal = event.get("signal").getAsString();
        Integer from = event.get("from").getAsInt();
        Map<String, String> userInfo = QBHttp.GSON.fromJson(event.get("user_info"),
                new TypeToken<Map<String, String>>() { }.getType());
        QBRTCSession session = sessions.get(id);
        if ("call".equals(signal) && session == null) {
            List<Integer> opponents = QBHttp.GSON.fromJson(event.get("opponents_ids"),
                    new TypeToken<List<Integer>>() { }.getType());
            session = new QBRTCSession(this, id, from, opponents,
                    QBRTCTypes.QBConferenceType.valueOf(event.get("conference_type").getAsString()), userInfo, false);
            sessions.put(id, session);
            for (QBRTCClientSessionCallbacks callbacks : sessionCallbacks) {
                callbacks.onReceiveNewSession(session);
            }
        } else if (session != null) {
            session.onSignal(signal, from, userInfo);
        }
    }
}
