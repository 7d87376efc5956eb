/*
 * Models one conversation-list row, for a direct or group chat, parsed from short- or long-key
 * JSON. fromJson ensures the name is never empty and prefers the thread avatar over the user
 * avatar. The getters turn the stored fields into preview text, a relative time and an absolute
 * avatar address.
 */
package top.syvelia.chat.model;

import top.syvelia.chat.json.JsonObject;
import top.syvelia.chat.util.TimeUtil;

public class ThreadItem {
    public String chatType = "dm";
    public int chatId;
    public int otherUserId;
    public String username = "";
    public String name = "";
    public String avatar = "";
    public String lastMessage = "";
    public String lastMessageType = "text";
    public long lastTime;
    public String rawLastTime = "";
    public int unreadCount;
    public boolean isOnline;
    public int memberCount;

    public static ThreadItem fromJson(JsonObject obj) {
        if (obj == null) return null;
        ThreadItem item = new ThreadItem();
        // With chatId, chatType forms the thread path used by ApiClient.getMessages and
        // sendMessage; it defaults to dm.
        item.chatType = obj.has("ty") ? obj.getString("ty", "dm") : obj.getString("chat_type", "dm");
        item.chatId = obj.has("ci") ? obj.getInt("ci", 0) : obj.getInt("chat_id", 0);
        item.otherUserId = obj.has("ou") ? obj.getInt("ou", 0) : obj.getInt("other_user_id", 0);
        item.username = obj.has("un") ? obj.getString("un", "") : obj.getString("username", "");
        item.name = obj.has("n") ? obj.getString("n", item.username) : obj.getString("name", item.username);
        // Ensures a non-empty name: the username if there is one, otherwise "Chat #" plus the id,
        // so chatId 42 gives "Chat #42".
        if (item.name == null || item.name.length() == 0) {
            if (item.username != null && item.username.length() > 0) item.name = item.username;
            else item.name = "Chat #" + item.chatId;
        }
        
        // Avatar del hilo primero, luego el del usuario
        if (obj.has("tav")) item.avatar = obj.getString("tav", "");
        else if (obj.has("thread_avatar")) item.avatar = obj.getString("thread_avatar", "");
        else if (obj.has("av")) item.avatar = obj.getString("av", "");
        else item.avatar = obj.getString("avatar", "");
        
        item.lastMessage = obj.has("lmsg") ? obj.getString("lmsg", "") : obj.getString("last_message", "");
        item.lastMessageType = obj.has("lmt") ? obj.getString("lmt", "text") : obj.getString("last_message_type", "text");
        item.rawLastTime = TimeUtil.getRawDateString(obj, "lt", "last_time");
        item.lastTime = TimeUtil.parseTimestamp(obj, "lt", "last_time");
        item.unreadCount = obj.has("uc") ? obj.getInt("uc", 0) : obj.getInt("unread_count", 0);
        item.isOnline = obj.has("on") ? obj.getBoolean("on", false) : obj.getBoolean("is_online", false);
        item.memberCount = obj.has("mc") ? obj.getInt("mc", 0) : obj.getInt("member_count", 0);
        return item;
    }

    public String getDisplayName() {
        if (name != null && name.length() > 0) return name;
        if (username != null && username.length() > 0) return "@" + username;
        return "Chat";
    }

    public String getFormattedPreview() {
        // Image and voice messages show a bracketed label instead of their text; any other type
        // shows lastMessage, with null turned into an empty string.
        if ("image".equals(lastMessageType)) return "[Photo]";
        if ("voice".equals(lastMessageType)) return "[Voice]";
        return lastMessage != null ? lastMessage : "";
    }

    public String getFormattedTime() {
        return TimeUtil.formatRelativeTime(lastTime, rawLastTime);
    }

    public String getAvatarUrl() {
        if (avatar == null || avatar.length() == 0) return null;
        // Las URLs absolutas se usan tal cual
        if (avatar.startsWith("https://")) return avatar;
        if (avatar.startsWith("http://")) return avatar;
        // A relative path without a leading slash gets one, so "u/a.jpg" and "/u/a.jpg" map to the
        // same absolute address.
        if (!avatar.startsWith("/")) return "https://chat-server.example/" + avatar;
        return "https://chat-server.example" + avatar;
    }
}
