/*
 * Turns JSON text into a tree of JsonValue, JsonObject and JsonArray by recursive descent over one
 * cursor, pos, into src. Each parse method starts with pos on its first character and leaves pos
 * just past what it consumed, and parseValue chooses the method from that first character. Numbers
 * are kept as source text and converted only when read, and broken structure raises an Exception
 * naming the position.
 */
package top.syvelia.chat.json;

public class JsonParser {

    private String src;
    private int pos;
    private int len;

    public JsonParser(String s) {
        // Null input is read as empty text, which parse turns into JsonValue.NULL.
        src = s != null ? s : "";
        len = src.length();
        pos = 0;
    }

    public static JsonValue parse(String s) throws Exception {
        JsonParser p = new JsonParser(s);
        p.skipWhitespace();
        // Only the first value is read and text after it is not examined, so "1 2" yields 1.
        return p.parseValue();
    }

    private void skipWhitespace() {
        while (pos < len) {
            char c = src.charAt(pos);
            if (c == ' ' || c == '\t' || c == '\n' || c == '\r') {
                pos++;
            } else {
                break;
            }
        }
    }

    private JsonValue parseValue() throws Exception {
        skipWhitespace();
        // Running out of input where a value is expected gives NULL instead of an error.
        if (pos >= len) return JsonValue.NULL;
        char c = src.charAt(pos);
        if (c == '{') return parseObject();
        if (c == '[') return parseArray();
        if (c == '"') return parseString();
        if (c == 't' || c == 'f') return parseBoolean();
        if (c == 'n') return parseNull();
        if (c == '-' || (c >= '0' && c <= '9')) return parseNumber();
        throw new Exception("Unexpected char at " + pos + ": " + c);
    }

    private JsonObject parseObject() throws Exception {
        JsonObject obj = new JsonObject();
        pos++;
        skipWhitespace();
        if (pos < len && src.charAt(pos) == '}') {
            pos++;
            return obj;
        }
        // The loop also ends when input runs out, so text that stops after a member, as in {"a":1,
        // returns the members read so far.
        while (pos < len) {
            skipWhitespace();
            if (pos >= len || src.charAt(pos) != '"') {
                throw new Exception("Expected string key in object at " + pos);
            }
            // Keys go through the string parser, so escapes in keys are decoded the same way as in
            // values.
            String key = parseString().asString();
            skipWhitespace();
            if (pos >= len || src.charAt(pos) != ':') {
                throw new Exception("Expected ':' after key at " + pos);
            }
            pos++;
            JsonValue val = parseValue();
            obj.put(key, val);
            skipWhitespace();
            if (pos < len && src.charAt(pos) == ',') {
                pos++;
                continue;
            }
            if (pos < len && src.charAt(pos) == '}') {
                pos++;
                break;
            }
            throw new Exception("Expected ',' or '}' at " + pos);
        }
        return obj;
    }

    private JsonArray parseArray() throws Exception {
        JsonArray arr = new JsonArray();
        pos++;
        skipWhitespace();
        if (pos < len && src.charAt(pos) == ']') {
            pos++;
            return arr;
        }
        while (pos < len) {
            JsonValue val = parseValue();
            arr.add(val);
            skipWhitespace();
            if (pos < len && src.charAt(pos) == ',') {
                pos++;
                continue;
            }
            if (pos < len && src.charAt(pos) == ']') {
                pos++;
                break;
            }
            throw new Exception("Expected ',' or ']' at " + pos);
        }
        return arr;
    }

    private JsonValue parseString() throws Exception {
        // Skips the opening quote; the loop returns as soon as an unescaped quote is read, leaving
        // pos just after it.
        pos++;
        StringBuffer sb = new StringBuffer();
        while (pos < len) {
            char c = src.charAt(pos++);
            if (c == '"') {
                return new JsonValue(3, sb.toString());
            }
            if (c == '\\') {
                // a trailing backslash at end of input is dropped
                if (pos >= len) {
                    break;
                }
                char esc = src.charAt(pos++);
                switch (esc) {
                    case '"': sb.append('"'); break;
                    case '\\': sb.append('\\'); break;
                    case '/': sb.append('/'); break;
                    case 'b': sb.append('\b'); break;
                    case 'f': sb.append('\f'); break;
                    case 'n': sb.append('\n'); break;
                    case 'r': sb.append('\r'); break;
                    case 't': sb.append('\t'); break;
                    case 'u':
                        if (pos + 4 <= len) {
                            String hex = src.substring(pos, pos + 4);
                            pos += 4;
                            try {
                                sb.append((char) Integer.parseInt(hex, 16));
                            } catch (Exception e) {
                                sb.append('?');
                            }
                        }
                        break;
                    // An unknown escape keeps the character itself, so \q becomes q.
                    default: sb.append(esc); break;
                }
            } else {
                sb.append(c);
            }
        }
        // Reached only when input ends without a closing quote, so the text gathered so far is
        // returned.
        return new JsonValue(3, sb.toString());
    }

    private JsonValue parseBoolean() throws Exception {
        // Only the exact words true and false are accepted, and the shared TRUE and FALSE
        // instances are returned.
        if (src.startsWith("true", pos)) {
            pos += 4;
            return JsonValue.TRUE;
        }
        if (src.startsWith("false", pos)) {
            pos += 5;
            return JsonValue.FALSE;
        }
        throw new Exception("Invalid boolean at " + pos);
    }

    private JsonValue parseNull() throws Exception {
        if (src.startsWith("null", pos)) {
            pos += 4;
            return JsonValue.NULL;
        }
        throw new Exception("Invalid null at " + pos);
    }

    private JsonValue parseNumber() {
        int start = pos;
        // Scans greedily over digits, '.', 'e', 'E', '+' and '-' without checking their order, so
        // "-12" becomes the text -12 and "1-2" is kept as-is; type 2 stores the text for asInt or
        // asLong to parse later.
        if (src.charAt(pos) == '-') pos++;
        while (pos < len) {
            char c = src.charAt(pos);
            if ((c >= '0' && c <= '9') || c == '.' || c == 'e' || c == 'E' || c == '+' || c == '-') {
                pos++;
            } else {
                break;
            }
        }
        String numStr = src.substring(start, pos);
        return new JsonValue(2, numStr);
    }
}
