/*
 * Keeps the app's settings, the signed-in account and each chat's recent messages in the phone's
 * record stores, so all of them survive a restart. The static fields are the live values the
 * screens read and write; load fills them once at start, and the save methods write them back.
 * Every store holds a single record, written whole each time.
 */
package top.syvelia.chat.storage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

import top.syvelia.chat.model.MessageItem;

public class Storage {

    /**
     * Message caches do not use these two names; each chat gets its own store named by cacheName.
     */
    private static final String STORE_SETTINGS = "settings";
    private static final String STORE_AUTH = "auth";

    /**
     * This default stays in place until load finds a settings record or the user saves new
     * settings.
     */
    public static String serverUrl = "https://chat.example";
    public static String token;
    public static int userId;
    public static String username;
    public static String name;
    public static boolean vibrateAlert = true;
    public static boolean soundAlert = true;

    /**
     * Nothing is reset before reading, so a missing store leaves the current values as they are. A
     * record cut short leaves the fields read before the break set and the rest unchanged.
     */
    public static void load() {
        DataInputStream in = read(STORE_SETTINGS);
        if (in != null) {
            try {
                // The read order must match saveSettings exactly: URL, vibrate, sound.
                serverUrl = in.readUTF();
                vibrateAlert = in.readBoolean();
                soundAlert = in.readBoolean();
            } catch (IOException e) {
            }
        }
        in = read(STORE_AUTH);
        if (in != null) {
            try {
                // The order must match saveAuth: token, user id, username, name. Each string
                // carries a null flag.
                token = readString(in);
                userId = in.readInt();
                username = readString(in);
                name = readString(in);
            } catch (IOException e) {
            }
        }
    }

    /**
     * An empty token counts as signed out, the same as null.
     */
    public static boolean isLoggedIn() {
        return token != null && token.length() > 0;
    }

    /**
     * The fields change before the write, and write ignores its own errors. So a failed write
     * keeps this run signed in, while the next start may not find the account.
     */
    public static void saveAuth(String newToken, int newUserId, String newUsername, String newName) {
        token = newToken;
        userId = newUserId;
        username = newUsername;
        name = newName;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            writeString(out, token);
            out.writeInt(userId);
            writeString(out, username);
            writeString(out, name);
            write(STORE_AUTH, bytes.toByteArray());
        } catch (IOException e) {
        }
    }

    public static void clearAuth() {
        token = null;
        userId = 0;
        username = null;
        name = null;
        try {
            // Deleting the store means the next load finds no auth record and leaves token null.
            // If the store was never written, the exception is ignored.
            RecordStore.deleteRecordStore(STORE_AUTH);
        } catch (Exception e) {
            // Nothing was stored.
        }
    }

    public static void saveSettings() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // The URL is written with plain writeUTF and no null flag, which is why load reads it
            // with readUTF.
            out.writeUTF(serverUrl);
            out.writeBoolean(vibrateAlert);
            out.writeBoolean(soundAlert);
            write(STORE_SETTINGS, bytes.toByteArray());
        } catch (IOException e) {
        }
    }

    /**
     * Returns the messages last saved for the chat, oldest first, or null when none were.
     */
    public static Vector loadMessagesCache(String chatType, int targetId) {
        // For example, chatType "group" with targetId 1 reads the store "msg_group_1".
        DataInputStream in = read(cacheName(chatType, targetId));
        if (in == null) return null;
        Vector messages = new Vector();
        try {
            // The count comes first, then each message in the exact field order saveMessagesCache
            // uses. A change to one method must be made in the other as well.
            int count = in.readInt();
            for (int i = 0; i < count; i++) {
                MessageItem m = new MessageItem();
                m.id = in.readInt();
                m.senderId = in.readInt();
                m.senderName = readString(in);
                m.senderUsername = readString(in);
                m.body = readString(in);
                m.imageUrl = readString(in);
                m.messageType = readString(in);
                m.isRead = in.readBoolean();
                m.isEdited = in.readBoolean();
                m.isSystem = in.readBoolean();
                m.replyToId = in.readInt();
                m.createdAt = in.readLong();
                m.rawCreatedAt = readString(in);
                m.isMine = in.readBoolean();
                messages.addElement(m);
            }
        } catch (IOException e) {
        }
        // If the record ends early, the loop stops and the messages read so far are returned, not
        // null.
        return messages;
    }

    /**
     * Every element must be a MessageItem because of the cast. The whole list is written each time
     * and replaces the earlier cache of that chat.
     */
    public static void saveMessagesCache(String chatType, int targetId, Vector messages) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(messages.size());
            for (int i = 0; i < messages.size(); i++) {
                MessageItem m = (MessageItem) messages.elementAt(i);
                out.writeInt(m.id);
                out.writeInt(m.senderId);
                writeString(out, m.senderName);
                writeString(out, m.senderUsername);
                writeString(out, m.body);
                writeString(out, m.imageUrl);
                writeString(out, m.messageType);
                out.writeBoolean(m.isRead);
                out.writeBoolean(m.isEdited);
                out.writeBoolean(m.isSystem);
                out.writeInt(m.replyToId);
                out.writeLong(m.createdAt);
                writeString(out, m.rawCreatedAt);
                out.writeBoolean(m.isMine);
            }
            write(cacheName(chatType, targetId), bytes.toByteArray());
        } catch (IOException e) {
        }
    }

    private static String cacheName(String chatType, int targetId) {
        return "msg_" + chatType + "_" + targetId;
    }

    /**
     * A flag before each string keeps null apart from the empty string.
     */
    private static void writeString(DataOutputStream out, String s) throws IOException {
        // null writes one false byte, while "" writes true followed by writeUTF's two-byte zero
        // length.
        out.writeBoolean(s != null);
        if (s != null) out.writeUTF(s);
    }

    private static String readString(DataInputStream in) throws IOException {
        return in.readBoolean() ? in.readUTF() : null;
    }

    private static void write(String storeName, byte[] data) {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(storeName, true);
            // The first save adds the record. Later saves overwrite that single record, so a store
            // never holds more than one.
            if (rs.getNumRecords() == 0) {
                rs.addRecord(data, 0, data.length);
            } else {
                // The store holds only one record, so the first id the enumeration gives is the
                // one to replace.
                rs.setRecord(rs.enumerateRecords(null, null, false).nextRecordId(), data, 0, data.length);
            }
        } catch (Exception e) {
        } finally {
            close(rs);
        }
    }

    private static DataInputStream read(String storeName) {
        RecordStore rs = null;
        try {
            // Opening with create set to false makes a missing store throw, which ends up as a
            // null result.
            rs = RecordStore.openRecordStore(storeName, false);
            if (rs.getNumRecords() == 0) return null;
            byte[] data = rs.getRecord(rs.enumerateRecords(null, null, false).nextRecordId());
            // getRecord hands back its own byte array, so the stream still works after the store
            // is closed in finally.
            return new DataInputStream(new ByteArrayInputStream(data));
        } catch (Exception e) {
            // The store does not exist yet.
            return null;
        } finally {
            close(rs);
        }
    }

    private static void close(RecordStore rs) {
        if (rs != null) {
            try {
                rs.closeRecordStore();
            } catch (Exception e) {
            }
        }
    }
}
