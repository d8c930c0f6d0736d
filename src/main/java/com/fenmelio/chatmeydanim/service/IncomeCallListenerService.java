/*
 * A started service that ties QuickBlox chat and calls to CallActivity. onCreate registers it for
 * QBRTCClient's session and connection callbacks, onStartCommand logs in to chat with the login
 * and password extras, and onDestroy removes both listeners and logs out. Only one call is handled
 * at a time: a session arriving while another is current is rejected with reason "busy", and
 * sendCallResult drops every event that does not belong to the current session.
 */
package com.fenmelio.chatmeydanim.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.fenmelio.chatmeydanim.Const;
import com.fenmelio.chatmeydanim.SessionManager;
import com.fenmelio.chatmeydanim.activity.CallActivity;
import com.quickblox.chat.QBChatService;
import com.quickblox.core.QBEntityCallbackImpl;
import com.quickblox.users.model.QBUser;
import com.quickblox.videochat.webrtc.QBRTCClient;
import com.quickblox.videochat.webrtc.QBRTCException;
import com.quickblox.videochat.webrtc.QBRTCSession;
import com.quickblox.videochat.webrtc.callbacks.QBRTCClientSessionCallbacks;
import com.quickblox.videochat.webrtc.callbacks.QBRTCSessionConnectionCallbacks;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Logs the user in to QuickBlox chat and listens for calls: a new session opens CallActivity as
 * INCOMING, and every event of the current session is broadcast to it, within the app, as "call_result" with the
 * code that CallActivity's receiver switches on.
 */
public class IncomeCallListenerService extends Service implements QBRTCClientSessionCallbacks,
        QBRTCSessionConnectionCallbacks {

    private static final String TAG = IncomeCallListenerService.class.getSimpleName();

    @Override
    public void onCreate() {
        super.onCreate();
        // Registered once per service instance and removed in onDestroy, so no callback reaches a
        // destroyed service.
        QBRTCClient.getInstance().addSessionCallbacksListener(this);
        QBRTCClient.getInstance().addConnectionCallbacksListener(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // When the system restarts the sticky service it passes a null intent, and a start without
        // credentials skips login; in both cases the listeners from onCreate keep working.
        if (intent != null && intent.hasExtra("user_login")) {
            QBUser user = new QBUser();
            user.setLogin(intent.getStringExtra("user_login"));
            user.setPassword(intent.getStringExtra("user_password"));
            QBChatService.getInstance().login(user, new QBEntityCallbackImpl<Void>() {
                @Override
                public void onSuccess() {
                    Log.d(TAG, "logged in to chat");
                }

                @Override
                public void onError(List<String> errors) {
                    Log.e(TAG, "chat login failed: " + errors);
                }
            });
        }
        // Sticky, so the system restarts the service after killing it and the call listeners
        // return.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        QBRTCClient.getInstance().removeSessionCallbacksListener(this);
        QBRTCClient.getInstance().removeConnectionCallbacksListener(this);
        // Runs after the listeners are removed; chat stays logged in only as long as the service
        // lives.
        QBChatService.getInstance().logout();
        super.onDestroy();
    }

    /**
     * Events of sessions other than the current one (e.g. a call rejected as busy) are not sent.
     */
    private void sendCallResult(QBRTCSession session, int code, Integer userId, Map<String, String> userInfo,
            QBRTCException exception) {
        // Compared by reference: only the very object SessionManager holds as current passes.
        if (session != SessionManager.getCurrentSession()) {
            return;
        }
        Intent intent = new Intent("call_result");
        intent.putExtra("call_action_value", code);
        // Session-wide events have no user id and send 0 here, so receivers must treat 0 as no
        // user.
        intent.putExtra("user_id", userId == null ? 0 : userId.intValue());
        // Copied into a HashMap because the extra must be Serializable; the copy also shields the
        // broadcast from later changes to the session's map.
        intent.putExtra("user_info", userInfo == null ? null : new HashMap<>(userInfo));
        intent.putExtra("exception", exception);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    public void onReceiveNewSession(QBRTCSession session) {
        // The session is made current before CallActivity starts, so the activity and
        // sendCallResult both see it.
        if (SessionManager.getCurrentSession() == null) {
            SessionManager.setCurrentSession(session);
            CallActivity.start(this, session.getConferenceType(), session.getOpponents(), session.getUserInfo(),
                    Const.CALL_DIRECTION_TYPE.INCOMING, String.valueOf(session.getCallerID()));
            // Passes the filter in sendCallResult because this session was made current just
            // above.
            sendCallResult(session, 11110, session.getCallerID(), session.getUserInfo(), null);
        } else {
            Map<String, String> userInfo = new HashMap<>();
            userInfo.put("reason", "busy");
            // The second caller receives "busy" in the rejection's user info, and the ongoing call
            // is left untouched.
            session.rejectCall(userInfo);
        }
    }

    @Override
    public void onUserNotAnswer(QBRTCSession session, Integer userId) {
        // Each callback below sends its own fixed code, and CallActivity's receiver must use the
        // same values.
        sendCallResult(session, 11111, userId, null, null);
    }

    @Override
    public void onCallRejectByUser(QBRTCSession session, Integer userId, Map<String, String> userInfo) {
        sendCallResult(session, 11112, userId, userInfo, null);
    }

    @Override
    public void onReceiveHangUpFromUser(QBRTCSession session, Integer userId) {
        sendCallResult(session, 11113, userId, null, null);
    }

    @Override
    public void onSessionClosed(QBRTCSession session) {
        // No user id applies to the whole session, so the broadcast carries 0.
        sendCallResult(session, 11114, null, null, null);
    }

    @Override
    public void onSessionStartClose(QBRTCSession session) {
        sendCallResult(session, 11115, null, null, null);
    }

    @Override
    public void onStartConnectToUser(QBRTCSession session, Integer userId) {
        sendCallResult(session, 22220, userId, null, null);
    }

    @Override
    public void onConnectedToUser(QBRTCSession session, Integer userId) {
        sendCallResult(session, 22221, userId, null, null);
    }

    @Override
    public void onConnectionClosedForUser(QBRTCSession session, Integer userId) {
        sendCallResult(session, 22222, userId, null, null);
    }

    @Override
    public void onDisconnectedFromUser(QBRTCSession session, Integer userId) {
        sendCallResult(session, 22223, userId, null, null);
    }

    @Override
    public void onDisconnectedTimeoutFromUser(QBRTCSession session, Integer userId) {
        sendCallResult(session, 22224, userId, null, null);
    }

    @Override
    public void onConnectionFailedWithUser(QBRTCSession session, Integer userId) {
        sendCallResult(session, 22225, userId, null, null);
    }

    @Override
    public void onError(QBRTCSession session, QBRTCException exception) {
        // The only event that fills the "exception" extra; every other event sends null there.
        sendCallResult(session, 22226, null, null, exception);
    }
}
