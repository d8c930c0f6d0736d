// QuickBlox SDK stand-in: chat login, dialogs and history; while logged in it polls the stub server for
// messages and call signals and hands them to the listeners on the main thread.
package com.quickblox.chat;

import android.content.Context;
import android.os.Bundle;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.quickblox.chat.model.QBChatMessage;
import com.quickblox.chat.model.QBDialog;
import com.quickblox.chat.model.QBDialogType;
import com.quickblox.core.QBEntityCallbackImpl;
import com.quickblox.core.QBHttp;
import com.quickblox.core.request.QBRequestGetBuilder;
import com.quickblox.users.model.QBUser;
import com.quickblox.videochat.webrtc.QBRTCClient;

import org.jivesoftware.smack.ConnectionListener;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class QBChatService {

    private static final long POLL_INTERVAL_MS = 400;
    /** Sends messages one after another, so they reach the server in order. */
    static final ExecutorService SENDER = Executors.newSingleThreadExecutor();

    private static QBChatService instance;

    /** Chats and their listeners belong to one login, as with the SDK's connection. */
    private volatile QBPrivateChatManager privateChatManager = new QBPrivateChatManager();
    private volatile QBGroupChatManager groupChatManager = new QBGroupChatManager();
    private final List<ConnectionListener> connectionListeners = new CopyOnWriteArrayList<>();
    private volatile QBUser user;
    private volatile Thread poller;

    private QBChatService() {
    }

    public static void init(Context context) {
        getInstance();
    }

    public static synchronized boolean isInitialized() {
        return instance != null;
    }

    public static synchronized QBChatService getInstance() {
        if (instance == null) {
            instance = new QBChatService();
        }
        return instance;
    }

    /** Logs in to chat as the user of the current QuickBlox session, whose login must be the given one. */
    public void login(final QBUser qbUser, final QBEntityCallbackImpl<Void> callback) {
        if (user != null && user.getLogin().equals(qbUser.getLogin())) {
            QBHttp.post(new Runnable() {
                @Override
                public void run() {
                    callback.onSuccess();
                }
            });
            return;
        }
        QBHttp.async(new Callable<QBUser>() {
            @Override
            public QBUser call() throws Exception {
                JsonObject body = new JsonObject();
                body.addProperty("login", qbUser.getLogin());
                JsonObject reply = QBHttp.request("POST", "/chat/login.json", body).getAsJsonObject();
                return QBHttp.GSON.fromJson(reply.get("user"), QBUser.class);
            }
        }, new QBEntityCallbackImpl<QBUser>() {
            @Override
            public void onSuccess(QBUser loggedIn, Bundle params) {
                user = loggedIn;
                startPolling();
                for (ConnectionListener listener : connectionListeners) {
                    // Listeners get null for the connection, unlike Smack, which passes its XMPP
                    // connection to connected and authenticated.
                    listener.connected(null);
                    listener.authenticated(null);
                }
                callback.onSuccess();
            }

            @Override
            public void onError(List<String> errors) {
                callback.onError(errors);
            }
        });
    }

    public boolean isLoggedIn() {
        return user != null;
    }

    public QBUser getUser() {
        return user;
    }

    public void logout() {
        if (user == null) {
            return;
        }
        user = null;
        poller = null;
        privateChatManager = new QBPrivateChatManager();
        groupChatManager = new QBGroupChatManager();
        QBHttp.async(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                QBHttp.request("POST", "/chat/logout.json", null);
                return null;
            }
        }, null);
        for (ConnectionListener listener : connectionListeners) {
            listener.connectionClosed();
        }
    }

    public QBPrivateChatManager getPrivateChatManager() {
        return privateChatManager;
    }

    public QBGroupChatManager getGroupChatManager() {
        return groupChatManager;
    }

    public void addConnectionListener(ConnectionListener listener) {
        connectionListeners.add(listener);
    }

    public void removeConnectionListener(ConnectionListener listener) {
        connectionListeners.remove(listener);
    }

    /** The dialog's history as the builder asks (e.g. newest first, limited). */
    public static void getDialogMessages(QBDialog dialog, QBRequestGetBuilder builder,
            QBEntityCallbackImpl<ArrayList<QBChatMessage>> callback) {
        final Map<String, String> params = new LinkedHashMap<>(builder.toParams());
        params.put("chat_dialog_id", dialog.getDialogId());
        QBHttp.async(new Callable<ArrayList<QBChatMessage>>() {
            @Override
            public ArrayList<QBChatMessage> call() throws Exception {
                return items("/chat/Message.json", params, new TypeToken<ArrayList<QBChatMessage>>() { });
            }
        }, callback);
    }

    /** The dialogs of the current user and the public rooms, of the given type (null: any) and filtered by the builder. */
    public static void getChatDialogs(QBDialogType type, QBRequestGetBuilder builder,
            QBEntityCallbackImpl<ArrayList<QBDialog>> callback) {
        final Map<String, String> params = new LinkedHashMap<>(builder.toParams());
        if (type != null) {
            params.put("type", String.valueOf(type.getCode()));
        }
        QBHttp.async(new Callable<ArrayList<QBDialog>>() {
            @Override
            public ArrayList<QBDialog> call() throws Exception {
                return items("/chat/Dialog.json", params, new TypeToken<ArrayList<QBDialog>>() { });
            }
        }, callback);
    }

    private static <T> T items(String path, Map<String, String> params, TypeToken<T> type)
            throws QBHttp.QBResponseException {
        StringBuilder url = new StringBuilder(path);
        try {
            for (Map.Entry<String, String> e : params.entrySet()) {
                url.append(url.length() == path.length() ? '?' : '&').append(URLEncoder.encode(e.getKey(), "UTF-8"))
                        .append('=').append(URLEncoder.encode(e.getValue(), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        JsonElement items = QBHttp.request("GET", url.toString(), null).getAsJsonObject().get("items");
        return QBHttp.GSON.fromJson(items, type.getType());
    }

    private void startPolling() {
        if (poller != null) {
            return;
        }
        // Messages and call signals arrive by polling the stub server over HTTP every
        // POLL_INTERVAL_MS, where the QuickBlox SDK gets them pushed over its XMPP connection; a
        // failed poll is silently retried.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (poller == Thread.currentThread()) {
                    try {
                        JsonObject reply = QBHttp.request("GET", "/chat/poll.json", null).getAsJsonObject();
                        for (JsonElement item : reply.getAsJsonArray("items")) {
                            final JsonObject event = item.getAsJsonObject();
                            QBHttp.post(new Runnable() {
                                @Override
                                public void run() {
                                    dispatch(event);
                                }
                            });
                        }
                    } catch (QBHttp.QBResponseException e) {
                        // the next poll tries again
                    }
                    try {
                        Thread.sleep(POLL_INTERVAL_MS);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        }, "qb-chat-poll");
        thread.setDaemon(true);
        poller = thread;
        thread.start();
    }

    private void dispatch(JsonObject event) {
        String kind = event.get("kind").getAsString();
        if ("signal".equals(kind)) {
            QBRTCClient.getInstance().processSignal(event);
            return;
        }
        QBChatMessage message = QBHttp.GSON.fromJson(event.get("message"), QBChatMessage.class);
        if ("room".equals(kind)) {
            groupChatManager.deliver(message);
        } else {
            privateChatManager.deliver(message);
        }
    }
}
