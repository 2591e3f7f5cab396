/*
 * Checks that JsonObject lookups of a missing key return null, false or zero instead of throwing,
 * that present values and nested arrays read correctly, and that malformed text throws Gson's
 * JsonParseException.
 */
package ch.zalvorio.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonParseException;

import org.junit.Test;

public class JsonObjectTest {

    @Test
    public void missingKeysReadAsNullFalseAndZero() {
        // The key "none" is absent, so every lookup below takes its missing-key path.
        JsonObject o = new JsonObject("{\"state\":\"done\",\"n\":3,\"ok\":true,\"a\":[{\"x\":1}]}");
        assertNull(o.get("none"));
        assertNull(o.getArray("none"));
        assertNull(o.getString("none"));
        assertFalse(o.getBoolean("none"));
        assertEquals(0, o.getInt("none"));
        assertFalse(o.has("none"));
        assertEquals(3, o.getInt("n"));
        assertTrue(o.getBoolean("ok"));
        assertEquals(1, o.getArray("a").get(0).getInt("x"));
    }

    @Test(expected = JsonParseException.class)
    public void badJsonIsRefused() {
        // Unterminated JSON fails in the constructor.
        new JsonObject("{\"open\":");
    }
}
