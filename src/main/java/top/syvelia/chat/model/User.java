/*
 * Minimal account record parsed from short- or long-key JSON; the username is passed as the
 * default when the name is read.
 */
package top.syvelia.chat.model;

import top.syvelia.chat.json.JsonObject;

public class User {
    public int id;
    public String username;
    public String name;
    public boolean isVerified;

    public static User fromJson(JsonObject obj) {
        if (obj == null) return null;
        User u = new User();
        u.id = obj.has("i") ? obj.getInt("i", 0) : obj.getInt("id", 0);
        u.username = obj.has("un") ? obj.getString("un", "") : obj.getString("username", "");
        // The username is read first because it serves as the default for name.
        u.name = obj.has("n") ? obj.getString("n", u.username) : obj.getString("name", u.username);
        u.isVerified = obj.has("vf") ? obj.getBoolean("vf", false) : obj.getBoolean("is_verified", false);
        return u;
    }
}
