package top.syvelia.chat;

import org.junit.Test;

/** Job 4: signing in needs both fields, shows the server's refusal, and opens the main screen. */
public class LoginTest extends PhoneTest {

    @Test
    public void refusesEmptyAndWrongThenSignsIn() {
        useStandIn();
        type("Username or Email", "ann");
        press("Login");
        waitFor("Username and password required.");
        type("Password", "nope123");
        press("Login");
        waitFor("Wrong username or password.");
        logIn("ann@example.com", "annpass");
    }
}
