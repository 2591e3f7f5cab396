/*
 * Wraps a Gson object tree so callers read and write JSON without touching Gson types. The put
 * overloads add properties to the tree and return this for chaining, and every typed getter goes
 * through value, which treats an absent key and a JSON null alike. JsonArray reaches the same
 * package-private tree field to nest objects and arrays, so a wrapped object and the array holding
 * it share one tree.
 */
package ch.zalvorio.json;

import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

/**
 * A JSON object over Gson's tree. A missing key reads as null, false or 0; put returns the object
 * itself so that calls chain.
 */
public class JsonObject {

    final com.google.gson.JsonObject tree;

    public JsonObject() {
        this(new com.google.gson.JsonObject());
    }

    JsonObject(com.google.gson.JsonObject tree) {
        this.tree = tree;
    }

    /**
     * @throws JsonParseException when json is not a JSON object
     */
    public JsonObject(String json) throws JsonParseException {
        this(parse(json).getAsJsonObject());
    }

    /**
     * Any RuntimeException from Gson while parsing is rethrown as a JsonParseException, so callers
     * catch a single exception type for malformed text.
     */
    static JsonElement parse(String json) throws JsonParseException {
        try {
            return JsonParser.parseString(json);
        } catch (RuntimeException e) {
            throw (e instanceof JsonParseException) ? (JsonParseException) e : new JsonParseException(e);
        }
    }

    public JsonObject put(String key, String value) {
        tree.addProperty(key, value);
        return this;
    }

    public JsonObject put(String key, int value) {
        tree.addProperty(key, value);
        return this;
    }

    public JsonObject put(String key, Boolean value) {
        tree.addProperty(key, value);
        return this;
    }

    public JsonObject put(String key, JsonObject value) {
        // A null wrapper is stored as a JSON null, which the getters below then read as missing.
        tree.add(key, value == null ? null : value.tree);
        return this;
    }

    public JsonObject put(String key, JsonArray value) {
        tree.add(key, value == null ? null : value.tree);
        return this;
    }

    private JsonElement value(String key) {
        JsonElement e = tree.get(key);
        return (e == null || e.isJsonNull()) ? null : e;
    }

    public JsonObject get(String key) {
        JsonElement e = value(key);
        return e == null ? null : new JsonObject(e.getAsJsonObject());
    }

    public JsonArray getArray(String key) {
        JsonElement e = value(key);
        return e == null ? null : new JsonArray(e.getAsJsonArray());
    }

    public String getString(String key) {
        JsonElement e = value(key);
        return e == null ? null : e.getAsString();
    }

    public boolean getBoolean(String key) {
        JsonElement e = value(key);
        return e != null && e.getAsBoolean();
    }

    public int getInt(String key) {
        JsonElement e = value(key);
        return e == null ? 0 : e.getAsInt();
    }

    public boolean has(String key) {
        // Unlike the getters, this counts a key holding JSON null as present: after put("k",
        // (JsonObject) null), has returns true while get returns null.
        return tree.has(key);
    }

    @Override
    public String toString() {
        return tree.toString();
    }
}
