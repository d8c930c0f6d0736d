/*
 * Runs two QuickBlox calls in order: createSession signs in with the stored login and password,
 * and its success passes the session's user id to QBUsers.getUser. The token goes into
 * UserManager.QB_TOKEN as soon as the session exists, so it stays set even if the user lookup then
 * fails. The QB user and Const.isFirstQB are set only when both calls succeed. Either error ends
 * the chain with onQBSessionFail, and the error list is not passed on.
 */
package com.fenmelio.chatmeydanim.session;

import android.content.Context;
import android.os.Bundle;

import com.fenmelio.chatmeydanim.Const;
import com.fenmelio.chatmeydanim.UserManager;
import com.fenmelio.chatmeydanim.util.PrefUtils;
import com.quickblox.auth.QBAuth;
import com.quickblox.auth.model.QBSession;
import com.quickblox.core.QBEntityCallbackImpl;
import com.quickblox.users.QBUsers;
import com.quickblox.users.model.QBUser;

import java.util.List;

/**
 * Opens the QuickBlox session of the stored user (login and password from PrefUtils) and restores
 * UserManager's QB token and QB user. The listener may be set after openQBSession.
 */
public class QBSessionManager {

    private final Context context;
    private QBSessionStateListener listener;

    public QBSessionManager(Context context) {
        this.context = context;
    }

    public void setOnQBSessionListener(QBSessionStateListener listener) {
        this.listener = listener;
    }

    public void openQBSession() {
        // The new QBUser carries only the credentials; the id used for the lookup comes from the
        // session answer.
        QBUser user = new QBUser();
        user.setLogin(PrefUtils.getUserName(context));
        user.setPassword(PrefUtils.getUserPassword(context));
        QBAuth.createSession(user, new QBEntityCallbackImpl<QBSession>() {
            @Override
            public void onSuccess(QBSession session, Bundle params) {
                UserManager.QB_TOKEN = session.getToken();
                fetchUser(session.getUserId());
            }

            @Override
            public void onError(List<String> errors) {
                onFail();
            }
        });
    }

    private void fetchUser(int userId) {
        QBUsers.getUser(userId, new QBEntityCallbackImpl<QBUser>() {
            @Override
            public void onSuccess(QBUser qbUser, Bundle params) {
                UserManager.QB_USER = qbUser;
                Const.isFirstQB = false;
                if (listener != null) {
                    listener.onQBSessionSuccess();
                }
            }

            @Override
            public void onError(List<String> errors) {
                onFail();
            }
        });
    }

    private void onFail() {
        if (listener != null) {
            listener.onQBSessionFail();
        }
    }
}
