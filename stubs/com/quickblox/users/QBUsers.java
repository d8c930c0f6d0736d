// QuickBlox SDK stand-in (client of the stub server): sign-up, update and lookup of QuickBlox users.
package com.quickblox.users;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.quickblox.core.QBEntityCallbackImpl;
import com.quickblox.core.QBHttp;
import com.quickblox.core.request.QBRequestGetBuilder;
import com.quickblox.users.model.QBUser;

import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.Callable;

public class QBUsers {

    /** Creates the user, then signs the current session in as it. */
    public static void signUpSignInTask(final QBUser user, QBEntityCallbackImpl<QBUser> callback) {
        QBHttp.async(new Callable<QBUser>() {
            @Override
            public QBUser call() throws Exception {
                QBHttp.request("POST", "/users.json", user);
                JsonObject credentials = new JsonObject();
                credentials.addProperty("login", user.getLogin());
                credentials.addProperty("password", user.getPassword());
                return withPassword(QBHttp.request("POST", "/login.json", credentials), user);
            }
        }, callback);
    }

    /** Updates the signed-in user; the password is not changed. */
    public static void updateUser(final QBUser user, QBEntityCallbackImpl<QBUser> callback) {
        QBHttp.async(new Callable<QBUser>() {
            @Override
            public QBUser call() throws Exception {
                return withPassword(QBHttp.request("PUT", "/users/" + user.getId() + ".json", user), user);
            }
        }, callback);
    }

    public static void getUser(final int id, QBEntityCallbackImpl<QBUser> callback) {
        QBHttp.async(new Callable<QBUser>() {
            @Override
            public QBUser call() throws Exception {
                return QBHttp.GSON.fromJson(QBHttp.request("GET", "/users/" + id + ".json", null), QBUser.class);
            }
        }, callback);
    }

    public static void getUsersByIDs(final Collection<Integer> ids, QBEntityCallbackImpl<ArrayList<QBUser>> callback) {
        QBHttp.async(new Callable<ArrayList<QBUser>>() {
            @Override
            public ArrayList<QBUser> call() throws Exception {
                // Unlike the QuickBlox SDK's getUsersByIDs, which also takes a paged request
                // builder, this stub takes none and sends only the id[in] condition, so no page or
                // per-page value reaches the server.
                String query = new QBRequestGetBuilder().in("id", ids.toArray()).toQuery();
                ArrayList<QBUser> users = new ArrayList<>();
                for (JsonElement item : QBHttp.request("GET", "/users.json" + query, null)
                        .getAsJsonObject().getAsJsonArray("items")) {
                    users.add(QBHttp.GSON.fromJson(item, QBUser.class));
                }
                return users;
            }
        }, callback);
    }

    /** The server never answers passwords; the caller's one is kept on the result. */
    private static QBUser withPassword(JsonElement json, QBUser sent) {
        QBUser user = QBHttp.GSON.fromJson(json, QBUser.class);
        user.setPassword(sent.getPassword());
        return user;
    }
}
