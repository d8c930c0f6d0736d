// QuickBlox SDK stand-in (client of the stub server): opens a session; its token is sent with every later request.
package com.quickblox.auth;

import com.google.gson.JsonObject;
import com.quickblox.auth.model.QBSession;
import com.quickblox.core.QBEntityCallbackImpl;
import com.quickblox.core.QBHttp;
import com.quickblox.users.model.QBUser;

import java.util.concurrent.Callable;

public class QBAuth {

    /** An application session without a user. */
    public static void createSession(QBEntityCallbackImpl<QBSession> callback) {
        createSession(null, callback);
    }

    /** A session signed in as the user (login and password); a wrong password is an error. */
    public static void createSession(final QBUser user, QBEntityCallbackImpl<QBSession> callback) {
        QBHttp.async(new Callable<QBSession>() {
            @Override
            public QBSession call() throws Exception {
                JsonObject body = new JsonObject();
                if (user != null) {
                    JsonObject credentials = new JsonObject();
                    credentials.addProperty("login", user.getLogin());
                    credentials.addProperty("password", user.getPassword());
                    body.add("user", credentials);
                }
                JsonObject reply = QBHttp.request("POST", "/session.json", body).getAsJsonObject();
                QBSession session = QBHttp.GSON.fromJson(reply.get("session"), QBSession.class);
                QBHttp.setToken(session.getToken());
                return session;
            }
        }, callback);
    }
}
