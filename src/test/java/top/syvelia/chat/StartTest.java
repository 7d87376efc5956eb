package top.syvelia.chat;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;

import org.junit.Test;

/**
 * Job 1: the splash asks the server's status, then opens Login or, once signed in, the main screen.
 * The splash shows its status before it adds its commands, Exit last: once Exit is offered, the rest are in.
 */
public class StartTest extends PhoneTest {

    @Test
    public void opensLoginUntilSignedInThenTheMainScreen() {
        useStandIn();
        start();
        waitFor("LoginForm");
        logIn("ann", "annpass");
        start();
        waitFor("MainCanvas", "Tea Club");
    }

    @Test
    public void maintenanceAndRequiredUpdateOfferOnlyExit() {
        useStandIn();
        server.maintenance = "Back at noon";
        start();
        waitFor("Maintenance: Back at noon");
        waitForCommand("Exit");
        assertFalse(offers("Retry") || offers("Skip"));

        server.maintenance = "";
        server.minVersion = "1.0.2";
        start();
        waitFor("App update required!");
        waitForCommand("Exit");
        assertFalse(offers("Skip"));
        press("Exit");
        waitFor("Launcher");
    }

    @Test
    public void networkErrorOffersRetrySkipAndExit() {
        useStandIn();
        server.stop();
        start();
        press("Retry");
        waitFor("SplashCanvas", "Connection refused");
        int nameBottom = drawnAt.get("OS Chat") + Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE).getHeight();
        assertTrue(drawnAt.get("SyveLia Messenger") >= nameBottom);
        waitForCommand("Exit");
        assertTrue(offers("Skip"));
        press("Skip");
        waitFor("LoginForm");
    }
}
