// QuickBlox SDK stand-in: one call. Its signals (call, accept, reject, hangup) go through the stub server to
// the other side; an outgoing call not accepted within QBRTCConfig.getAnswerTimeInterval() ends. No media.
package com.quickblox.videochat.webrtc;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.quickblox.core.QBHttp;
import com.quickblox.videochat.webrtc.callbacks.QBRTCClientSessionCallbacks;
import com.quickblox.videochat.webrtc.callbacks.QBRTCSessionConnectionCallbacks;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class QBRTCSession {

    public enum QBRTCSessionState {
        QB_RTC_SESSION_NEW,
        QB_RTC_SESSION_ACTIVE,
        QB_RTC_SESSION_CLOSED
    }

    /** Sends the signals one after another, so the other side gets them in order. */
    private static final ExecutorService SIGNALS = Executors.newSingleThreadExecutor();

    private final QBRTCClient client;
    private final String sessionID;
    private final Integer callerID;
    private final List<Integer> opponents;
    private final QBRTCTypes.QBConferenceType conferenceType;
    private final boolean outgoing;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Map<String, String> userInfo;
    private QBRTCSessionState state = QBRTCSessionState.QB_RTC_SESSION_NEW;

    private final Runnable noAnswer = new Runnable() {
        @Override
        public void run() {
            if (state == QBRTCSessionState.QB_RTC_SESSION_NEW) {
                for (Integer opponent : opponents) {
                    for (QBRTCClientSessionCallbacks callbacks : client.sessionCallbacks) {
                        callbacks.onUserNotAnswer(QBRTCSession.this, opponent);
                    }
                }
                signal("hangup", opponents, null);
                close();
            }
        }
    };

    QBRTCSession(QBRTCClient client, String sessionID, Integer callerID, List<Integer> opponents,
            QBRTCTypes.QBConferenceType conferenceType, Map<String, String> userInfo, boolean outgoing) {
        this.client = client;
        this.sessionID = sessionID;
        this.callerID = callerID;
        this.opponents = opponents;
        this.conferenceType = conferenceType;
        this.userInfo = userInfo;
        this.outgoing = outgoing;
    }

    public String getSessionID() {
        return sessionID;
    }

    public Integer getCallerID() {
        return callerID;
    }

    public List<Integer> getOpponents() {
        return opponents;
    }

    public QBRTCTypes.QBConferenceType getConferenceType() {
        return conferenceType;
    }

    public Map<String, String> getUserInfo() {
        return userInfo;
    }

    public QBRTCSessionState getState() {
        return state;
    }

    public void startCall(Map<String, String> userInfo) {
        this.userInfo = userInfo;
        signal("call", opponents, userInfo);
        handler.postDelayed(noAnswer, TimeUnit.SECONDS.toMillis(QBRTCConfig.getAnswerTimeInterval()));
    }

    public void acceptCall(Map<String, String> userInfo) {
        if (state == QBRTCSessionState.QB_RTC_SESSION_NEW) {
            signal("accept", Collections.singletonList(callerID), userInfo);
            connect(callerID);
        }
    }

    public void rejectCall(Map<String, String> userInfo) {
        if (state == QBRTCSessionState.QB_RTC_SESSION_NEW) {
            signal("reject", Collections.singletonList(callerID), userInfo);
            close();
        }
    }

    public void hangUp(Map<String, String> userInfo) {
        if (state != QBRTCSessionState.QB_RTC_SESSION_CLOSED) {
            List<Integer> others = outgoing ? opponents : Collections.singletonList(callerID);
            signal("hangup", others, userInfo);
            for (Integer other : others) {
                for (QBRTCSessionConnectionCallbacks callbacks : client.connectionCallbacks) {
                    callbacks.onConnectionClosedForUser(this, other);
                }
            }
            close();
        }
    }

    /** Speaker/earpiece switch: nothing to switch without media. */
    public void switchAudioOutput() {
    }

    void onSignal(String signal, Integer from, Map<String, String> userInfo) {
        if (state == QBRTCSessionState.QB_RTC_SESSION_CLOSED) {
            return;
        }
        // The SDK also tells the caller through onCallAcceptByUser when an opponent accepts; this
        // stub has no such callback and only opens the connection.
        if ("accept".equals(signal) && state == QBRTCSessionState.QB_RTC_SESSION_NEW) {
            handler.removeCallbacks(noAnswer);
            connect(from);
        } else if ("reject".equals(signal)) {
            for (QBRTCClientSessionCallbacks callbacks : client.sessionCallbacks) {
                callbacks.onCallRejectByUser(this, from, userInfo);
            }
            close();
        } else if ("hangup".equals(signal)) {
            for (QBRTCClientSessionCallbacks callbacks : client.sessionCallbacks) {
                callbacks.onReceiveHangUpFromUser(this, from);
            }
            if (state == QBRTCSessionState.QB_RTC_SESSION_ACTIVE) {
                for (QBRTCSessionConnectionCallbacks callbacks : client.connectionCallbacks) {
                    callbacks.onConnectionClosedForUser(this, from);
                }
            }
            close();
        }
    }

    private void connect(Integer userId) {
        state = QBRTCSessionState.QB_RTC_SESSION_ACTIVE;
        // In the QuickBlox SDK, onConnectedToUser comes only once the peer connection to that user
        // is up; this stub reports the start and the connection together, as soon as the call is
        // accepted.
        for (QBRTCSessionConnectionCallbacks callbacks : client.connectionCallbacks) {
            callbacks.onStartConnectToUser(this, userId);
        }
        for (QBRTCSessionConnectionCallbacks callbacks : client.connectionCallbacks) {
            callbacks.onConnectedToUser(this, userId);
        }
    }

    private void close() {
        handler.removeCallbacks(noAnswer);
        for (QBRTCClientSessionCallbacks callbacks : client.sessionCallbacks) {
            callbacks.onSessionStartClose(this);
        }
        state = QBRTCSessionState.QB_RTC_SESSION_CLOSED;
        client.sessions.remove(sessionID);
        for (QBRTCClientSessionCallbacks callbacks : client.sessionCallbacks) {
            callbacks.onSessionClosed(this);
        }
    }

    /** Sends a call signal in the background; a failure is reported through onError. */
    private void signal(final String signal, final List<Integer> to, final Map<String, String> info) {
        final JsonObject body = new JsonObject();
        body.addProperty("session_id", sessionID);
        body.addProperty("signal", signal);
        body.add("to", QBHttp.GSON.toJsonTree(to));
        body.add("opponents_ids", QBHttp.GSON.toJsonTree(opponents));
        body.addProperty("conference_type", conferenceType.name());
        body.add("user_info", QBHttp.GSON.toJsonTree(info));
        SIGNALS.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // The SDK sends call signals over the QuickBlox chat connection; this stub
                    // posts them to the stub server's /chat/signal.json instead, from one
                    // background thread.
                    QBHttp.request("POST", "/chat/signal.json", body);
                } catch (final QBHttp.QBResponseException e) {
                    QBHttp.post(new Runnable() {
                        @Override
                        public void run() {
                            for (QBRTCSessionConnectionCallbacks callbacks : client.connectionCallbacks) {
                                callbacks.onError(QBRTCSession.this, new QBRTCException(e.getMessage()));
                            }
                        }
                    });
                }
            }
        });
    }
}
