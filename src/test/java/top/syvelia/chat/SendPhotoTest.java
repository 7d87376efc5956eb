/*
 * Writes a known PNG into the emulator's file system root, then sends it as a photo. An empty path
 * and a missing file are refused first, and the last upload must reach the server byte for byte,
 * with its caption shown in the chat.
 */
package top.syvelia.chat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import chatserver.ChatServer;

/** Job 10: a photo read from a file:/// path is uploaded and appears in the chat. */
public class SendPhotoTest extends PhoneTest {

    @Test
    public void uploadsTheFileAndShowsTheImageMessage() throws Exception {
        byte[] photo = Files.readAllBytes(new File("stubs/avatars/ann.png").toPath());
        File root = new File(HOME, ".microemulator/filesystem/root1");
        root.mkdirs();
        Files.write(new File(root, "photo.jpg").toPath(), photo);

        signIn("ann", "annpass");
        waitFor("Bob Stone");
        key('5');
        press("Send Photo");
        type("Photo Path", "");
        press("Upload & Send");
        waitFor("Please enter a photo path.");
        type("Photo Path", "file:///root1/missing.jpg");
        press("Upload & Send");
        waitFor("Cannot open file");

        type("Photo Path", "file:///root1/photo.jpg");
        type("Caption (Optional)", "Our tea");
        press("Upload & Send");
        waitFor("ChatCanvas", "[Photo] Tap to view", "Our tea");
        ChatServer.Message m = server.messages.get(server.messages.size() - 1);
        assertEquals("image", m.type);
        assertArrayEquals(photo, server.files.get(m.image));
    }
}
