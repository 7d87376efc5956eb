/*
 * Unticks both alerts and saves, then restarts to check that they and the server URL were kept. It
 * then changes a tick and the URL but leaves by Back, and expects the saved values unchanged.
 */
package top.syvelia.chat;

import org.junit.Test;

/** Job 2: App Settings keeps vibrate, sound and the server URL across restarts; Back discards edits. */
public class SettingsTest extends PhoneTest {

    @Test
    public void savedSettingsSurviveARestartAndBackDiscardsEdits() {
        useStandIn();
        press("Settings");
        check("Vibrate Alert", false);
        check("Sound Alert", false);
        press("Save");
        waitFor("LoginForm");

        start();
        waitFor("LoginForm");
        press("Settings");
        waitFor("[ ] Vibrate Alert", "[ ] Sound Alert", "Server URL: " + serverUrl);
        check("Vibrate Alert", true);
        type("Server URL", "http://elsewhere.example");
        press("Back");
        waitFor("LoginForm");
        press("Settings");
        waitFor("[ ] Vibrate Alert", "Server URL: " + serverUrl);
    }
}
