package top.syvelia.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Hashtable;

import org.junit.Test;

/** Job 16: logout revokes this token, or all of them, clears the sign-in and avatars, and shows Login; the next sign-in starts afresh. */
public class LogoutTest extends PhoneTest {

    private int avatars() {
        return ((Hashtable<?, ?>) avatarCache("cache")).size();
    }

    private void logoutRow(int up) {
        tap(150, 40);
        key('#');
        for (int i = 0; i < up; i++) key('2');
        key('5');
        waitFor("LoginForm");
    }

    @Test
    public void revokesTokensAndForgetsTheAccount() throws Exception {
        signIn("ann", "annpass");
        String token = server.tokens.keySet().iterator().next();
        server.tokens.put("other-phone", 1);
        waitFor("[image 24x24]");
        assertEquals(1, avatars());

        logoutRow(2);
        assertFalse(server.tokens.containsKey(token));
        assertTrue(server.tokens.containsKey("other-phone"));
        assertEquals(0, avatars());
        start();
        waitFor("LoginForm");

        logIn("ann", "annpass");
        logoutRow(1);
        assertFalse(server.tokens.containsValue(1));

        // The next account gets a main screen of its own, not the one ann left.
        logIn("dan", "danpass");
        tap(10, 40);
        waitFor("No chats. Press 9 to search.");
        for (String ann : new String[] {"Bob Stone", "Tea Club", "Logging out..."}) assertFalse(screen().contains(ann));
        tap(150, 40);
        waitFor("Hello, Dan Okafor!");
        assertEquals("User: @dan", ((String[]) state("settingsItems"))[2]);
    }
}
