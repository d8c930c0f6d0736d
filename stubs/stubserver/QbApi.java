// Stub server (stand-in): the QuickBlox part under /qb: sessions, users, blobs, custom objects, push events and subscriptions (chat is QbChatApi).
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class QbApi implements HttpHandler {

    private static final List<String> USER_FIELDS = Arrays.asList("login", "full_name", "email", "external_user_id",
            "custom_data", "tag_list", "blob_id");
    private static final List<String> OBJECT_SYSTEM_KEYS = Arrays.asList("_id", "_parent_id", "user_id", "created_at",
            "updated_at");

    private final StubServer server;
    /** Session token -> id of the signed-in user, 0 while none is. */
    private final Map<String, Integer> sessions = new HashMap<>();
    private final Map<Integer, JsonObject> users = new LinkedHashMap<>();
    private final Map<Integer, String> passwords = new HashMap<>();
    private final Map<Integer, JsonObject> blobs = new HashMap<>();
    private final Map<Integer, byte[]> blobData = new HashMap<>();
    /** Custom objects by class name. */
    private final Map<String, List<JsonObject>> objects = new HashMap<>();
    private final List<JsonObject> events = new ArrayList<>();
    private final List<JsonObject> subscriptions = new ArrayList<>();
    private int nextId = 1;

    public QbApi(StubServer server) {
        this.server = server;
    }

    /** An error answer: {"errors": [message]} with the status. */
    private static class ApiError extends RuntimeException {
        final int status;

        ApiError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    @Override
    public synchronized void handle(HttpExchange ex) throws IOException {
        try {
            route(ex, ex.getRequestMethod(), ex.getRequestURI().getPath().substring("/qb".length()));
        } catch (ApiError | IllegalArgumentException | IllegalStateException e) {
            JsonObject body = new JsonObject();
            JsonArray errors = new JsonArray();
            errors.add(String.valueOf(e.getMessage()));
            body.add("errors", errors);
            StubServer.sendJson(ex, e instanceof ApiError ? ((ApiError) e).status : 422, body);
        }
    }

    private void route(HttpExchange ex, String method, String path) throws IOException {
        String[] m;
        if (method.equals("POST") && path.equals("/session.json")) {
            createSession(ex);
        } else if (method.equals("GET") && (m = match("/blobs/([0-9a-f]+)", path)) != null) {
            // This stub serves any blob by its uid without a session, whatever its public flag;
            // QuickBlox asks for a session token before it gives out a blob that is not public.
            sendBlob(ex, blobIdForUid(m[0]));
        } else if (!sessions.containsKey(token(ex))) {
            throw new ApiError(401, "Required session does not exist");
        } else if (method.equals("GET") && (m = match("/blobs/(\\d+)/download\\.json", path)) != null) {
            sendBlob(ex, Integer.parseInt(m[0]));
        } else if (method.equals("POST") && path.equals("/login.json")) {
            JsonObject body = StubServer.readJson(ex).getAsJsonObject();
            int id = signIn(body);
            sessions.put(token(ex), id);
            StubServer.sendJson(ex, 200, userJson(id));
        } else if (method.equals("POST") && path.equals("/users.json")) {
            // QuickBlox answers a user wrapped as {"user": {...}}, in lists as well; this stub
            // sends the bare user object here, at login and from GET /users.json.
            StubServer.sendJson(ex, 201, signUp(StubServer.readJson(ex).getAsJsonObject()));
        } else if (method.equals("GET") && path.equals("/users.json")) {
            StubServer.sendJson(ex, 200, items(Query.apply(new ArrayList<>(users.values()), StubServer.query(ex))));
        } else if ((m = match("/users/(\\d+)\\.json", path)) != null) {
            int id = Integer.parseInt(m[0]);
            if (method.equals("PUT")) {
                updateUser(ex, id);
            }
            StubServer.sendJson(ex, 200, existing(userJson(id)));
        } else if (method.equals("POST") && path.equals("/blobs.json")) {
            createBlob(ex);
        } else if (method.equals("DELETE") && (m = match("/blobs/(\\d+)\\.json", path)) != null) {
            int id = Integer.parseInt(m[0]);
            ownedBy(existing(blobs.get(id)), ex);
            blobs.remove(id);
            blobData.remove(id);
            StubServer.send(ex, 200, new byte[0]);
        } else if ((m = match("/data/(\\w+)\\.json", path)) != null) {
            List<JsonObject> list = objectsOf(m[0]);
            if (method.equals("POST")) {
                StubServer.sendJson(ex, 201, createObject(list, currentUser(ex), StubServer.readJson(ex).getAsJsonObject()));
            } else {
                // QuickBlox also puts skip and limit in this reply next to class_name and items;
                // this stub sends only class_name and items.
                JsonObject reply = items(Query.apply(list, StubServer.query(ex)));
                reply.addProperty("class_name", m[0]);
                StubServer.sendJson(ex, 200, reply);
            }
        } else if ((m = match("/data/(\\w+)/(\\w+)\\.json", path)) != null) {
            List<JsonObject> list = objectsOf(m[0]);
            // In QuickBlox a GET on this path reads the record; here every method but DELETE needs
            // the owner and copies the request body into the record as an update.
            JsonObject object = ownedBy(existing(findObject(list, m[1])), ex);
            if (method.equals("DELETE")) {
                list.remove(object);
                StubServer.send(ex, 200, new byte[0]);
            } else {
                copyFields(StubServer.readJson(ex).getAsJsonObject(), object);
                object.addProperty("updated_at", now());
                StubServer.sendJson(ex, 200, object);
            }
        } else if (method.equals("POST") && path.equals("/events.json")) {
            JsonObject event = StubServer.readJson(ex).getAsJsonObject();
            event.addProperty("id", nextId++);
            event.addProperty("sender_id", currentUser(ex));
            // The stub only keeps the event; QuickBlox would also deliver it as a push
            // notification to the subscribed devices.
            events.add(event);
            StubServer.sendJson(ex, 201, event);
        } else if (method.equals("POST") && path.equals("/subscriptions.json")) {
            JsonObject subscription = StubServer.readJson(ex).getAsJsonObject();
            subscription.addProperty("id", nextId++);
            subscription.addProperty("user_id", currentUser(ex));
            subscriptions.add(subscription);
            JsonArray reply = new JsonArray();
            reply.add(subscription);
            StubServer.sendJson(ex, 201, reply);
        } else {
            throw new ApiError(404, "Not found: " + method + " " + path);
        }
    }

    // ---- members that the other API parts use ----

    /** The QuickBlox user bound to the request's QB-Token, or null. */
    public synchronized Integer userIdFor(HttpExchange ex) {
        Integer id = sessions.get(token(ex));
        return id == null || id == 0 ? null : id;
    }

    /** A copy of the user as the users API answers it, or null. */
    public synchronized JsonObject userJson(int id) {
        JsonObject user = users.get(id);
        return user == null ? null : user.deepCopy();
    }

    // ---- sessions and users ----

    private void createSession(HttpExchange ex) throws IOException {
        // QuickBlox creates a session only for a request signed with the application id, auth key,
        // nonce, timestamp and signature; this stub checks none of these and signs a user in only
        // when one is given.
        JsonElement body = StubServer.readJson(ex);
        int userId = body.isJsonObject() && body.getAsJsonObject().has("user")
                ? signIn(body.getAsJsonObject().getAsJsonObject("user")) : 0;
        String token = UUID.randomUUID().toString().replace("-", "");
        sessions.put(token, userId);
        JsonObject session = new JsonObject();
        session.addProperty("token", token);
        session.add("user_id", userId == 0 ? JsonNull.INSTANCE : new JsonPrimitive(userId));
        JsonObject reply = new JsonObject();
        reply.add("session", session);
        StubServer.sendJson(ex, 201, reply);
    }

    /** The id of the user with this login and password. */
    private int signIn(JsonObject credentials) {
        Integer id = userIdForLogin(text(credentials, "login"));
        if (id == null || !passwords.get(id).equals(text(credentials, "password"))) {
            throw new ApiError(401, "Unauthorized");
        }
        return id;
    }

    private JsonObject signUp(JsonObject body) {
        String login = text(body, "login");
        if (login == null || login.isEmpty()) {
            throw new ApiError(422, "login can't be blank");
        }
        checkLoginFree(login, 0);
        int id = nextId++;
        JsonObject user = new JsonObject();
        user.addProperty("id", id);
        for (String field : USER_FIELDS) {
            user.add(field, JsonNull.INSTANCE);
        }
        copyUserFields(body, user);
        user.addProperty("created_at", now());
        user.addProperty("updated_at", now());
        users.put(id, user);
        // QuickBlox rejects a password shorter than eight characters; this stub keeps whatever is
        // sent, and keeps a missing one as the text "null".
        passwords.put(id, String.valueOf(text(body, "password")));
        return user;
    }

    /** Only the signed-in user may change itself; the password stays. */
    private void updateUser(HttpExchange ex, int id) throws IOException {
        if (userIdFor(ex) == null || userIdFor(ex) != id) {
            throw new ApiError(403, "Forbidden");
        }
        // QuickBlox lets a user change the password by sending it with old_password; this stub
        // ignores both, because password is not in USER_FIELDS, so the sign-up password stays.
        JsonObject body = StubServer.readJson(ex).getAsJsonObject();
        String login = text(body, "login");
        if (login != null) {
            checkLoginFree(login, id);
        }
        JsonObject user = users.get(id);
        copyUserFields(body, user);
        user.addProperty("updated_at", now());
    }

    private void checkLoginFree(String login, int ownId) {
        Integer holder = userIdForLogin(login);
        if (holder != null && holder != ownId) {
            throw new ApiError(422, "login has already been taken");
        }
    }

    private Integer userIdForLogin(String login) {
        for (JsonObject user : users.values()) {
            if (login != null && login.equals(text(user, "login"))) {
                return user.get("id").getAsInt();
            }
        }
        return null;
    }

    private static void copyUserFields(JsonObject from, JsonObject to) {
        for (String field : USER_FIELDS) {
            if (from.has(field) && !from.get(field).isJsonNull()) {
                to.add(field, from.get(field));
            }
        }
    }

    // ---- blobs ----

    private void createBlob(HttpExchange ex) throws IOException {
        Map<String, String> params = StubServer.query(ex);
        // QuickBlox uploads a file in steps (create the blob, upload the bytes to storage, then
        // mark it complete); this stub takes the bytes straight from this request's body.
        byte[] data = StubServer.readBody(ex);
        int id = nextId++;
        String uid = UUID.randomUUID().toString().replace("-", "");
        JsonObject blob = new JsonObject();
        blob.addProperty("id", id);
        blob.addProperty("uid", uid);
        blob.addProperty("name", params.get("name"));
        blob.addProperty("size", data.length);
        blob.addProperty("public", Boolean.parseBoolean(params.get("public")));
        blob.addProperty("public_url", server.baseUrl() + "/qb/blobs/" + uid);
        blob.addProperty("user_id", currentUser(ex));
        blobs.put(id, blob);
        blobData.put(id, data);
        StubServer.sendJson(ex, 201, blob);
    }

    private int blobIdForUid(String uid) {
        for (JsonObject blob : blobs.values()) {
            if (uid.equals(text(blob, "uid"))) {
                return blob.get("id").getAsInt();
            }
        }
        return 0;
    }

    private void sendBlob(HttpExchange ex, int id) throws IOException {
        byte[] data = blobData.get(id);
        if (data == null) {
            throw new ApiError(404, "Entity you are looking for was not found");
        }
        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        StubServer.send(ex, 200, data);
    }

    // ---- custom objects ----

    private List<JsonObject> objectsOf(String className) {
        if (!objects.containsKey(className)) {
            objects.put(className, new ArrayList<JsonObject>());
        }
        return objects.get(className);
    }

    private JsonObject createObject(List<JsonObject> list, int userId, JsonObject fields) {
        JsonObject object = new JsonObject();
        object.addProperty("_id", String.format("%024x", nextId++));
        object.addProperty("user_id", userId);
        object.addProperty("created_at", now());
        object.addProperty("updated_at", now());
        copyFields(fields, object);
        list.add(object);
        return object;
    }

    private static JsonObject findObject(List<JsonObject> list, String id) {
        for (JsonObject object : list) {
            if (id.equals(text(object, "_id"))) {
                return object;
            }
        }
        return null;
    }

    /** Copies the record's own fields; the system keys stay as the server set them. */
    private static void copyFields(JsonObject from, JsonObject to) {
        for (Map.Entry<String, JsonElement> entry : from.entrySet()) {
            if (!OBJECT_SYSTEM_KEYS.contains(entry.getKey())) {
                to.add(entry.getKey(), entry.getValue());
            }
        }
    }

    // ---- helpers ----

    private static String token(HttpExchange ex) {
        return String.valueOf(ex.getRequestHeaders().getFirst("QB-Token"));
    }

    /** The signed-in user of the request; records that have an owner need one. */
    private int currentUser(HttpExchange ex) {
        Integer id = userIdFor(ex);
        if (id == null) {
            throw new ApiError(403, "Forbidden. Need user.");
        }
        return id;
    }

    /** Only a record's owner may change or delete it. */
    private JsonObject ownedBy(JsonObject record, HttpExchange ex) {
        if (record.get("user_id").getAsInt() != currentUser(ex)) {
            throw new ApiError(403, "You don't have appropriate permissions to perform this operation");
        }
        return record;
    }

    private static JsonObject existing(JsonObject object) {
        if (object == null) {
            throw new ApiError(404, "Entity you are looking for was not found");
        }
        return object;
    }

    private static JsonObject items(List<JsonObject> list) {
        JsonArray items = new JsonArray();
        for (JsonObject item : list) {
            items.add(item);
        }
        JsonObject reply = new JsonObject();
        reply.add("items", items);
        return reply;
    }

    private static String text(JsonObject json, String key) {
        JsonElement value = json.get(key);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private static String[] match(String regex, String path) {
        Matcher matcher = Pattern.compile(regex).matcher(path);
        if (!matcher.matches()) {
            return null;
        }
        String[] groups = new String[matcher.groupCount()];
        for (int i = 0; i < groups.length; i++) {
            groups[i] = matcher.group(i + 1);
        }
        return groups;
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }
}
