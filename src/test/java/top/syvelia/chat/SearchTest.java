/*
 * Checks the search form's guards: a one-character query, and Open Chat with no result selected.
 * Then a mixed-case query matches two users and opens one's profile, and a fresh search opens a
 * chat directly.
 */
package top.syvelia.chat;

import org.junit.Test;

/** Job 12: searching needs two characters; a selected result opens a chat or a profile. */
public class SearchTest extends PhoneTest {

    @Test
    public void findsUsersAndOpensAChatOrAProfile() {
        signIn("bob", "bobpass");
        key('9');
        type("Enter name or @username", "a");
        press("Search");
        waitFor("Query must be at least 2 characters.");
        press("Open Chat");
        waitFor("Please select a user from the results.");

        // The upper-case query still finds both names, so matching ignores case.
        type("Enter name or @username", "AN");
        press("Search");
        waitFor("Found 2 user(s).", "Ann Lee (@ann)", "Dan Okafor (@dan)");
        check("Dan Okafor (@dan)", true);
        press("View Profile");
        waitFor("UserProfileCanvas", "Profile: @dan", "Night shift nurse.");

        press("Back");
        key('9');
        type("Enter name or @username", "ann");
        press("Search");
        check("Ann Lee (@ann)", true);
        press("Open Chat");
        waitFor("ChatCanvas", "Ann Lee", "Yes, see you at ten.");
    }
}
