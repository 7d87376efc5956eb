/*
 * Drives the Chats tab of a signed-in phone against the test chat server. One test checks the
 * thread list and its key-0 refresh, one checks the selection after paging down an empty list, and
 * one checks that an avatar whose download failed is not fetched a second time.
 */
package top.syvelia.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Hashtable;

import org.junit.Test;

/** Job 6: the Chats tab lists the user's threads with previews, times, unread counts and avatars. */
public class ChatsTabTest extends PhoneTest {

    @Test
    public void listsThreadsRefreshesAndOpensOne() {
        signIn("ann", "annpass");
        // Bob's 40x30 avatar arrives cropped and scaled to 24x24; the group has none.
        waitFor("Chats (3)", "Bob Stone", "Yes, see you at ten.", "Tea Club (3)", "Hello everyone, gree",
                "1\n", "2\n", "55m", "57m", "[image 24x24]");

        // A message from Dan (user 4) in a direct chat with Ann (user 1) adds a thread that the
        // refresh must bring in.
        server.addMessage(server.dmKey(1, 4), 4, "Shift swap?", null, 0);
        key('0');
        waitFor("Chats (4)", "Dan Okafor", "Shift swap?", "now");
        assertEquals(3, count("threads"));

        key('8');
        key('5');
        waitFor("ChatCanvas", "Bob Stone", "Hi Ann, are we still on for", "Yes, see you at ten.");
    }

    @Test
    public void pageDownOnAnEmptyListKeepsTheFirstRow() {
        signIn("dan", "danpass");
        waitFor("No chats. Press 9 to search.");
        // Key 3 pages down while the list has no rows, so the refreshed list must still select row
        // 0.
        key('3');
        server.addMessage(server.dmKey(1, 4), 1, "Shift swap?", null, 0);
        key('0');
        waitFor("Ann Lee", "Shift swap?");
        assertEquals(0, state("selectedThreadIndex"));
    }

    @Test
    public void anAvatarThatFailsIsNotFetchedAgain() {
        // Map.put returns the bytes it replaced, so the real picture is kept here and put back
        // later.
        byte[] png = server.files.put("avatars/bob.png", "not a picture".getBytes());
        signIn("ann", "annpass");
        waitFor("Bob Stone");
        String url = serverUrl + "/files/avatars/bob.png";
        // The URL stays in the loading table once its fetch is done, so this waits for the failed
        // download to finish and its worker to stop.
        poll(() -> ((Hashtable<?, ?>) avatarCache("loading")).containsKey(url) && !(Boolean) avatarCache("workerRunning")
                ? "" : null, "the failed download done");
        server.files.put("avatars/bob.png", png);
        // One second is long enough for a refetch to show the 24x24 image if one were started.
        sleep(1000);
        assertFalse(screen().contains("[image 24x24]"));
    }
}
