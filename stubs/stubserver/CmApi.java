/*
 * Stub server, CM API part (stand-in for the app's own back end): serves every rest.CMService call
 * under /cm on in-memory state. Replies are {"code":0,"message":"OK","response":...}; errors are
 * HTTP 4xx with {"code":<ErrorType code>,"message":...}. Every call but GET /session and POST
 * /activities (a report names its user, and one opened from a push comes before any session) needs
 * the CM-Token header; a token is bound to a user by signup or startMigration.
 */
package stubserver;

import com.fenmelio.chatmeydanim.enums.ErrorType;
import com.fenmelio.chatmeydanim.enums.Language;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class CmApi implements HttpHandler {

    /** The device guid of the seeded old-version account that startMigration answers. */
    public static final String SEED_DEVICE_ID = "legacy-device-guid";
    public static final double AUDIO_CALL_RATIO = 1;
    public static final double VIDEO_CALL_RATIO = 2;

    private final StubServer server;
    private final JsonElement agreement;
    public final Map<Long, JsonObject> users = new LinkedHashMap<>();
    /** Session token to the id of its user; 0 while the user is not known. */
    private final Map<String, Long> tokens = new HashMap<>();
    private final Map<String, Long> devices = new HashMap<>();
    public final List<JsonObject> interactions = new ArrayList<>();
    public final List<JsonObject> activities = new ArrayList<>();
    public final List<JsonObject> complaints = new ArrayList<>();
    private long nextId = 1;

    public CmApi(StubServer server) {
        this.server = server;
        agreement = JsonParser.parseReader(new InputStreamReader(
                CmApi.class.getResourceAsStream("agreement.json"), StandardCharsets.UTF_8));
        JsonObject seed = new JsonObject();
        seed.addProperty("id", nextId++);
        seed.addProperty("username", "legacy_member");
        seed.addProperty("gender", "FEMALE");
        seed.addProperty("preferredGender", "MALE");
        seed.addProperty("language", "TR");
        seed.addProperty("country", "TR");
        seed.addProperty("location", "TR");
        seed.addProperty("birthday", 631152000L);
        seed.addProperty("status", "REAL");
        seed.addProperty("balance", 600);
        users.put(1L, seed);
        devices.put(SEED_DEVICE_ID, 1L);
    }

    private static class ApiError extends Exception {
        final int status;
        final ErrorType type;

        ApiError(int status, ErrorType type, String message) {
            super(message);
            this.status = status;
            this.type = type;
        }
    }

    @Override
    public synchronized void handle(HttpExchange ex) throws IOException {
        try {
            StubServer.sendJson(ex, 200, reply(ex, ex.getRequestURI().getPath().substring("/cm".length())));
        } catch (ApiError e) {
            StubServer.sendJson(ex, e.status, envelope(e.type.getValue(), e.getMessage()));
        } catch (RuntimeException e) {
            StubServer.sendJson(ex, 500, envelope(ErrorType.UNKNOWN_ERROR.getValue(), String.valueOf(e)));
        }
    }

    private JsonObject reply(HttpExchange ex, String path) throws IOException, ApiError {
        String token = ex.getRequestHeaders().getFirst("CM-Token");
        if (path.equals("/session")) {
            return ok(session(token));
        }
        if (path.equals("/activities")) {
            activities.add(StubServer.readJson(ex).getAsJsonObject());
            return envelope(0, "OK");
        }
        if (token == null || token.isEmpty()) {
            throw new ApiError(401, ErrorType.MISSING_TOKEN, "Missing session token");
        }
        if (!tokens.containsKey(token)) {
            throw new ApiError(401, ErrorType.SESSION_NOT_FOUND, "Session not found");
        }
        long me = tokens.get(token);
        JsonElement body = ex.getRequestMethod().equals("POST") ? StubServer.readJson(ex) : null;
        if (path.startsWith("/migration/")) {
            JsonObject user = user(devices.get(path.substring("/migration/".length())));
            tokens.put(token, user.get("id").getAsLong());
            return ok(user);
        } else if (path.equals("/users")) {
            return ok(signup(token, body.getAsJsonObject()));
        } else if (path.equals("/users/by-external-ids")) {
            JsonArray list = new JsonArray();
            for (JsonElement externalId : body.getAsJsonObject().getAsJsonArray("externalIds")) {
                for (JsonObject user : users.values()) {
                    if (externalId.getAsString().equals(text(user, "externalId"))) {
                        list.add(publicView(user));
                    }
                }
            }
            return ok(list);
        } else if (path.equals("/users/online")) {
            return ok(onlineUsers(me, StubServer.query(ex)));
        } else if (path.startsWith("/users/")) {
            try {
                return ok(publicView(user(Long.valueOf(path.substring("/users/".length())))));
            } catch (NumberFormatException e) {
                throw new ApiError(404, ErrorType.USER_NOT_FOUND, "User not found");
            }
        } else if (path.equals("/rooms")) {
            JsonObject rooms = new JsonObject();
            for (Language language : Language.values()) {
                rooms.add(language.name(), StubServer.GSON.toJsonTree(server.chat.publicRoomIds(language.name())));
            }
            return ok(rooms);
        } else if (path.equals("/profile-views")) {
            return ok(profileViews(me));
        } else if (path.equals("/complaints")) {
            complaints.add(body.getAsJsonObject());
        } else if (path.equals("/agreement")) {
            return ok(agreement);
        } else if (path.equals("/interactions")) {
            interaction(body.getAsJsonObject());
        } else if (path.equals("/purchases")) {
            return ok(purchase(me, text(body.getAsJsonObject(), "productId")));
        } else {
            throw new ApiError(404, ErrorType.UNKNOWN_ERROR, "No such call: " + path);
        }
        return envelope(0, "OK");
    }

    private JsonObject session(String oldToken) {
        // A new session of a known user (its old token sent along) stays bound to that user.
        String token = UUID.randomUUID().toString();
        Long user = oldToken == null ? null : tokens.get(oldToken);
        tokens.put(token, user == null ? 0L : user);
        JsonObject config = new JsonObject();
        config.addProperty("qbBaseUrl", server.baseUrl() + "/qb");
        config.addProperty("audioCallRatio", AUDIO_CALL_RATIO);
        config.addProperty("videoCallRatio", VIDEO_CALL_RATIO);
        JsonObject session = new JsonObject();
        session.addProperty("token", token);
        session.add("sessionConfig", config);
        return session;
    }

    /**
     * Creates the user (id 0, a guest until it has a birthday) or updates it; balance and id stay.
     * An existing user's stored password must be sent (the seeded device account has none).
     */
    private JsonObject signup(String token, JsonObject sent) throws ApiError {
        long id = sent.has("id") ? sent.get("id").getAsLong() : 0;
        JsonObject old = id == 0 ? null : user(id);
        if (old != null && text(old, "password") != null && !text(old, "password").equals(text(sent, "password"))) {
            throw new ApiError(403, ErrorType.PASSWORD_IS_WRONG, "Password is wrong");
        }
        for (JsonObject other : users.values()) {
            if (other.get("id").getAsLong() != id && text(other, "username") != null
                    && text(other, "username").equals(text(sent, "username"))) {
                throw new ApiError(409, ErrorType.USERNAME_IN_USE, "Username is in use");
            }
        }
        JsonObject user = sent.deepCopy();
        if (old == null) {
            id = nextId++;
        }
        user.addProperty("id", id);
        user.addProperty("balance", old == null ? 0 : old.get("balance").getAsInt());
        user.addProperty("status", text(user, "birthday") != null ? "REAL" : old == null ? "GUEST" : text(old, "status"));
        users.put(id, user);
        tokens.put(token, id);
        return user;
    }

    /**
     * Users of the country with a session and of the asker's preferred gender (BOTH keeps all), the
     * asker left out, from start, at most limit.
     */
    private JsonArray onlineUsers(long me, Map<String, String> query) {
        int start = Integer.parseInt(query.get("start"));
        int limit = Integer.parseInt(query.get("limit"));
        String preferred = users.containsKey(me) ? text(users.get(me), "preferredGender") : null;
        JsonArray list = new JsonArray();
        int index = 0;
        for (JsonObject user : users.values()) {
            long id = user.get("id").getAsLong();
            if (id != me && tokens.containsValue(id) && query.get("country").equalsIgnoreCase(text(user, "country"))
                    && (preferred == null || "BOTH".equals(preferred) || preferred.equals(text(user, "gender")))
                    && index++ >= start && list.size() < limit) {
                list.add(publicView(user));
            }
        }
        return list;
    }

    /** The users who viewed the asker's profile, newest view first, each once. */
    private JsonArray profileViews(long me) {
        JsonArray list = new JsonArray();
        Set<Long> seen = new HashSet<>();
        for (int i = interactions.size() - 1; i >= 0; i--) {
            JsonObject view = interactions.get(i);
            long viewer = view.get("userId").getAsLong();
            if ("PROFILE_VIEWED".equals(text(view, "userInteractionActivityType"))
                    && view.get("targetUserId").getAsLong() == me && users.containsKey(viewer) && seen.add(viewer)) {
                JsonObject item = new JsonObject();
                item.add("user", publicView(users.get(viewer)));
                item.addProperty("interactionDate", view.get("time").getAsString());
                list.add(item);
            }
        }
        return list;
    }

    /** Keeps the report; a call costs its seconds times the session's ratio from the caller's balance. */
    private void interaction(JsonObject report) {
        report.addProperty("time", System.currentTimeMillis() / 1000);
        interactions.add(report);
        String type = text(report, "userInteractionActivityType");
        JsonObject caller = users.get(report.get("userId").getAsLong());
        if (caller != null && ("AUDIO_CALL".equals(type) || "VIDEO_CALL".equals(type))) {
            double ratio = "VIDEO_CALL".equals(type) ? VIDEO_CALL_RATIO : AUDIO_CALL_RATIO;
            int cost = (int) (report.get("duration").getAsLong() * ratio);
            caller.addProperty("balance", Math.max(0, caller.get("balance").getAsInt() - cost));
        }
    }

    /** Packs cm_pack_30/60/120 credit that many minutes, in seconds. */
    private JsonObject purchase(long me, String productId) throws ApiError {
        int minutes = "cm_pack_30".equals(productId) ? 30 : "cm_pack_60".equals(productId) ? 60
                : "cm_pack_120".equals(productId) ? 120 : 0;
        if (minutes == 0) {
            throw new ApiError(400, ErrorType.INVALID_RECEIPT, "Invalid receipt");
        }
        JsonObject user = user(me);
        user.addProperty("balance", user.get("balance").getAsInt() + minutes * 60);
        return user;
    }

    private JsonObject user(Long id) throws ApiError {
        JsonObject user = id == null ? null : users.get(id);
        if (user == null) {
            throw new ApiError(404, ErrorType.USER_NOT_FOUND, "User not found");
        }
        return user;
    }

    /** The user as others see it: without the password. */
    private static JsonObject publicView(JsonObject user) {
        JsonObject copy = user.deepCopy();
        copy.remove("password");
        return copy;
    }

    private static String text(JsonObject object, String name) {
        JsonElement value = object.get(name);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private static JsonObject envelope(int code, String message) {
        JsonObject reply = new JsonObject();
        reply.addProperty("code", code);
        reply.addProperty("message", message);
        return reply;
    }

    private static JsonObject ok(JsonElement response) {
        JsonObject reply = envelope(0, "OK");
        reply.add("response", response);
        return reply;
    }
}
