package top.syvelia.chat;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import chatserver.ChatServer;

/** Job 3: registering checks the fields, then signs the new account in. */
public class RegisterTest extends PhoneTest {

    @Test
    public void checksFieldsThenSignsTheNewAccountIn() {
        useStandIn();
        press("Register");
        type("Username (letters/digits/_)", "ed");
        type("Email Address", "ed@example.com");
        type("Password (min 6 chars)", "edpass1");
        type("First Name", "Ed");
        press("Register");
        waitFor("Please fill all required fields correctly.");

        type("Username (letters/digits/_)", "bob");
        press("Register");
        waitFor("That username is taken.");

        type("Username (letters/digits/_)", "eddie");
        press("Register");
        // The key hints show only while no error (such as a refused token) holds the footer.
        waitFor("MainCanvas", "No chats.", "0:Refresh");
        ChatServer.User ed = server.users.get(5);
        assertEquals("eddie/ed@example.com/edpass1/Ed", ed.username + "/" + ed.email + "/" + ed.password + "/" + ed.name);
    }
}
