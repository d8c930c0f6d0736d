/*
 * Handles incoming push intents: each one with a message payload becomes a system notification
 * that opens SplashAcitivity, plus an in-app local broadcast. onHandleIntent picks the branch from
 * the push message type, and processNotification copies the push extras into the launch intent and
 * posts the notification. Every push reuses one notification id, so a newer push replaces the one
 * already shown.
 */
package com.fenmelio.chatmeydanim.push;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.fenmelio.chatmeydanim.R;
import com.fenmelio.chatmeydanim.activity.SplashAcitivity;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.util.Random;

public class GcmIntentService extends IntentService {

    private static final String TAG = GcmIntentService.class.getSimpleName();
    /**
     * This fixed id is passed to every notify call, so only the latest push notification stays
     * visible.
     */
    public static final int NOTIFICATION_ID = 1;
    /**
     * This field is reassigned on each processNotification call before it is used.
     */
    private NotificationManager notificationManager;

    public GcmIntentService() {
        super("GcmIntentService");
    }

    /**
     * Runs on the IntentService worker thread. Only the send-error, deleted and message types lead
     * to a notification, and any other type, or empty extras, posts nothing.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        Log.i(TAG, "new push");
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        String messageType = gcm.getMessageType(intent);

        if (!extras.isEmpty()) {

            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {

                processNotification("Send error: ", extras);

            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {

                processNotification("Deleted messages on server: ",extras);

            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {

                processNotification("Received: ", extras);
                Log.i(TAG, "Received: " + extras.toString());

            }
        }

        // This runs after every branch, including empty extras and unknown types, so each intent
        // is marked complete exactly once.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }

    /**
     * Builds the launch intent from the push extras, wraps it in a PendingIntent, posts the
     * notification, and then broadcasts the message locally. The statusType label is not used in
     * the body.
     */
    private void processNotification(String statusType, Bundle extras) {
        this.notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        Intent intent = null;
        String message = extras.getString("message");
        String userId = extras.getString("user_id");
        String  dialogId = extras.getString("dialog_id");
        String intentParams = extras.getString("collapse_key");
        // trackPN is forwarded as the string "false" unless the push supplies its own value.
        String trackPN = "false";
        if(extras.getString("trackPN") != null){
            trackPN = extras.getString("trackPN");
        }

        intent = new Intent(this, SplashAcitivity.class);

        // Set relevant properties depending on push notification type
        //
        if (dialogId != null) { // New message
            // For example, a push with dialog_id "5", user_id "7" and message "hi" and no trackPN
            // gives type "new_message", user_id "7", message "hi" and trackPN "false".
            intent.putExtra("type", "new_message");
            intent.putExtra("collapse_key", intentParams);
            intent.putExtra("user_id", userId);
            intent.putExtra("message", message);
            intent.putExtra("trackPN", trackPN);
        }  else{
            // With no dialog_id and no type, the push is labelled "audio_call" and forwards the
            // same user_id, message and trackPN fields.
            if(extras.getString("type") == null)  // Call
            {
                String callUserId = extras.getString("user_id");
                String msgCall = extras.getString("message");

                intent.putExtra("type", "audio_call");
                intent.putExtra("collapse_key", intentParams);
                intent.putExtra("user_id", callUserId);
                intent.putExtra("message", msgCall);
                intent.putExtra("trackPN", trackPN);

                message = msgCall;
            }
            else
            {
                // With no dialog_id but a type present, the push's own type string is forwarded
                // unchanged along with the other fields.
                String type = extras.getString("type");
                String callUserId = extras.getString("user_id");
                String msgCall = extras.getString("message");

                intent.putExtra("type", type);
                intent.putExtra("collapse_key", intentParams);
                intent.putExtra("user_id", callUserId);
                intent.putExtra("message", msgCall);
                intent.putExtra("trackPN", trackPN);

                message = msgCall;
            }
        }

        // Build intent for notification content
        int requestID = new Random().nextInt(10000);
        // The random request code (0 to 9999) stops a new PendingIntent from matching an earlier
        // one and reusing its old extras under flags 0. Two pushes drawing the same code can still
        // collide.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, requestID, intent, 0);

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this).setSmallIcon(R.drawable.chatmeydanim_icon).setContentTitle("Chat Meydanim")
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                        .setContentText(message).setAutoCancel(true);
        mBuilder.setContentIntent(pendingIntent);
        // Auto-cancel removes the notification when it is tapped, and the fixed id replaces any
        // earlier push notification.
        notificationManager.notify(NOTIFICATION_ID, mBuilder.build());


        // Broadcast the new push locally so listeners can update
        //
        Intent intentNewPush = new Intent("new-push-event");
        // Receivers registered with LocalBroadcastManager for "new-push-event" get the same
        // message text that the notification shows.
        intentNewPush.putExtra("message", message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intentNewPush);

        Log.i(TAG, "Broadcasting event new-push-event with data: " + message);
    }

    private void startChat(int dialogOccipentID) {
    }
}
