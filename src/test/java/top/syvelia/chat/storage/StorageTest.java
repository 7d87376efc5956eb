/*
 * Starts MicroEmulator headless once so the app's record stores can be opened. It then writes
 * settings, sign-in and per-chat message caches through Storage and reads them back after a
 * simulated restart. restart() sets each static field to a value unlike the saved one, flipping
 * both alerts, before load, so each passing assert shows the value came from storage.
 */
package top.syvelia.chat.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.Headless;

import top.syvelia.chat.model.MessageItem;

/** Storage against MicroEmulator's record stores; a restart is the fields forgotten and load run again. */
public class StorageTest {

    @BeforeClass
    public static void phone() {
        // Booting the MIDlet gives the static Storage calls a running emulator to open record
        // stores in.
        Headless.main(new String[] {"--quiet", "--appclassloader", "system", "top.syvelia.chat.OSChatMIDlet"});
    }

    private static void restart() {
        Storage.serverUrl = "x";
        Storage.token = null;
        Storage.userId = 0;
        Storage.username = null;
        Storage.name = null;
        Storage.vibrateAlert = !Storage.vibrateAlert;
        Storage.soundAlert = !Storage.soundAlert;
        Storage.load();
    }

    @Test
    public void keepsSettingsAndSignInUntilCleared() {
        Storage.serverUrl = "http://127.0.0.1:9";
        Storage.vibrateAlert = false;
        Storage.soundAlert = true;
        Storage.saveSettings();
        Storage.saveAuth("tok", 7, "ann", null);
        restart();
        assertEquals("http://127.0.0.1:9", Storage.serverUrl);
        assertFalse(Storage.vibrateAlert);
        assertTrue(Storage.soundAlert);
        assertTrue(Storage.isLoggedIn());
        assertEquals("tok/7/ann/null", Storage.token + "/" + Storage.userId + "/" + Storage.username + "/" + Storage.name);

        // Clearing sign-in resets the user id to 0 but keeps the saved server URL.
        Storage.clearAuth();
        restart();
        assertFalse(Storage.isLoggedIn());
        assertEquals(0, Storage.userId);
        assertEquals("http://127.0.0.1:9", Storage.serverUrl);
    }

    @Test
    public void keepsEachChatsMessagesWithEveryField() {
        MessageItem m = new MessageItem();
        m.id = 5;
        m.senderId = 7;
        m.senderName = "Ann";
        m.senderUsername = null;
        m.body = "Grüße ✓";
        m.imageUrl = "http://h/p";
        m.messageType = "image";
        m.isRead = true;
        m.isSystem = true;
        m.replyToId = 2;
        m.createdAt = 1700000000L;
        m.rawCreatedAt = "2023-11-14";
        m.isMine = true;
        // A bare item with only isEdited set checks the defaults, and its unset image URL must
        // come back null.
        MessageItem plain = new MessageItem();
        plain.isEdited = true;
        Vector<MessageItem> v = new Vector<>();
        v.addElement(m);
        v.addElement(plain);
        // Caches are keyed by chat type and id, so group 1 and dm 1 are kept apart.
        Storage.saveMessagesCache("group", 1, v);
        // An empty vector is saved for dm 1, so loading it gives size 0; dm 2 was never saved and
        // gives null.
        Storage.saveMessagesCache("dm", 1, new Vector<>());

        Vector<?> back = Storage.loadMessagesCache("group", 1);
        assertEquals(2, back.size());
        MessageItem r = (MessageItem) back.elementAt(0);
        assertEquals("5/7/Ann/null/Grüße ✓/http://h/p/image/2/1700000000/2023-11-14", r.id + "/" + r.senderId + "/"
                + r.senderName + "/" + r.senderUsername + "/" + r.body + "/" + r.imageUrl + "/" + r.messageType + "/"
                + r.replyToId + "/" + r.createdAt + "/" + r.rawCreatedAt);
        // isEdited was never set on the first item and must stay false, so each item's booleans
        // are stored separately.
        assertTrue(r.isRead && r.isSystem && r.isMine && !r.isEdited);
        MessageItem p = (MessageItem) back.elementAt(1);
        assertTrue(p.isEdited && !p.isMine);
        assertNull(p.imageUrl);
        assertEquals(0, Storage.loadMessagesCache("dm", 1).size());
        assertNull(Storage.loadMessagesCache("dm", 2));
    }
}
