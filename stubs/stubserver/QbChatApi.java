/*
 * Stub server (stand-in): the QuickBlox chat part under /qb/chat. Dialogs (one private dialog per pair
 * of users, public rooms seeded per language key), histories, unread counts, room membership, and a
 * queue per logged-in user that the SDK stand-in polls for messages and call signals.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class QbChatApi implements HttpHandler {

    private static final String[][] ROOMS = {
            {"TR", "Sohbet Odası", "Muhabbet Köşesi"},
            {"EN", "Chat Room", "Friends Lounge"},
            {"ES", "Sala de Chat", "Tertulia"},
            {"PT", "Sala de Bate-papo", "Papo Livre"},
            {"RU", "Чат", "Гостиная"},
            {"UN", "Global Chat", "World Lounge"}};

    private final StubServer server;
    private final Map<String, JsonObject> dialogs = new LinkedHashMap<>();
    private final Map<String, List<JsonObject>> history = new HashMap<>();
    /** dialog id -> user id -> unread count */
    private final Map<String, Map<Integer, Integer>> unread = new HashMap<>();
    private final Map<String, Set<Integer>> roomMembers = new HashMap<>();
    /** Only users logged in to chat have a queue. */
    private final Map<Integer, List<JsonObject>> inboxes = new HashMap<>();
    private final Map<String, List<String>> roomIds = new HashMap<>();
    private long nextId = 1;

    public QbChatApi(StubServer server) {
        this.server = server;
        for (String[] rooms : ROOMS) {
            List<String> ids = new ArrayList<>();
            for (int i = 1; i < rooms.length; i++) {
                JsonObject room = newDialog(1);
                room.addProperty("name", rooms[i]);
                ids.add(room.get("_id").getAsString());
            }
            roomIds.put(rooms[0], ids);
        }
    }

    public synchronized List<String> publicRoomIds(String languageKey) {
        List<String> ids = roomIds.get(languageKey);
        return ids == null ? new ArrayList<String>() : new ArrayList<>(ids);
    }

    private static class ApiError extends Exception {
        final int status;

        ApiError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            Integer me = server.qb.userIdFor(exchange);
            if (me == null) {
                throw new ApiError(401, "Required session");
            }
            String path = exchange.getRequestURI().getPath().substring(exchange.getHttpContext().getPath().length());
            String route = exchange.getRequestMethod() + " " + path;
            JsonElement body = StubServer.readJson(exchange);
            Map<String, String> query = StubServer.query(exchange);
            JsonObject reply;
            synchronized (this) {
                reply = route(route, me, body.isJsonObject() ? body.getAsJsonObject() : new JsonObject(), query).deepCopy();
            }
            StubServer.sendJson(exchange, 200, reply);
        } catch (ApiError e) {
            StubServer.sendJson(exchange, e.status, errors(e.getMessage()));
        } catch (RuntimeException e) {
            StubServer.sendJson(exchange, 500, errors(String.valueOf(e)));
        }
    }

    private JsonObject route(String route, int me, JsonObject body, Map<String, String> query) throws ApiError {
        switch (route) {
            case "POST /login.json":
                JsonObject user = server.qb.userJson(me);
                if (user == null || body.has("login") && !body.get("login").getAsString().equals(user.get("login").getAsString())) {
                    throw new ApiError(401, "Unauthorized");
                }
                if (!inboxes.containsKey(me)) {
                    inboxes.put(me, new ArrayList<JsonObject>());
                }
                JsonObject login = new JsonObject();
                login.add("user", user);
                return login;
            case "POST /logout.json":
                inboxes.remove(me);
                for (Set<Integer> members : roomMembers.values()) {
                    members.remove(me);
                }
                return new JsonObject();
            case "GET /poll.json":
                List<JsonObject> events = inbox(me);
                JsonObject polled = items(new ArrayList<>(events));
                events.clear();
                return polled;
            case "GET /Dialog.json":
                List<JsonObject> visible = new ArrayList<>();
                for (JsonObject dialog : dialogs.values()) {
                    if (canSee(dialog, me)) {
                        JsonObject copy = dialog.deepCopy();
                        Integer count = unread.get(dialog.get("_id").getAsString()).get(me);
                        copy.addProperty("unread_messages_count", count == null ? 0 : count);
                        visible.add(copy);
                    }
                }
                return items(Query.apply(visible, query));
            case "POST /Dialog.json":
                return privateDialog(me, body.getAsJsonArray("occupants_ids").get(0).getAsInt());
            case "GET /Message.json":
                JsonObject read = visibleDialog(query.get("chat_dialog_id"), me);
                unread.get(read.get("_id").getAsString()).remove(me);
                List<JsonObject> newestFirst = new ArrayList<>(history.get(read.get("_id").getAsString()));
                Collections.reverse(newestFirst);
                return items(Query.apply(newestFirst, query, "chat_dialog_id"));
            case "POST /Message.json":
                return send(me, body);
            case "POST /join.json":
                inbox(me);
                roomMembers.get(room(body, me).get("_id").getAsString()).add(me);
                return new JsonObject();
            case "POST /leave.json":
                roomMembers.get(room(body, me).get("_id").getAsString()).remove(me);
                return new JsonObject();
            case "POST /signal.json":
                inbox(me);
                for (JsonElement to : body.getAsJsonArray("to")) {
                    List<JsonObject> target = inboxes.get(to.getAsInt());
                    if (target != null) {
                        JsonObject signal = body.deepCopy();
                        signal.addProperty("kind", "signal");
                        signal.addProperty("from", me);
                        target.add(signal);
                    }
                }
                return new JsonObject();
            default:
                throw new ApiError(404, "Not found: " + route);
        }
    }

    private JsonObject send(int me, JsonObject body) throws ApiError {
        JsonObject dialog = body.has("chat_dialog_id")
                ? visibleDialog(body.get("chat_dialog_id").getAsString(), me)
                : privateDialog(me, body.get("recipient_id").getAsInt());
        String dialogId = dialog.get("_id").getAsString();
        JsonObject message = body.deepCopy();
        message.addProperty("_id", nextId());
        message.addProperty("chat_dialog_id", dialogId);
        message.addProperty("sender_id", me);
        if (!message.has("date_sent") || message.get("date_sent").getAsLong() == 0) {
            message.addProperty("date_sent", System.currentTimeMillis() / 1000);
        }
        JsonObject properties = message.getAsJsonObject("properties");
        if (properties != null && properties.has("save_to_history")
                && ("1".equals(properties.get("save_to_history").getAsString())
                || "true".equals(properties.get("save_to_history").getAsString()))) {
            history.get(dialogId).add(message);
            dialog.add("last_message", message.get("message"));
            dialog.add("last_message_date_sent", message.get("date_sent"));
            dialog.addProperty("last_message_user_id", me);
            Map<Integer, Integer> counts = unread.get(dialogId);
            for (JsonElement occupant : dialog.getAsJsonArray("occupants_ids")) {
                if (occupant.getAsInt() != me) {
                    Integer count = counts.get(occupant.getAsInt());
                    counts.put(occupant.getAsInt(), count == null ? 1 : count + 1);
                }
            }
        }
        boolean isRoom = dialog.get("type").getAsInt() == 1;
        JsonObject event = new JsonObject();
        event.addProperty("kind", isRoom ? "room" : "private");
        event.add("message", message);
        if (isRoom) {
            for (Integer member : roomMembers.get(dialogId)) {
                deliver(member, event);
            }
        } else {
            for (JsonElement occupant : dialog.getAsJsonArray("occupants_ids")) {
                if (occupant.getAsInt() != me) {
                    deliver(occupant.getAsInt(), event);
                }
            }
        }
        return message;
    }

    private void deliver(int userId, JsonObject event) {
        List<JsonObject> target = inboxes.get(userId);
        if (target != null) {
            target.add(event);
        }
    }

    /** The one private dialog of the two users, made on first use. */
    private JsonObject privateDialog(int me, int opponent) throws ApiError {
        if (server.qb.userJson(opponent) == null) {
            throw new ApiError(404, "User not found");
        }
        Set<Integer> pair = new HashSet<>(Arrays.asList(me, opponent));
        for (JsonObject dialog : dialogs.values()) {
            if (dialog.get("type").getAsInt() == 3 && pair.equals(occupants(dialog))) {
                return dialog;
            }
        }
        JsonObject dialog = newDialog(3);
        JsonArray occupants = new JsonArray();
        occupants.add(me);
        occupants.add(opponent);
        dialog.add("occupants_ids", occupants);
        return dialog;
    }

    private JsonObject newDialog(int type) {
        JsonObject dialog = new JsonObject();
        String id = nextId();
        dialog.addProperty("_id", id);
        dialog.addProperty("type", type);
        dialog.add("occupants_ids", new JsonArray());
        dialogs.put(id, dialog);
        history.put(id, new ArrayList<JsonObject>());
        unread.put(id, new HashMap<Integer, Integer>());
        roomMembers.put(id, new HashSet<Integer>());
        return dialog;
    }

    private Set<Integer> occupants(JsonObject dialog) {
        Set<Integer> ids = new HashSet<>();
        for (JsonElement occupant : dialog.getAsJsonArray("occupants_ids")) {
            ids.add(occupant.getAsInt());
        }
        return ids;
    }

    private boolean canSee(JsonObject dialog, int me) {
        return dialog.get("type").getAsInt() == 1 || occupants(dialog).contains(me);
    }

    private JsonObject visibleDialog(String id, int me) throws ApiError {
        JsonObject dialog = id == null ? null : dialogs.get(id);
        if (dialog == null || !canSee(dialog, me)) {
            throw new ApiError(404, "Dialog not found");
        }
        return dialog;
    }

    private JsonObject room(JsonObject body, int me) throws ApiError {
        JsonObject dialog = visibleDialog(body.get("chat_dialog_id").getAsString(), me);
        if (dialog.get("type").getAsInt() == 3) {
            throw new ApiError(422, "Not a room");
        }
        return dialog;
    }

    private List<JsonObject> inbox(int me) throws ApiError {
        List<JsonObject> inbox = inboxes.get(me);
        if (inbox == null) {
            throw new ApiError(403, "You are not logged in to chat");
        }
        return inbox;
    }

    private String nextId() {
        // QuickBlox dialog and message ids are 24-digit hex ObjectIds that embed a creation time;
        // here they are a plain counter padded to 24 hex digits (counter 26 gives twenty-two zeros
        // then "1a"), shared by dialogs and messages, so they hold no time.
        return String.format("%024x", nextId++);
    }

    /**
     * Real QuickBlox list replies also carry paging fields such as skip and limit beside items;
     * this stub's list replies hold only the items array.
     */
    private static JsonObject items(List<JsonObject> list) {
        JsonObject reply = new JsonObject();
        JsonArray items = new JsonArray();
        for (JsonObject item : list) {
            items.add(item);
        }
        reply.add("items", items);
        return reply;
    }

    private static JsonObject errors(String text) {
        JsonObject reply = new JsonObject();
        JsonArray errors = new JsonArray();
        errors.add(text);
        reply.add("errors", errors);
        return reply;
    }
}
