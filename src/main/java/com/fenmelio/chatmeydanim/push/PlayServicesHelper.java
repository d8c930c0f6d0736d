package com.fenmelio.chatmeydanim.push;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.fenmelio.chatmeydanim.UserManager;
import com.fenmelio.chatmeydanim.util.PrefUtils;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

/**
 * When Play services are present, registers this install with GCM unless a registration id made
 * for the current app version is stored, keeps the new id with that version and subscribes it to
 * QuickBlox pushes.
 */
public class PlayServicesHelper {

    private static final String TAG = PlayServicesHelper.class.getSimpleName();
    private static final String SENDER_ID = "000000000000";

    private Activity activity;
    private GoogleCloudMessaging gcm;

    public PlayServicesHelper(Activity activity) {
        this.activity = activity;
        if (checkPlayServices()) {
            gcm = GoogleCloudMessaging.getInstance(activity);
            if (TextUtils.isEmpty(getRegistrationId())) {
                registerInBackground();
            }
        } else {
            Log.i(TAG, "No valid Google Play services APK found.");
        }
    }

    private boolean checkPlayServices() {
        return GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity) == ConnectionResult.SUCCESS;
    }

    /**
     * The stored id, or "" when it was made for another app version and must be renewed.
     */
    private String getRegistrationId() {
        if (PrefUtils.getAppVersion(activity) != getAppVersion()) {
            return "";
        }
        return PrefUtils.getPushRegistirationId(activity);
    }

    private int getAppVersion() {
        try {
            return activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    private void registerInBackground() {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                try {
                    return gcm.register(SENDER_ID);
                } catch (IOException e) {
                    Log.e(TAG, "GCM registration failed: " + e.getMessage());
                    return null;
                }
            }

            @Override
            protected void onPostExecute(String registrationId) {
                if (registrationId != null) {
                    storeRegistrationId(registrationId);
                    UserManager.subscribeToPushNotifications(activity);
                }
            }
        }.execute();
    }

    private void storeRegistrationId(String registrationId) {
        PrefUtils.setPushRegistirationId(activity, registrationId);
        PrefUtils.setAppVersion(activity, getAppVersion());
        // A new id has not reached QuickBlox yet.
        PrefUtils.markAsPushRegIdUnSent(activity);
    }
}
