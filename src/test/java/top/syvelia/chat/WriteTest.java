/*
 * Writes messages in a direct chat and follows each from the pending mark to the server's copy. It
 * covers a reply, a read receipt and a send that fails once the server stops. The second test has
 * the other user post while composing and checks that a refresh loads both messages.
 */
package top.syvelia.chat;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.TextBox;

import org.junit.Test;

import chatserver.ChatServer;

/** Job 9: a written message shows pending, then sent; a reply carries its id; read shows a double tick. */
public class WriteTest extends PhoneTest {

    /**
     * Sends complete in the background, so callers poll this rather than read it once.
     */
    private ChatServer.Message last() {
        return server.messages.get(server.messages.size() - 1);
    }

    private void write(String text) {
        // The text is set directly on the box rather than typed, so non-ASCII characters go
        // through unchanged.
        waitFor("ComposeTextBox");
        ((TextBox) current()).setString(text);
        press("Send");
    }

    @Test
    public void sendsRepliesAndShowsDelivery() {
        signIn("ann", "annpass");
        waitFor("Bob Stone");
        key('5');
        waitFor("ChatCanvas", "Yes, see you at ten.");
        key('9');
        waitFor("New Message");
        write("Grüße ✓");
        waitFor("ChatCanvas", "Grüße ✓");
        poll(() -> screen().contains(" ...\n") ? null : "", "the server's id in place of the pending mark");
        poll(() -> "Grüße ✓".equals(last().body) ? "" : null, "the message on the server");
        assertEquals(0, last().replyTo);

        // Moving up twice and pressing 5 picks an earlier message to reply to; its id, 4, must
        // arrive as replyTo.
        key('2');
        key('2');
        key('5');
        waitFor("Replying to Bob Stone: \"Hi Ann");
        write("Ten is fine");
        waitFor("↳ Replying to #4", "Ten is fine");
        poll(() -> "Ten is fine".equals(last().body) ? "" : null, "the reply on the server");
        assertEquals(4, last().replyTo);

        // Every server message is marked read by id 2; after the tap the sent message must show
        // the double tick.
        for (ChatServer.Message m : server.messages) m.readBy.add(2);
        tap(50, 10);
        waitFor("✓✓", "Grüße ✓");

        server.stop();
        key('9');
        write("Anyone?");
        waitFor("Anyone?", " ...\n", "Send failed: Connection refused");
    }

    @Test
    public void refreshAfterSendingLoadsWhatOthersPostedMeanwhile() {
        signIn("ann", "annpass");
        waitFor("Bob Stone");
        key('5');
        waitFor("ChatCanvas", "Yes, see you at ten.");
        key('9');
        server.addMessage(server.dmKey(1, 2), 2, "Running late", null, 0);
        write("On my way");
        waitFor("ChatCanvas", "On my way");
        poll(() -> screen().contains(" ...\n") ? null : "", "the server's id in place of the pending mark");
        key('0');
        waitFor("Running late", "On my way");
        assertEquals(4, count("messages"));
    }
}
