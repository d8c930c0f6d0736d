// QuickBlox SDK stand-in (client of the stub server): a custom object record (class, id, owner, fields).
package com.quickblox.customobjects.model;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class QBCustomObject {

    /** Keys of the server's JSON that are members rather than fields. */
    private static final List<String> SYSTEM_KEYS = Arrays.asList("_id", "_parent_id", "user_id", "created_at", "updated_at");

    private String className;
    private String customObjectId;
    private Integer userId;
    private HashMap<String, Object> fields = new HashMap<>();

    public QBCustomObject() {
    }

    public QBCustomObject(String className, String customObjectId) {
        this.className = className;
        this.customObjectId = customObjectId;
    }

    /** A record as the server answers it; field values come back as text (numbers too). */
    public static QBCustomObject fromJson(String className, JsonObject json) {
        QBCustomObject object = new QBCustomObject(className, json.get("_id").getAsString());
        object.userId = json.get("user_id").getAsInt();
        for (Map.Entry<String, JsonElement> entry : json.entrySet()) {
            JsonElement value = entry.getValue();
            if (!SYSTEM_KEYS.contains(entry.getKey()) && !value.isJsonNull()) {
                object.fields.put(entry.getKey(), value.isJsonPrimitive() ? value.getAsString() : value.toString());
            }
        }
        return object;
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public String getCustomObjectId() {
        return customObjectId;
    }

    public void setCustomObjectId(String customObjectId) {
        this.customObjectId = customObjectId;
    }

    public Integer getUserId() {
        return userId;
    }

    public HashMap<String, Object> getFields() {
        return fields;
    }

    public void setFields(HashMap<String, Object> fields) {
        this.fields = fields;
    }

    public void putString(String field, String value) {
        fields.put(field, value);
    }

    public void putInteger(String field, int value) {
        fields.put(field, value);
    }
}
