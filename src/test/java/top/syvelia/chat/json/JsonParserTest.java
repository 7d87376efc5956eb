/*
 * Exercises JsonParser and the value accessors: nesting, escapes with surrogate pairs, and numbers
 * kept as text until a typed getter reads them. It also checks which malformed inputs raise and
 * which truncated ones keep what was read. Missing keys and indexes past the end come back as a
 * null value, and typed getters fall back to the given default.
 */
package top.syvelia.chat.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

public class JsonParserTest {

    @Test
    public void readsNestedObjectsAndArrays() throws Exception {
        JsonObject o = JsonParser.parse(" {\"a\": {\"b\": [1, {\"c\": \"d\"}, null]}, \"e\": [], \"t\": true} ").asObject();
        JsonArray b = o.getObject("a").get("b").asArray();
        assertEquals(3, b.size());
        assertEquals("d", b.getObject(1).getString("c", ""));
        assertTrue(b.get(2).isNull());
        // An index past the end gives a null value, not an exception.
        assertTrue(b.get(9).isNull());
        assertEquals(0, o.get("e").asArray().size());
        assertTrue(o.getBoolean("t", false));
        assertTrue(o.get("missing").isNull());
        assertEquals("dflt", o.getString("missing", "dflt"));
    }

    @Test
    public void decodesEscapesAndUnicode() throws Exception {
        // The unknown escape \q keeps just its letter.
        String s = JsonParser.parse("\"q\\\"\\\\\\/\\n\\t\\u00e9\\u2713\\ud83d\\ude00\\q\"").asString();
        assertEquals("q\"\\/\n\t\u00e9\u2713\ud83d\ude00q", s);
        assertEquals("k y", JsonParser.parse("{\"k\\u0020y\":1}").asObject().has("k y") ? "k y" : "");
    }

    @Test
    public void keepsNumbersAsTextUntilRead() throws Exception {
        JsonObject o = JsonParser.parse("{\"f\":-12.5e3,\"i\":42,\"s\":\"42\",\"l\":1700000000000,\"odd\":1-2}").asObject();
        assertEquals("-12.5e3", o.get("f").asString());
        // The text -12.5e3 is not an integer, so getInt returns the default 7.
        assertEquals(7, o.getInt("f", 7));
        assertEquals(42, o.getInt("i", 0));
        // A quoted number still reads as an int.
        assertEquals(42, o.getInt("s", 0));
        assertEquals(1700000000000L, o.getLong("l", 0));
        // The token 1-2 is taken as one number without checking its form.
        assertEquals("1-2", o.get("odd").asString());
        // Only real booleans answer as booleans.
        assertFalse(JsonParser.parse("\"true\"").asBoolean(false));
    }

    @Test
    public void rejectsBrokenStructureAndKeepsWhatATruncatedTextHeld() throws Exception {
        for (String broken : new String[] {"{\"a\" 1}", "[1 2]", "{a:1}", "tru", "nul", "@"}) {
            try {
                JsonParser.parse(broken);
                fail("parsed " + broken);
            } catch (Exception expected) {
                // broken structure raises
            }
        }
        // A cut-off object keeps the members read before the end; empty or null input gives a null
        // value.
        assertEquals(1, JsonParser.parse("{\"a\":1,").asObject().getInt("a", 0));
        assertEquals("abc", JsonParser.parse("\"abc").asString());
        assertTrue(JsonParser.parse("").isNull());
        assertTrue(JsonParser.parse(null).isNull());
    }
}
