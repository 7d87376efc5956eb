/*
 * Holds an ordered list of parsed JSON values, filled by the parser in source order and read back
 * by index.
 */
package top.syvelia.chat.json;

import java.util.Vector;

public class JsonArray extends JsonValue {

    private Vector list = new Vector();

    public JsonArray() {
        // type 5: array
        super(5, null);
        // Points the inherited value at this array, which is what asArray checks for.
        setSelf();
    }

    public void add(JsonValue v) {
        if (v != null) {
            list.addElement(v);
        }
    }

    public int size() {
        return list.size();
    }

    public JsonValue get(int index) {
        // Out-of-range indexes, negative ones included, give the shared NULL value rather than
        // throwing.
        if (index < 0 || index >= list.size()) {
            return NULL;
        }
        return (JsonValue) list.elementAt(index);
    }

    public JsonObject getObject(int index) {
        JsonValue v = get(index);
        if (v != null && v.isObject()) {
            return v.asObject();
        }
        return null;
    }

    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("[");
        for (int i = 0; i < list.size(); i++) {
            if (i > 0) sb.append(",");
            sb.append(((JsonValue) list.elementAt(i)).toString());
        }
        sb.append("]");
        return sb.toString();
    }
}
