/*
 * Holds a JSON object as a Hashtable from key to value, filled by the parser and read through
 * typed getters that fall back to a caller-supplied default when a key is missing, holds null or
 * holds a value of the wrong kind.
 */
package top.syvelia.chat.json;

import java.util.Enumeration;
import java.util.Hashtable;

public class JsonObject extends JsonValue {

    private Hashtable table = new Hashtable();

    public JsonObject() {
        // type 4: object
        super(4, null);
        // Points the inherited value at this object, which is what asObject checks for.
        setSelf();
    }

    public void put(String key, JsonValue v) {
        // Null keys or values are dropped; putting an existing key replaces its value, so a key
        // repeated in parsed input keeps its last value.
        if (key != null && v != null) {
            table.put(key, v);
        }
    }

    public boolean has(String key) {
        return table.containsKey(key);
    }

    public JsonValue get(String key) {
        Object o = table.get(key);
        if (o instanceof JsonValue) {
            return (JsonValue) o;
        }
        return NULL;
    }

    public String getString(String key, String defaultValue) {
        JsonValue v = get(key);
        if (v != null && !v.isNull()) {
            return v.asString();
        }
        return defaultValue;
    }

    public int getInt(String key, int defaultValue) {
        JsonValue v = get(key);
        if (v != null && !v.isNull()) {
            // A value that does not parse as a whole int gives the default, e.g. "1.5" or a
            // boolean, while a string "42" gives 42.
            return v.asInt(defaultValue);
        }
        return defaultValue;
    }

    public long getLong(String key, long defaultValue) {
        JsonValue v = get(key);
        if (v != null && !v.isNull()) {
            return v.asLong(defaultValue);
        }
        return defaultValue;
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        JsonValue v = get(key);
        if (v != null && !v.isNull()) {
            return v.asBoolean(defaultValue);
        }
        return defaultValue;
    }

    public JsonObject getObject(String key) {
        JsonValue v = get(key);
        if (v != null && v.isObject()) {
            return v.asObject();
        }
        return null;
    }

    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("{");
        boolean first = true;
        // Hashtable enumeration order is unspecified, so keys may come out in a different order
        // from the one they were put in.
        Enumeration keys = table.keys();
        while (keys.hasMoreElements()) {
            if (!first) sb.append(",");
            first = false;
            String k = (String) keys.nextElement();
            sb.append("\"").append(k).append("\":");
            sb.append(((JsonValue) table.get(k)).toString());
        }
        sb.append("}");
        return sb.toString();
    }
}
