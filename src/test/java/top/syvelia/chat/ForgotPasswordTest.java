/*
 * Walks the forgot-password flow from the login form. It requests a reset code, checks that a
 * wrong code is refused, resets with the issued code, and then checks that the old password fails
 * and the new one signs in.
 */
package top.syvelia.chat;

import org.junit.Test;

/** Job 5: a reset code issued for the email sets a new password, which then signs in. */
public class ForgotPasswordTest extends PhoneTest {

    @Test
    public void resetCodeSetsANewPassword() {
        useStandIn();
        press("Forgot Password");
        type("Your Registered Email", "bob@example.com");
        press("Send Code");
        waitFor("Reset code sent! Check your inbox.");
        // The server has issued one code at this point, so the first key is that code.
        String code = server.resetCodes.keySet().iterator().next();

        // The test needs a six-digit code that surely differs from the issued one: "111111" when
        // the issued code is "000000", otherwise "000000".
        type("Reset Code (from email)", "000000".equals(code) ? "111111" : "000000");
        type("New Password (min 6 chars)", "radio99");
        press("Reset Pwd");
        waitFor("The reset code is wrong or already used.");
        type("Reset Code (from email)", code);
        press("Reset Pwd");
        waitFor("Password reset successfully! Please login.");

        press("Back");
        type("Username or Email", "bob");
        type("Password", "bobpass");
        press("Login");
        waitFor("Wrong username or password.");
        logIn("bob", "radio99");
    }
}
