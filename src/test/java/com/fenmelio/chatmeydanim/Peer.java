package com.fenmelio.chatmeydanim;

import android.graphics.Bitmap;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** A second user acting through the stub server over plain HTTP, as another phone would. */
public class Peer {

    public final String login = "peer" + UUID.randomUUID().toString().substring(0, 8);
    public final String password = "secret123";
    public final int qbId;
    public final long cmId;
    public final String qbToken;
    public final String cmToken;
    private final List<JsonObject> received = new ArrayList<>();
    private final JsonObject user = new JsonObject();

    /** Signs a new user up on both back ends; the CM user is online in the country. */
    public Peer(String country, String gender, String status) {
        JsonObject qbUser = new JsonObject();
        qbUser.addProperty("login", login);
        qbUser.addProperty("password", password);
        qbUser.addProperty("full_name", login);
        String anonymous = qb(null, "POST", "/session.json", null).getAsJsonObject()
                .getAsJsonObject("session").get("token").getAsString();
        qb(anonymous, "POST", "/users.json", qbUser);
        JsonObject credentials = new JsonObject();
        credentials.add("user", qbUser);
        JsonObject session = qb(null, "POST", "/session.json", credentials).getAsJsonObject().getAsJsonObject("session");
        qbToken = session.get("token").getAsString();
        qbId = session.get("user_id").getAsInt();

        cmToken = cm(null, "GET", "/session", null).getAsJsonObject().getAsJsonObject("response")
                .get("token").getAsString();
        user.addProperty("username", login);
        user.addProperty("password", password);
        user.addProperty("externalId", String.valueOf(qbId));
        user.addProperty("gender", gender);
        user.addProperty("preferredGender", "BOTH");
        user.addProperty("language", "EN");
        user.addProperty("country", country);
        user.addProperty("location", "Test City");
        if ("REAL".equals(status)) {
            user.addProperty("birthday", 631152000L);
        }
        cmId = cm(cmToken, "POST", "/users", user).getAsJsonObject().getAsJsonObject("response").get("id").getAsLong();
        JsonObject link = new JsonObject();
        link.addProperty("external_user_id", String.valueOf(cmId));
        qb("PUT", "/users/" + qbId + ".json", link);
    }

    /**
     * Sets a profile picture (a blob, then the QuickBlox user's file id and the CM user's
     * profileImage), as completing registration does.
     */
    public void photo() {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        int blob = qb("POST", "/blobs.json?name=photo.png", png.toByteArray()).getAsJsonObject().get("id").getAsInt();
        JsonObject file = new JsonObject();
        file.addProperty("blob_id", blob);
        qb("PUT", "/users/" + qbId + ".json", file);
        user.addProperty("id", cmId);
        user.addProperty("profileImage", String.valueOf(blob));
        cm("POST", "/users", user);
    }

    /** Logs in to chat: from now on messages and call signals for this peer wait in its inbox. */
    public void chatLogin() {
        JsonObject body = new JsonObject();
        body.addProperty("login", login);
        qb("POST", "/chat/login.json", body);
    }

    /** Joins the room and keeps an OnlineUsers record for it, as the app does on entering a room. */
    public void enterRoom(String roomId) {
        JsonObject body = new JsonObject();
        body.addProperty("chat_dialog_id", roomId);
        qb("POST", "/chat/join.json", body);
        JsonObject record = new JsonObject();
        record.addProperty("RoomID", roomId);
        qb("POST", "/data/OnlineUsers.json", record);
    }

    /** Sends a message, kept in history, to the user with the QuickBlox id. */
    public void sendPrivate(int toQbId, String text) {
        send("recipient_id", new JsonPrimitive(toQbId), text);
    }

    /** Sends a message, kept in history, to the room. */
    public void sendRoom(String roomId, String text) {
        send("chat_dialog_id", new JsonPrimitive(roomId), text);
    }

    private void send(String to, JsonPrimitive id, String text) {
        JsonObject message = new JsonObject();
        message.add(to, id);
        message.addProperty("message", text);
        message.addProperty("date_sent", System.currentTimeMillis() / 1000);
        JsonObject properties = new JsonObject();
        properties.addProperty("save_to_history", "1");
        message.add("properties", properties);
        qb("POST", "/chat/Message.json", message);
    }

    /** Polls the chat inbox; returns every event received since chatLogin, oldest first. */
    public List<JsonObject> inbox() {
        for (JsonElement event : qb("GET", "/chat/poll.json", null).getAsJsonObject().getAsJsonArray("items")) {
            received.add(event.getAsJsonObject());
        }
        return received;
    }

    /** The first received call signal of that kind ("call", "accept", "reject", "hangup"), or null. */
    public JsonObject signal(String kind) {
        for (JsonObject event : inbox()) {
            if ("signal".equals(event.get("kind").getAsString()) && kind.equals(event.get("signal").getAsString())) {
                return event;
            }
        }
        return null;
    }

    /** Starts a call ("QB_CONFERENCE_TYPE_AUDIO" or "_VIDEO") to the user; returns the session id. */
    public String call(int toQbId, String conferenceType) {
        String sessionId = UUID.randomUUID().toString();
        signal(sessionId, "call", toQbId, toQbId, conferenceType);
        return sessionId;
    }

    /** Answers a received call (its "call" signal). */
    public void accept(JsonObject call) {
        signal(call.get("session_id").getAsString(), "accept", call.get("from").getAsInt(), qbId,
                call.get("conference_type").getAsString());
    }

    /** Hangs up a call this peer started. */
    public void hangUp(String sessionId, int calleeQbId, String conferenceType) {
        signal(sessionId, "hangup", calleeQbId, calleeQbId, conferenceType);
    }

    private void signal(String sessionId, String kind, int to, int opponent, String conferenceType) {
        JsonObject body = new JsonObject();
        body.addProperty("session_id", sessionId);
        body.addProperty("signal", kind);
        JsonArray toIds = new JsonArray();
        toIds.add(to);
        body.add("to", toIds);
        JsonArray opponents = new JsonArray();
        opponents.add(opponent);
        body.add("opponents_ids", opponents);
        body.addProperty("conference_type", conferenceType);
        body.add("user_info", new JsonObject());
        qb("POST", "/chat/signal.json", body);
    }

    /** A call to the stub server's QuickBlox part with this peer's token. */
    public JsonElement qb(String method, String path, Object body) {
        return qb(qbToken, method, path, body);
    }

    /** A call to the stub server's CM part with this peer's token. */
    public JsonElement cm(String method, String path, Object body) {
        return cm(cmToken, method, path, body);
    }

    private static JsonElement qb(String token, String method, String path, Object body) {
        return call("/qb" + path, "QB-Token", token, method, body);
    }

    private static JsonElement cm(String token, String method, String path, Object body) {
        return call("/cm" + path, "CM-Token", token, method, body);
    }

    private static JsonElement call(String path, String header, String token, String method, Object body) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(TestSupport.server().baseUrl() + path).openConnection();
            connection.setRequestMethod(method);
            if (token != null) {
                connection.setRequestProperty(header, token);
            }
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body instanceof byte[] ? (byte[]) body : body.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            int status = connection.getResponseCode();
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while (in != null && (n = in.read(buffer)) > 0) {
                bytes.write(buffer, 0, n);
            }
            String text = bytes.toString("UTF-8");
            if (status >= 400) {
                throw new IllegalStateException(method + " " + path + " -> " + status + " " + text);
            }
            return text.trim().isEmpty() ? JsonNull.INSTANCE : JsonParser.parseString(text);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
