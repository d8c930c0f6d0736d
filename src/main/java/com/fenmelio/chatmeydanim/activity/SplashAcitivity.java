/*
 * Reads notification extras from the launching intent, routes to the next screen and finishes
 * itself. handleIntents runs first and fills the fields below, and it may post a
 * notification-viewed activity. A non-empty stored device guid sends the user to migration.
 * Otherwise a logged-in user goes home and anyone else goes to language selection. Only the home
 * path forwards the notification's user id and type.
 */
package com.fenmelio.chatmeydanim.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;

import com.fenmelio.chatmeydanim.R;
import com.fenmelio.chatmeydanim.UserManager;
import com.fenmelio.chatmeydanim.enums.UserActivityType;
import com.fenmelio.chatmeydanim.model.cmapimodel.UserActivityRequest;
import com.fenmelio.chatmeydanim.util.PrefUtils;

import org.json.JSONObject;

public class SplashAcitivity extends AppCompatActivity {

    /**
     * Type flags set by handleIntents; when a user_id extra is present exactly one of them becomes
     * true, and goHomeActivity reads them to rebuild the type extra.
     */
    private boolean isFromNotification = false;
    private boolean isAudioCall = false;
    private boolean isVideoCall = false;
    private boolean isProfileViewed = false;
    private boolean isMissedAudioCall = false;
    private boolean isMissedVideoCall = false;
    private boolean isNewMessage = false;

    /**
     * Filled only when the intent carries a user_id extra; otherwise they stay null.
     */
    private String user_id;
    private String notification_id;
    private String trackPN;
    private String type;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_acitivity);

        // Must run before routing so the flags and ids are set when goHomeActivity reads them.
        handleIntents();

        String deviceID = PrefUtils.getGuid(this);

        // The stored guid outranks login state, and this path passes no notification data on to
        // the migration screen.
        if (!TextUtils.isEmpty(deviceID)) {
            startMigrationProgress();
        } else {

            if (PrefUtils.isLogin(this)) {
                goHomeActivity();
            } else {
                startGuestRegisterProgress();
            }
        }
    }

    private void handleIntents() {


        // A user_id extra alone marks a launch from a notification; without it all flags stay
        // false.
        if (getIntent().hasExtra("user_id")) {
            isFromNotification = true;

            user_id = getIntent().getStringExtra("user_id");

            notification_id = getIntent().getStringExtra("collapse_key");

            // Removes every occurrence of "event" from the collapse key, e.g. "event42" becomes
            // "42".
            notification_id = notification_id.replace("event", "");
            trackPN = getIntent().getStringExtra("trackPN");
            type = getIntent().getStringExtra("type");

            if (type.equals("profile_viewed")) {
                isProfileViewed = true;
            } else if (type.equals("audio_call")) {
                isAudioCall = true;
            } else if (type.equals("video_call")) {
                isVideoCall = true;
            } else if (type.equals("missed_audio_call")) {
                isMissedAudioCall = true;
            } else if (type.equals("missed_video_call")) {
                isMissedVideoCall = true;
            } else if (type.equals("new_message")) {
                isNewMessage = true;
            } else {
                // Any unrecognised type falls back to the audio-call flag, so one flag is always
                // set on this path.
                isAudioCall = true;
            }

            // Only the exact lowercase string "true" sends the tracking request; no flag sends none.
            if ("true".equals(trackPN)) {
                /**
                 * user-activity post request
                 */
                sendUserActivity();
            }

        }

    }


    private void sendUserActivity() {

        UserActivityRequest activity = new UserActivityRequest();
        activity.setUserId(PrefUtils.getCmUserId(this));
        activity.setUserActivityType(UserActivityType.NOTIFICATION_VIEWED.name());
        // JSONObject.quote escapes each value and wraps it in quotes, e.g. id 42 and user u7 give
        // {"notification_id":"42","user_external_id":"u7"}.
        activity.setPayload("{\"notification_id\":" + JSONObject.quote(notification_id) + ",\"user_external_id\":" + JSONObject.quote(user_id) + "}");

        UserManager.sendUserActivity(activity);
    }

    private void goHomeActivity() {

        // A notification launch forwards user_id and a type rebuilt from the flags in the same
        // order handleIntents used; this branch keeps the default transition, while the other
        // disables it.
        if (isFromNotification) {

            Intent intent = new Intent(this, HomeActivity.class);

            intent.putExtra("user_id", user_id);

            if (isProfileViewed) {
                intent.putExtra("type", "profile_viewed");
            } else if (isAudioCall) {
                intent.putExtra("type", "audio_call");
            } else if (isVideoCall) {
                intent.putExtra("type", "video_call");
            } else if (isMissedAudioCall) {
                intent.putExtra("type", "missed_audio_call");
            } else if (isMissedVideoCall) {
                intent.putExtra("type", "missed_video_call");
            } else if (isNewMessage) {
                intent.putExtra("type", "new_message");
            } else {
                intent.putExtra("type", "audio_call");
            }

            startActivity(intent);
            finish();

        } else {

            startActivity(new Intent(this, HomeActivity.class));
            overridePendingTransition(0, 0);
            finish();
        }
    }

    private void startGuestRegisterProgress() {
        // finish removes the splash screen from the back stack, so Back does not return here.
        startActivity(new Intent(this, SelectLanguageActivity.class));
        overridePendingTransition(0, 0);
        finish();
    }

    private void startMigrationProgress() {
        startActivity(new Intent(this, MigrationActivity.class));
        overridePendingTransition(0, 0);
        finish();
    }
}
