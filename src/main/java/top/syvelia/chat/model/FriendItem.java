/*
 * Builds a friend entry from a server JSON object that may use short or long keys, and supplies
 * the display name, the online flag and an absolute avatar address for the UI.
 */
package top.syvelia.chat.model;

import top.syvelia.chat.json.JsonObject;

public class FriendItem {
    public int id;
    public String username = "";
    public String name = "";
    public String avatar = "";
    public boolean isVerified;
    public boolean isOnline;
    public long lastActivity;

    public static FriendItem fromJson(JsonObject obj) {
        if (obj == null) return null;
        FriendItem item = new FriendItem();
        // Each field reads the short key when present and otherwise the long key, so a response
        // that mixes both styles still fills every field.
        item.id = obj.has("i") ? obj.getInt("i", 0) : obj.getInt("id", 0);
        item.username = obj.has("un") ? obj.getString("un", "") : obj.getString("username", "");
        // The parsed username is the fallback for name, so username must be read first.
        item.name = obj.has("n") ? obj.getString("n", item.username) : obj.getString("name", item.username);
        item.avatar = obj.has("av") ? obj.getString("av", "") : obj.getString("avatar", "");
        item.isVerified = obj.has("vf") ? obj.getBoolean("vf", false) : obj.getBoolean("is_verified", false);
        item.lastActivity = obj.has("la") ? obj.getLong("la", 0) : obj.getLong("last_activity", 0);
        
        // Sin "on", se considera en línea si hubo actividad reciente
        if (obj.has("on")) {
            item.isOnline = obj.getBoolean("on", false);
        } else {
            // Both values are in seconds: with now 1100 and lastActivity 1000 the gap is 100,
            // below 120, so the friend counts as online; a lastActivity of 0 is always offline.
            long now = System.currentTimeMillis() / 1000L;
            item.isOnline = (item.lastActivity > 0 && (now - item.lastActivity < 120)); // 2 minutos
        }
        return item;
    }

    public String getDisplayName() {
        if (name != null && name.length() > 0) return name;
        if (username != null && username.length() > 0) return "@" + username;
        return "User";
    }

    public String getAvatarUrl() {
        if (avatar == null || avatar.length() == 0) return null;
        // Anything starting with http is used as is; any other value is treated as a server path
        // and appended to the fixed server base, with a slash between when the path has none.
        if (avatar.startsWith("http")) return avatar;
        if (!avatar.startsWith("/")) return "https://chat-server.example/" + avatar;
        return "https://chat-server.example" + avatar;
    }
}
