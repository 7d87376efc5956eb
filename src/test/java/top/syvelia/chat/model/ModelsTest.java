/*
 * Parses each model from JSON written once with short keys and once with long ones. It then checks
 * the derived getters: avatar paths joined to the server base, previews chosen by message type,
 * display-name fallbacks, and online state from last activity.
 */
package top.syvelia.chat.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import top.syvelia.chat.json.JsonObject;
import top.syvelia.chat.json.JsonParser;

/** Short and long keys, and the fallbacks, of each model. */
public class ModelsTest {

    private static JsonObject json(String s) throws Exception {
        return JsonParser.parse(s).asObject();
    }

    @Test
    public void threadItem() throws Exception {
        ThreadItem t = ThreadItem.fromJson(json("{\"ty\":\"group\",\"ci\":7,\"n\":\"Club\",\"tav\":\"/g.png\",\"av\":\"/u.png\","
                + "\"lmt\":\"image\",\"lmsg\":\"x\",\"uc\":3,\"mc\":4,\"on\":true}"));
        assertEquals("group/7/Club/3/4", t.chatType + "/" + t.chatId + "/" + t.name + "/" + t.unreadCount + "/" + t.memberCount);
        // A path starting with / is appended to the server base.
        assertEquals("https://chat-server.example/g.png", t.getAvatarUrl());
        assertEquals("[Photo]", t.getFormattedPreview());
        assertTrue(t.isOnline);

        // Without a type the item counts as a direct chat; with no name it is labelled by its chat
        // id.
        t = ThreadItem.fromJson(json("{\"chat_id\":42,\"other_user_id\":9,\"thread_avatar\":\"u/a.jpg\",\"last_message_type\":\"voice\"}"));
        assertEquals("dm", t.chatType);
        assertEquals(9, t.otherUserId);
        assertEquals("Chat #42", t.getDisplayName());
        // A path without a leading slash gets one when joined.
        assertEquals("https://chat-server.example/u/a.jpg", t.getAvatarUrl());
        assertEquals("[Voice]", t.getFormattedPreview());
        // When name is absent, the username is shown.
        assertEquals("bob", ThreadItem.fromJson(json("{\"username\":\"bob\",\"avatar\":\"http://h/a\"}")).getDisplayName());
        // No avatar key gives null rather than a bare base URL.
        assertNull(ThreadItem.fromJson(json("{}")).getAvatarUrl());
    }

    @Test
    public void friendItem() throws Exception {
        long now = System.currentTimeMillis() / 1000;
        // No on key is given, so last activity decides: 30 seconds ago counts as online, while 300
        // seconds ago, below, does not.
        FriendItem f = FriendItem.fromJson(json("{\"i\":3,\"un\":\"cara\",\"av\":\"/c.png\",\"vf\":true,\"la\":" + (now - 30) + "}"));
        assertEquals("cara", f.name);
        assertTrue(f.isOnline && f.isVerified);
        assertEquals("https://chat-server.example/c.png", f.getAvatarUrl());
        f = FriendItem.fromJson(json("{\"id\":4,\"username\":\"dan\",\"name\":\"Dan\",\"last_activity\":" + (now - 300) + "}"));
        // The name key wins over the username for display.
        assertEquals("4/Dan", f.id + "/" + f.getDisplayName());
        assertFalse(f.isOnline);
        // An explicit on:false overrides a last-activity time of now.
        assertFalse(FriendItem.fromJson(json("{\"on\":false,\"la\":" + now + "}")).isOnline);
        // An empty name falls back to the fixed label User.
        assertEquals("User", FriendItem.fromJson(json("{\"n\":\"\"}")).getDisplayName());
    }

    @Test
    public void messageItem() throws Exception {
        // The second argument is matched against the sender id to set isMine.
        MessageItem m = MessageItem.fromJson(json("{\"i\":5,\"sid\":7,\"sn\":\"Ann\",\"sun\":\"ann\",\"bd\":\"hi\",\"iu\":\"http://h/p\","
                + "\"mt\":\"image\",\"ir\":true,\"ie\":true,\"isy\":false,\"rid\":2,\"ca\":1700000000}"), 7);
        assertEquals("5/7/Ann/ann/hi/http://h/p/image/2/1700000000", m.id + "/" + m.senderId + "/" + m.senderName + "/"
                + m.senderUsername + "/" + m.body + "/" + m.imageUrl + "/" + m.messageType + "/" + m.replyToId + "/" + m.createdAt);
        assertTrue(m.isRead && m.isEdited && m.isMine);
        // Sender id and the second argument are both 0, yet isMine comes out false. messageType
        // defaults to text, and non-numeric created_at text is kept in rawCreatedAt.
        m = MessageItem.fromJson(json("{\"id\":6,\"sender_id\":0,\"body\":\"b\",\"is_system\":true,\"created_at\":\"2026-01-02 03:04\"}"), 0);
        assertEquals("6/b/text", m.id + "/" + m.body + "/" + m.messageType);
        assertTrue(m.isSystem);
        assertFalse(m.isMine);
        assertEquals("2026-01-02 03:04", m.rawCreatedAt);
    }

    @Test
    public void user() throws Exception {
        // With no name key, name takes the username.
        User u = User.fromJson(json("{\"i\":1,\"un\":\"ann\",\"vf\":true}"));
        assertEquals("1/ann/ann", u.id + "/" + u.username + "/" + u.name);
        assertTrue(u.isVerified);
        u = User.fromJson(json("{\"id\":2,\"username\":\"bob\",\"name\":\"Bob\",\"is_verified\":false}"));
        assertEquals("2/bob/Bob", u.id + "/" + u.username + "/" + u.name);
        // A null object gives a null user instead of an exception.
        assertNull(User.fromJson(null));
    }
}
