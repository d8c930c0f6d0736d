// QuickBlox SDK stand-in (client of the stub server): push events and push subscriptions (the server only keeps them).
package com.quickblox.messages;

import com.google.gson.JsonObject;
import com.quickblox.core.QBEntityCallbackImpl;
import com.quickblox.core.QBHttp;
import com.quickblox.messages.model.QBEnvironment;
import com.quickblox.messages.model.QBEvent;

import java.util.concurrent.Callable;

public class QBMessages {

    public static void createEvent(final QBEvent event, QBEntityCallbackImpl<QBEvent> callback) {
        QBHttp.async(new Callable<QBEvent>() {
            @Override
            public QBEvent call() throws Exception {
                return QBHttp.GSON.fromJson(QBHttp.request("POST", "/events.json", event), QBEvent.class);
            }
        }, callback);
    }

    /** Subscribes the signed-in user's device; success comes through onSuccess(). */
    public static void subscribeToPushNotificationsTask(final String registrationId, final QBEnvironment environment,
                                                        final String deviceId, QBEntityCallbackImpl<Void> callback) {
        QBHttp.async(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                JsonObject body = new JsonObject();
                body.addProperty("registration_id", registrationId);
                body.addProperty("environment", String.valueOf(environment));
                body.addProperty("device_udid", deviceId);
                QBHttp.request("POST", "/subscriptions.json", body);
                return null;
            }
        }, callback);
    }
}
