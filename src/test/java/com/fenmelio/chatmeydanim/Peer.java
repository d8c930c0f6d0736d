package com.fenmelio.chatmeydanim;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/** A second user acting through the stub server over plain HTTP, as another phone would. */
public class Peer {

    public final String login = "peer" + UUID.randomUUID().toString().substring(0, 8);
    public final String password = "secret123";
    public final int qbId;
    public final long cmId;
    public final String qbToken;
    public final String cmToken;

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
        JsonObject user = new JsonObject();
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
                    out.write(body.toString().getBytes(StandardCharsets.UTF_8));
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
