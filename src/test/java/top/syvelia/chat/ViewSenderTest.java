package top.syvelia.chat;

import org.junit.Test;

/** Job 14: in a group chat, key 7, View Sender or a tap on the sender's name opens a direct chat. */
public class ViewSenderTest extends PhoneTest {

    private void openGroup() {
        waitFor("MainCanvas", "Tea Club");
        key('5');
        waitFor("G: Tea Club", "Cara Diaz");
    }

    @Test
    public void opensADirectChatWithTheSender() {
        server.messages.remove(4);
        server.messages.remove(3);
        signIn("ann", "annpass");
        openGroup();
        key('2');
        key('7');
        waitFor("G: Tea Club", "Welcome to the tea club!");
        key('8');
        key('7');
        waitFor("ChatCanvas", "Cara Diaz", "No messages yet.");

        press("Back");
        openGroup();
        press("View Sender");
        waitFor("No messages yet.");

        press("Back");
        openGroup();
        screen();
        int[] y = (int[]) state("msgYPositions");
        tap(20, y[2] + 6);
        waitFor("No messages yet.");
    }
}
