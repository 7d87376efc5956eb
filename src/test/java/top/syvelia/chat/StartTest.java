package top.syvelia.chat;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 1: the splash asks the server's status, then opens Login or, once signed in, the main screen. */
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
        assertTrue(offers("Exit"));
        assertFalse(offers("Retry") || offers("Skip"));

        server.maintenance = "";
        server.minVersion = "1.0.2";
        start();
        waitFor("App update required!");
        assertTrue(offers("Exit"));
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
        assertTrue(offers("Skip") && offers("Exit"));
        press("Skip");
        waitFor("LoginForm");
    }
}
