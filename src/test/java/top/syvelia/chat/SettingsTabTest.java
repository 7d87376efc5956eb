/*
 * Drives the main screen's Settings tab by taps and keys: 5 acts on the selected row and 8 moves
 * down. Each start() restarts the app, so toggles are seen to persist. The second test uses a
 * larger device so a tap can reach the Exit row once it is drawn.
 */
package top.syvelia.chat;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 15: the main screen's Settings tab toggles alerts, opens my profile and search, and exits. */
public class SettingsTabTest extends PhoneTest {

    private void settingsTab() {
        waitFor("MainCanvas");
        // This tap selects the Settings tab, and the greeting confirms it opened.
        tap(150, 40);
        waitFor("Hello, Ann Lee!");
    }

    /** The second row, below what a 176-pixel screen shows. */
    private static String sound() {
        // Read from the app's row array rather than the screen, so no scrolling is needed.
        return ((String[]) state("settingsItems"))[1];
    }

    @Test
    public void togglesAlertsOpensProfileAndSearchAndExits() {
        signIn("ann", "annpass");
        settingsTab();
        waitFor("Vibrate Alert: ON");
        key('5');
        waitFor("Vibrate Alert: OFF");
        start();
        settingsTab();
        waitFor("Vibrate Alert: OFF");
        assertEquals("Sound Alert: ON", sound());
        key('8');
        key('5');
        // The poll returns null to keep waiting and "" once the stored row text flips.
        poll(() -> sound().equals("Sound Alert: OFF") ? "" : null, "sound off");

        start();
        settingsTab();
        assertEquals("Sound Alert: OFF", sound());
        key('8');
        key('8');
        key('5');
        waitFor("Profile: @ann", "[V] Verified", "Tea, trains and long walks.");
        press("Back");
        waitFor("MainCanvas");
        key('8');
        key('5');
        waitFor("SearchUsersForm");
        press("Back");
        waitFor("MainCanvas");
        key('#');
        key('5');
        waitFor("Launcher");
    }

    @Test
    public void rowsBelowTheScreenScrollIntoViewAndTakeTaps() {
        device = "org/microemu/device/large/device.xml";
        signIn("ann", "annpass");
        tap(200, 40);
        waitFor("Hello, Ann Lee!");
        key('#');
        waitFor("Logout All Devices", "Exit");
        tap(50, drawnAt.get("Exit"));
        waitFor("Launcher");
    }
}
