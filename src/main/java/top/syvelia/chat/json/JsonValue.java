/*
 * Represents one JSON value as a numeric type code plus a payload: text for booleans, numbers and
 * strings, null for null, and the container itself for objects and arrays. The as methods convert
 * on demand and give a default, an empty string or null when the payload does not fit.
 */
package top.syvelia.chat.json;

/**
 * Type codes: 0 null, 1 boolean, 2 number, 3 string, 4 object, 5 array.
 */
public class JsonValue {

    /**
     * Shared instances returned by the parser and by missing-key and out-of-range lookups, so many
     * values may be the same object.
     */
    public static final JsonValue NULL = new JsonValue(0, null);
    public static final JsonValue TRUE = new JsonValue(1, "true");
    public static final JsonValue FALSE = new JsonValue(1, "false");

    private int type;
    private Object value;

    public JsonValue(int type, Object value) {
        this.type = type;
        this.value = value;
    }

    /**
     * Called by the container constructors, since a constructor cannot pass this to super;
     * afterwards value refers to the container itself.
     */
    protected void setSelf() {
        this.value = this;
    }

    public boolean isNull() {
        return type == 0;
    }

    public boolean isNumber() {
        return type == 2;
    }

    public boolean isObject() {
        return type == 4;
    }

    public boolean isArray() {
        return type == 5;
    }

    public String asString() {
        if (value == null) return "";
        return value.toString();
    }

    public int asInt(int defaultValue) {
        if (value == null) return defaultValue;
        try {
            return Integer.parseInt(value.toString());
        } catch (Exception e) {
            return defaultValue;
        }
    }

    public long asLong(long defaultValue) {
        if (value == null) return defaultValue;
        try {
            return Long.parseLong(value.toString());
        } catch (Exception e) {
            return defaultValue;
        }
    }

    public boolean asBoolean(boolean defaultValue) {
        if (type == 1) {
            // Only type 1 values answer here, so a string "true" gives the default.
            return "true".equals(value);
        }
        return defaultValue;
    }

    public JsonObject asObject() {
        if (type == 4 && value instanceof JsonObject) {
            return (JsonObject) value;
        }
        return null;
    }

    public JsonArray asArray() {
        if (type == 5 && value instanceof JsonArray) {
            return (JsonArray) value;
        }
        return null;
    }

    public String toString() {
        if (value == null) return "null";
        return value.toString();
    }
}
