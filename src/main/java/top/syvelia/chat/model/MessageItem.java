/*
 * Turns one message JSON object into a MessageItem, reading short or long keys, handing timestamp
 * parsing and formatting to TimeUtil, and marking whether the signed-in user sent it.
 */
package top.syvelia.chat.model;

import top.syvelia.chat.json.JsonObject;
import top.syvelia.chat.util.TimeUtil;

public class MessageItem {
    public int id;
    public int senderId;
    public String senderName = "";
    public String senderUsername = "";
    public String body = "";
    public String imageUrl;
    public String messageType = "text";
    public boolean isRead;
    public boolean isEdited;
    public boolean isSystem;
    public int replyToId;
    public long createdAt;
    public String rawCreatedAt = "";
    public boolean isMine;

    /**
     * currentUserId is the signed-in user's id; a value of 0 or less makes every message count as
     * not mine.
     */
    public static MessageItem fromJson(JsonObject obj, int currentUserId) {
        if (obj == null) return null;
        MessageItem item = new MessageItem();
        item.id = obj.has("i") ? obj.getInt("i", 0) : obj.getInt("id", 0);
        item.senderId = obj.has("sid") ? obj.getInt("sid", 0) : obj.getInt("sender_id", 0);
        item.senderName = obj.has("sn") ? obj.getString("sn", "") : obj.getString("sender_name", "");
        item.senderUsername = obj.has("sun") ? obj.getString("sun", "") : obj.getString("sender_username", "");
        item.body = obj.has("bd") ? obj.getString("bd", "") : obj.getString("body", "");
        item.imageUrl = obj.has("iu") ? obj.getString("iu", "") : obj.getString("image_url", "");
        item.messageType = obj.has("mt") ? obj.getString("mt", "text") : obj.getString("message_type", "text");
        item.isRead = obj.has("ir") ? obj.getBoolean("ir", false) : obj.getBoolean("is_read", false);
        item.isEdited = obj.has("ie") ? obj.getBoolean("ie", false) : obj.getBoolean("is_edited", false);
        item.isSystem = obj.has("isy") ? obj.getBoolean("isy", false) : obj.getBoolean("is_system", false);
        item.replyToId = obj.has("rid") ? obj.getInt("rid", 0) : obj.getInt("reply_to_id", 0);
        // The raw date text is kept next to the parsed value so that getFormattedTime can pass
        // both to TimeUtil.
        item.rawCreatedAt = TimeUtil.getRawDateString(obj, "ca", "created_at");
        item.createdAt = TimeUtil.parseTimestamp(obj, "ca", "created_at");
        // Requires a positive id: with currentUserId 7 and senderId 7 the message is mine, but
        // with currentUserId 0 and senderId 0 it is not.
        item.isMine = currentUserId > 0 && item.senderId == currentUserId;
        return item;
    }

    public String getFormattedTime() {
        return TimeUtil.formatChatMessageTime(createdAt, rawCreatedAt);
    }
}
