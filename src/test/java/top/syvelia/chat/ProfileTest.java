/*
 * Signs in, finds another user through search and opens their profile, then checks the counts,
 * details and avatar it shows. It moves through the friendship states and blocks and unblocks,
 * asserting after each step that the server's relation set gained or lost the matching entry. It
 * ends by opening a chat from the profile.
 */
package top.syvelia.chat;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 13: a profile shows the user's details and changes friendship and blocking. */
public class ProfileTest extends PhoneTest {

    /**
     * Presses one friendship command, waits for the confirmation, then waits for the command that
     * replaces it, so each call proves the offered command switched.
     */
    private void friendship(String command, String next) {
        press(command);
        waitFor("Friendship updated!");
        waitForCommand(next);
    }

    @Test
    public void showsDetailsAndChangesFriendshipAndBlocking() {
        signIn("ann", "annpass");
        key('9');
        type("Enter name or @username", "bob");
        press("Search");
        check("Bob Stone (@bob)", true);
        press("View Profile");
        waitFor("Profile: @bob", "Bob Stone", "@bob", "1\nFriends", "3\nFollowers", "4\nFollowing", "\u2713 Friends",
                "Canada", "Builds radios", "[image 24x24]");
        // Only verified users carry that mark.
        assertFalse(screen().contains("Verified"));

        friendship("Unfriend", "Add Friend");
        assertFalse(server.relations.contains("1:2"));
        friendship("Add Friend", "Cancel Request");
        waitFor("Pending");
        assertTrue(server.relations.contains("1>2"));
        friendship("Cancel Request", "Add Friend");
        assertFalse(server.relations.contains("1>2"));

        press("Block");
        waitFor("User blocked.", "[!] BLOCKED");
        assertTrue(server.relations.contains("1!2"));
        press("Unblock");
        waitFor("User unblocked.");
        assertFalse(server.relations.contains("1!2"));

        press("Message");
        waitFor("ChatCanvas", "Bob Stone", "Yes, see you at ten.");
    }
}
