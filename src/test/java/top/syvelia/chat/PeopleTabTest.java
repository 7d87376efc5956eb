package top.syvelia.chat;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 7: the People tab lists online users and friends; opening one starts a direct chat. */
public class PeopleTabTest extends PhoneTest {

    @Test
    public void listsOnlineUsersAndFriendsAndOpensAChat() {
        long now = System.currentTimeMillis() / 1000;
        server.users.get(3).lastActivity = now;
        server.users.get(4).lastActivity = now - 30;
        server.relations.add("1:4");
        signIn("ann", "annpass");
        // The 176-pixel screen shows one person at a time; key 8 moves down the list.
        key('6');
        waitFor("Online", "Cara Diaz", "@cara");
        key('8');
        waitFor("Dan Okafor", "@dan");
        key('6');
        key('2');
        waitFor("Bob Stone", "@bob");
        key('8');
        waitFor("Dan Okafor");
        key('5');
        waitFor("ChatCanvas", "Dan Okafor", "No messages yet.");
    }

    @Test
    public void friendsChosenWhileOnlineUsersLoadAreLoaded() {
        signIn("ann", "annpass");
        // The stand-in answers one request at a time: holding it keeps the online request pending.
        synchronized (server) {
            key('6');
            key('6');
            assertEquals(1, state("peopleSubTab"));
        }
        waitFor("Bob Stone", "@bob");
    }
}
