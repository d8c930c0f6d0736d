/*
 * Chat screens extend this and call isSessionActive before using chat. It returns true only if a
 * QuickBlox token exists and the chat service is logged in. Otherwise it returns false at once and
 * rebuilds what is missing in the background: first a new session from the stored login and
 * password when there is no token, then the chat login. The ApplicationSessionStateCallback
 * methods mark the start and report the outcome.
 */
package com.fenmelio.chatmeydanim.activity;

import android.os.Bundle;

import com.fenmelio.chatmeydanim.UserManager;
import com.fenmelio.chatmeydanim.chatcore.ApplicationSessionStateCallback;
import com.fenmelio.chatmeydanim.util.PrefUtils;
import com.quickblox.auth.QBAuth;
import com.quickblox.auth.model.QBSession;
import com.quickblox.chat.QBChatService;
import com.quickblox.core.QBEntityCallbackImpl;
import com.quickblox.core.QBHttp;
import com.quickblox.users.model.QBUser;

import java.util.List;

/**
 * Base for chat screens: the chat needs the QuickBlox session and the chat login.
 */
public abstract class BaseChatActivity extends BaseActivity implements ApplicationSessionStateCallback {

    /**
     * True when the session and the chat login are there. Otherwise they are recreated and the
     * outcome is reported through onStartSessionRecreation and onFinishSessionRecreation.
     */
    protected boolean isSessionActive() {
        if (QBHttp.getToken() != null && QBChatService.getInstance().isLoggedIn()) {
            return true;
        }
        onStartSessionRecreation();
        // The login comes from the cached QuickBlox user and the password from the preferences, so
        // both must be set by an earlier sign-in.
        final QBUser user = new QBUser();
        user.setLogin(UserManager.QB_USER.getLogin());
        user.setPassword(PrefUtils.getUserPassword(this));
        // With a token still present, only the chat login is redone; a session is created only
        // when the token is gone.
        if (QBHttp.getToken() != null) {
            loginToChat(user);
        } else {
            QBAuth.createSession(user, new QBEntityCallbackImpl<QBSession>() {
                @Override
                public void onSuccess(QBSession session, Bundle params) {
                    // The new token is kept in UserManager as well.
                    UserManager.QB_TOKEN = session.getToken();
                    loginToChat(user);
                }

                @Override
                public void onError(List<String> errors) {
                    onFinishSessionRecreation(false);
                }
            });
        }
        // False means the caller must wait for onFinishSessionRecreation before using chat.
        return false;
    }

    private void loginToChat(QBUser user) {
        QBChatService.getInstance().login(user, new QBEntityCallbackImpl<Void>() {
            @Override
            public void onSuccess() {
                onFinishSessionRecreation(true);
            }

            @Override
            public void onError(List<String> errors) {
                onFinishSessionRecreation(false);
            }
        });
    }
}
