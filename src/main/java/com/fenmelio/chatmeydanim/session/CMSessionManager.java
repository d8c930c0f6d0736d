/*
 * Chains up to three CM API calls, each started from the previous one's success callback. The
 * first requests the session. If PrefUtils reports a login, the next looks up the stored user, and
 * the last is the signup call that signs that user in. Shared state is static: UserManager's
 * token, session config and CM user, and Const's QB API URL and isFirst flag. A failing step stops
 * the chain and reports once through onFail. A full success reports through onSuccess, which uses
 * the isRecreated flag captured when openSession started.
 */
package com.fenmelio.chatmeydanim.session;

import android.content.Context;
import android.text.TextUtils;

import com.fenmelio.chatmeydanim.Const;
import com.fenmelio.chatmeydanim.UserManager;
import com.fenmelio.chatmeydanim.model.cmapimodel.CMError;
import com.fenmelio.chatmeydanim.model.cmapimodel.SessionConfig;
import com.fenmelio.chatmeydanim.model.cmapimodel.SessionResponse;
import com.fenmelio.chatmeydanim.model.cmapimodel.User;
import com.fenmelio.chatmeydanim.model.cmapimodel.UserResponse;
import com.fenmelio.chatmeydanim.rest.CMAdapter;
import com.fenmelio.chatmeydanim.util.PrefUtils;
import com.quickblox.core.QBSettings;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Opens the CM session and, for a stored (logged in) user, fetches that user and signs it in with
 * the stored password, restoring UserManager's token, session config and CM user. The listener may
 * be set after openSession, since every answer comes later on the main thread.
 */
public class CMSessionManager {

    private final Context context;
    private CMSessionStateListener listener;
    private boolean isRecreated;

    public CMSessionManager(Context context) {
        this.context = context;
    }

    public void setOnCMSessionListener(CMSessionStateListener listener) {
        this.listener = listener;
    }

    public void openSession() {
        // Read before the token is cleared below: a non-empty token here means this process
        // already held a session, which later makes onSuccess send onCMSessionRecreated ahead of
        // onCMSessionSuccess.
        isRecreated = !TextUtils.isEmpty(UserManager.CM_TOKEN);
        // A stale token is not sent along with the request for a new one.
        UserManager.CM_TOKEN = null;
        CMAdapter.getService().getSession(new Callback<SessionResponse>() {
            @Override
            public void success(SessionResponse sessionResponse, Response response) {
                UserManager.CM_TOKEN = sessionResponse.getSession().getToken();
                UserManager.sessionConfig = sessionResponse.getSession().getSessionConfig();
                // The QuickBlox domain is switched as soon as the session config arrives, before
                // the user steps run, and also for sessions without a logged-in user.
                applyQBBaseUrl(UserManager.sessionConfig);
                if (PrefUtils.isLogin(context)) {
                    fetchUser();
                } else {
                    onSuccess();
                }
            }

            @Override
            public void failure(RetrofitError error) {
                onFail(error);
            }
        });
    }

    private void applyQBBaseUrl(SessionConfig config) {
        // A null config or a null URL leaves Const.QB_API_URL and the QuickBlox domain unchanged.
        if (config != null && config.getQbBaseUrl() != null) {
            Const.QB_API_URL = config.getQbBaseUrl();
            QBSettings.getInstance().setServerApiDomain(Const.QB_API_URL);
        }
    }

    private void fetchUser() {
        // The stored CM user id is sent as a decimal string, so 42 becomes "42".
        CMAdapter.getService().getUser(String.valueOf(PrefUtils.getCmUserId(context)), new Callback<UserResponse>() {
            @Override
            public void success(UserResponse userResponse, Response response) {
                signIn(userResponse.getUser());
            }

            @Override
            public void failure(RetrofitError error) {
                onFail(error);
            }
        });
    }

    /**
     * Signs in through the signup call, which binds the session to the user.
     */
    private void signIn(User user) {
        // The stored password is set on the fetched user before the user is sent, since signup
        // signs in with it.
        user.setPassword(PrefUtils.getUserPassword(context));
        CMAdapter.getService().signup(user, new Callback<UserResponse>() {
            @Override
            public void success(UserResponse userResponse, Response response) {
                // The user returned by signup, not the fetched one, becomes the in-memory CM user
                // and the copy in preferences before listeners hear of success.
                UserManager.setCMUser(userResponse.getUser());
                UserManager.updateCMUserPrefData(userResponse.getUser());
                onSuccess();
            }

            @Override
            public void failure(RetrofitError error) {
                onFail(error);
            }
        });
    }

    private void onSuccess() {
        // isFirst is cleared only on this success path; failures leave it as it was.
        Const.isFirst = false;
        if (listener != null) {
            if (isRecreated) {
                listener.onCMSessionRecreated();
            }
            listener.onCMSessionSuccess();
        }
    }

    private void onFail(RetrofitError error) {
        if (listener != null) {
            // The listener receives the Retrofit error's cause cast to CMError.
            listener.onCMSessionFail((CMError) error.getCause());
        }
    }
}
