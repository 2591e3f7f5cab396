package ch.zalvorio.json;

import com.google.gson.JsonParseException;

/**
 * A JSON array of objects over Gson's tree.
 */
public class JsonArray {

    final com.google.gson.JsonArray tree;

    public JsonArray() {
        this(new com.google.gson.JsonArray());
    }

    JsonArray(com.google.gson.JsonArray tree) {
        this.tree = tree;
    }

    /**
     * @throws JsonParseException when json is not a JSON array
     */
    public JsonArray(String json) throws JsonParseException {
        this(JsonObject.parse(json).getAsJsonArray());
    }

    public JsonArray add(JsonObject value) {
        tree.add(value.tree);
        return this;
    }

    public JsonObject get(int index) {
        return new JsonObject(tree.get(index).getAsJsonObject());
    }

    public int length() {
        return tree.size();
    }

    @Override
    public String toString() {
        return tree.toString();
    }
}
