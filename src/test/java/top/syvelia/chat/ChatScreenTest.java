package top.syvelia.chat;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 8: a chat shows its cached messages at once, loads, refreshes in full or after the newest id. */
public class ChatScreenTest extends PhoneTest {

    @Test
    public void loadsRefreshesAndShowsTheCacheAfterARestart() {
        signIn("ann", "annpass");
        waitFor("Tea Club");
        key('8');
        key('5');
        waitFor("G: Tea Club", "3 mem", "Cara Diaz", "Hello everyone, green");
        key('1');
        waitFor("Ann created the group");
        assertEquals(0, state("selectedMsgIndex"));
        int[] y = (int[]) state("msgYPositions");
        tap(100, y[0] + 2);
        assertEquals(0, state("selectedMsgIndex"));
        key('#');

        // Key 0 asks only for messages after the newest one held, so one gone from the server stays.
        server.messages.remove(0);
        server.addMessage("group:1", 2, "New tea arrived", null, 0);
        key('0');
        waitFor("Bob Stone", "New tea arrived");
        assertEquals(4, count("messages"));
        tap(50, 10);
        poll(() -> count("messages") == 3 ? "" : null, "a full reload");

        start();
        waitFor("MainCanvas", "Tea Club (3)");
        server.stop();
        key('5');
        waitFor("ChatCanvas", "New tea arrived", "Connection refused");
        assertEquals(3, count("messages"));
    }
}
