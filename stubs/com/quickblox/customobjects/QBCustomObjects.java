// QuickBlox SDK stand-in (client of the stub server): creates, lists, updates and deletes custom objects.
package com.quickblox.customobjects;

import com.google.gson.JsonElement;
import com.quickblox.core.QBEntityCallbackImpl;
import com.quickblox.core.QBHttp;
import com.quickblox.core.request.QBRequestGetBuilder;
import com.quickblox.customobjects.model.QBCustomObject;

import java.util.ArrayList;
import java.util.concurrent.Callable;

public class QBCustomObjects {

    /** The server sets the owner (user_id) to the signed-in user. */
    public static void createObject(final QBCustomObject object, QBEntityCallbackImpl<QBCustomObject> callback) {
        QBHttp.async(new Callable<QBCustomObject>() {
            @Override
            public QBCustomObject call() throws Exception {
                JsonElement reply = QBHttp.request("POST", "/data/" + object.getClassName() + ".json", object.getFields());
                return QBCustomObject.fromJson(object.getClassName(), reply.getAsJsonObject());
            }
        }, callback);
    }

    public static void getObjects(final String className, final QBRequestGetBuilder builder,
                                  QBEntityCallbackImpl<ArrayList<QBCustomObject>> callback) {
        QBHttp.async(new Callable<ArrayList<QBCustomObject>>() {
            @Override
            public ArrayList<QBCustomObject> call() throws Exception {
                String query = builder == null ? "" : builder.toQuery();
                ArrayList<QBCustomObject> objects = new ArrayList<>();
                for (JsonElement item : QBHttp.request("GET", "/data/" + className + ".json" + query, null)
                        .getAsJsonObject().getAsJsonArray("items")) {
                    objects.add(QBCustomObject.fromJson(className, item.getAsJsonObject()));
                }
                return objects;
            }
        }, callback);
    }

    /** Sets the given fields; the others keep their values. */
    public static void updateObject(final QBCustomObject object, QBEntityCallbackImpl<QBCustomObject> callback) {
        QBHttp.async(new Callable<QBCustomObject>() {
            @Override
            public QBCustomObject call() throws Exception {
                JsonElement reply = QBHttp.request("PUT", path(object), object.getFields());
                return QBCustomObject.fromJson(object.getClassName(), reply.getAsJsonObject());
            }
        }, callback);
    }

    /** Success comes through onSuccess() without an entity. */
    public static void deleteObject(final QBCustomObject object, QBEntityCallbackImpl<Void> callback) {
        QBHttp.async(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                QBHttp.request("DELETE", path(object), null);
                return null;
            }
        }, callback);
    }

    private static String path(QBCustomObject object) {
        return "/data/" + object.getClassName() + "/" + object.getCustomObjectId() + ".json";
    }
}
