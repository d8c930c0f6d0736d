/*
 * Keeps the signed-in user's state for both back ends in static fields: the QuickBlox user and
 * token, the CM token, the session config and the CM user. It also sends CM API requests on the
 * user's behalf. Answers from the CM API update the cached user and the stored preferences through
 * updateCMUserPrefData, and failures are only logged. A stored interaction report is sent with
 * sendUserInteractionActivity, and the callback registered beforehand through
 * setOnInteractionActivityCallBack hears its outcome at most once. Its Context comes from
 * CMApplication, so it must not be used before the application's onCreate.
 */
package com.fenmelio.chatmeydanim;

import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.fenmelio.chatmeydanim.model.cmapimodel.Common;
import com.fenmelio.chatmeydanim.model.cmapimodel.SessionConfig;
import com.fenmelio.chatmeydanim.model.cmapimodel.User;
import com.fenmelio.chatmeydanim.model.cmapimodel.UserActivityRequest;
import com.fenmelio.chatmeydanim.model.cmapimodel.UserInteractionActivityRequest;
import com.fenmelio.chatmeydanim.model.cmapimodel.UserResponse;
import com.fenmelio.chatmeydanim.rest.CMAdapter;
import com.fenmelio.chatmeydanim.util.PrefUtils;
import com.quickblox.core.QBEntityCallbackImpl;
import com.quickblox.messages.QBMessages;
import com.quickblox.users.model.QBUser;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * The signed-in user of both back ends for this process, and the CM reports sent for it.
 */
public class UserManager {

    private static final String TAG = "UserManager";

    public static QBUser QB_USER;
    public static String QB_TOKEN;
    public static String CM_TOKEN;
    public static SessionConfig sessionConfig;

    private static User cmUser;
    private static InteractionCallBack interactionCallBack;

    /**
     * Hears once whether a stored (unsent) interaction report reached the CM API.
     */
    public interface InteractionCallBack {
        void onSuccessInteraction();

        void onFailInteraction();
    }

    /**
     * The application context serves preference writes and broadcasts that may arrive after the
     * calling screen is gone.
     */
    private static Context context() {
        return CMApplication.getInstance();
    }

    public static User getCMUser() {
        return cmUser;
    }

    public static void setCMUser(User user) {
        cmUser = user;
    }

    /**
     * Sends the user to the CM API and keeps the answered user. With notifyPictureChanged the
     * screens showing the profile picture are told to reload once it is saved.
     */
    public static void updateCMUser(User user, final boolean notifyPictureChanged) {
        // The user is sent through the signup endpoint. The user in its answer, not the one passed
        // in, becomes the cached user.
        CMAdapter.getService().signup(user, new Callback<UserResponse>() {
            @Override
            public void success(UserResponse userResponse, Response response) {
                if (userResponse != null && userResponse.getUser() != null) {
                    setCMUser(userResponse.getUser());
                    updateCMUserPrefData(userResponse.getUser());
                }
                // The broadcast goes out whenever the call itself succeeds, even if the answer
                // carried no user.
                if (notifyPictureChanged) {
                    LocalBroadcastManager.getInstance(context()).sendBroadcast(new Intent("profile_picture_changed"));
                }
            }

            @Override
            public void failure(RetrofitError error) {
                Log.e(TAG, "user update failed", error);
            }
        });
    }

    /**
     * Keeps the name, both ids, the password (when the answer carries one) and the balance.
     */
    public static void updateCMUserPrefData(User user) {
        Context context = context();
        PrefUtils.setUserName(context, user.getUsername());
        PrefUtils.setCmUserId(context, user.getId());
        PrefUtils.setCmUserExternalId(context, user.getExternalId());
        // A null password is skipped so that an answer without one does not wipe the stored
        // password, which BaseChatActivity uses to log back in to chat.
        if (user.getPassword() != null) {
            PrefUtils.setUserPassword(context, user.getPassword());
        }
        PrefUtils.setUserBalance(context, user.getBalance());
    }

    public static void markAsLogin() {
        PrefUtils.markAsLogin(context());
    }

    public static void resetAllPrefData() {
        // commit writes synchronously, so the cleared preferences are on disk before the caller
        // goes on. Every key in the default preferences is removed, not only the user's.
        PreferenceManager.getDefaultSharedPreferences(context()).edit().clear().commit();
    }

    public static void sendUserActivity(UserActivityRequest request) {
        CMAdapter.getService().sendUserActivity(request, new Callback<Common>() {
            @Override
            public void success(Common common, Response response) {
            }

            @Override
            public void failure(RetrofitError error) {
                Log.e(TAG, "user activity not sent", error);
            }
        });
    }

    public static void setOnInteractionActivityCallBack(InteractionCallBack callBack) {
        interactionCallBack = callBack;
    }

    /**
     * With isStoredRecord the request is the one kept in PrefUtils' unsent interaction activity:
     * it is cleared once sent, and the registered InteractionCallBack hears the outcome once.
     */
    public static void sendUserInteractionActivity(UserInteractionActivityRequest request, final boolean isStoredRecord) {
        CMAdapter.getService().sendUserInteractionActivity(request, new Callback<Common>() {
            @Override
            public void success(Common common, Response response) {
                if (isStoredRecord) {
                    // Cleared only on success, so after a failure the report stays stored.
                    PrefUtils.setUnsentInteractionActivity(context(), null);
                    InteractionCallBack callBack = takeCallBack();
                    if (callBack != null) {
                        callBack.onSuccessInteraction();
                    }
                }
            }

            @Override
            public void failure(RetrofitError error) {
                Log.e(TAG, "interaction activity not sent", error);
                if (isStoredRecord) {
                    InteractionCallBack callBack = takeCallBack();
                    if (callBack != null) {
                        callBack.onFailInteraction();
                    }
                }
            }
        });
    }

    /**
     * Reads and clears the callback in one step, so it fires at most once and a second answer
     * finds none. It must be registered again before the next stored send.
     */
    private static InteractionCallBack takeCallBack() {
        InteractionCallBack callBack = interactionCallBack;
        interactionCallBack = null;
        return callBack;
    }

    /**
     * Subscribes this device's push registration id to QuickBlox pushes and marks it sent.
     */
    public static void subscribeToPushNotifications(final Context context) {
        // ANDROID_ID identifies the device to QuickBlox, alongside the stored push registration
        // id.
        String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        QBMessages.subscribeToPushNotificationsTask(PrefUtils.getPushRegistirationId(context), Const.QB_ENVIRONMENT, deviceId,
                new QBEntityCallbackImpl<Void>() {
                    @Override
                    public void onSuccess() {
                        // Marked only on success; on error nothing is recorded, so the id is not
                        // marked as sent.
                        PrefUtils.markAsPushRegIdSent(context);
                    }
                });
    }
}
