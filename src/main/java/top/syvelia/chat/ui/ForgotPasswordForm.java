/*
 * Runs a password reset in two independent steps on one form: request a code by email, then submit
 * that code with a new password. Both steps validate locally, write progress into one shared
 * status label, and report the ApiClient callback result there. The two listener methods route
 * commands identically, so the on-screen buttons and the menu commands do the same thing. Success
 * never navigates; only Back returns to the login screen.
 */
package top.syvelia.chat.ui;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import top.syvelia.chat.OSChatMIDlet;
import top.syvelia.chat.json.JsonObject;
import top.syvelia.chat.json.JsonValue;
import top.syvelia.chat.net.ApiCallback;
import top.syvelia.chat.net.ApiClient;

/**
 * Forgot password screen - two-step flow:
 * Step 1: Enter email -> send reset code
 * Step 2: Enter code + new password -> reset
 * 
 * Uses ApiClient.forgotPassword() and ApiClient.resetPassword().
 */
public class ForgotPasswordForm extends Form implements CommandListener, ItemCommandListener {

    private OSChatMIDlet midlet;
    
    private TextField txtEmail;
    private TextField txtToken;
    private TextField txtNewPassword;
    
    /**
     * Shared by both steps; each new message overwrites the last, so only the latest outcome is
     * visible.
     */
    private StringItem lblStatus;
    
    private Command cmdSendCode;
    private Command cmdResetPassword;
    private Command cmdBack;
    
    public ForgotPasswordForm(OSChatMIDlet midlet) {
        super("Reset Password");
        this.midlet = midlet;
        
        // Logo
        try {
            Image logo = Image.createImage("/oschat_icon.png");
            append(new ImageItem(null, logo, Item.LAYOUT_CENTER | Item.LAYOUT_NEWLINE_AFTER, "OS Chat"));
        } catch (Exception e) {}
        
        StringItem title = new StringItem(null, "Reset Password\n", StringItem.PLAIN);
        title.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE));
        title.setLayout(Item.LAYOUT_CENTER | Item.LAYOUT_NEWLINE_AFTER);
        append(title);

        StringItem info = new StringItem(null,
            "Follow the 2 steps below to reset your account password.\n", StringItem.PLAIN);
        info.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        append(info);
        
        // Step 1 section
        StringItem step1 = new StringItem(null, "Step 1: Request Code\n", StringItem.PLAIN);
        step1.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
        append(step1);
        
        txtEmail = new TextField("Your Registered Email", "", 50, TextField.EMAILADDR);
        append(txtEmail);
        
        // An ITEM command that is also added to the form itself, so it can be reached from the
        // menu as well as from the button.
        cmdSendCode = new Command("Send Code", Command.ITEM, 1);
        cmdResetPassword = new Command("Reset Pwd", Command.OK, 2);
        cmdBack = new Command("Back", Command.BACK, 3);
        
        // Send code button
        StringItem sendBtn = new StringItem(null, " Send Reset Code to Email ", StringItem.BUTTON);
        sendBtn.setLayout(Item.LAYOUT_CENTER | Item.LAYOUT_NEWLINE_BEFORE | Item.LAYOUT_NEWLINE_AFTER);
        sendBtn.setDefaultCommand(cmdSendCode);
        sendBtn.setItemCommandListener(this);
        append(sendBtn);
        
        // Status label
        lblStatus = new StringItem("", "");
        append(lblStatus);
        
        // Step 2 section
        StringItem step2 = new StringItem(null, "\nStep 2: Enter Code & New Password\n", StringItem.PLAIN);
        step2.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
        append(step2);
        
        txtToken = new TextField("Reset Code (from email)", "", 64, TextField.ANY);
        txtNewPassword = new TextField("New Password (min 6 chars)", "", 50, TextField.PASSWORD);
        append(txtToken);
        append(txtNewPassword);
        
        StringItem resetBtn = new StringItem(null, " Change Password ", StringItem.BUTTON);
        resetBtn.setLayout(Item.LAYOUT_CENTER | Item.LAYOUT_NEWLINE_BEFORE | Item.LAYOUT_NEWLINE_AFTER);
        resetBtn.setDefaultCommand(cmdResetPassword);
        resetBtn.setItemCommandListener(this);
        append(resetBtn);
        
        // Back to login
        StringItem backBtn = new StringItem(null, " Back to Login ", StringItem.BUTTON);
        backBtn.setLayout(Item.LAYOUT_CENTER | Item.LAYOUT_NEWLINE_BEFORE | Item.LAYOUT_NEWLINE_AFTER);
        backBtn.setDefaultCommand(cmdBack);
        backBtn.setItemCommandListener(this);
        append(backBtn);
        
        addCommand(cmdSendCode);
        addCommand(cmdResetPassword);
        addCommand(cmdBack);
        setCommandListener(this);
    }
    
    /**
     * Same routing as the Displayable listener below; keep the two in step when adding commands.
     */
    public void commandAction(Command c, Item item) {
        if (c == cmdSendCode) doSendCode();
        else if (c == cmdResetPassword) doResetPassword();
        else if (c == cmdBack) midlet.showLoginScreen();
    }
    
    public void commandAction(Command c, Displayable d) {
        if (c == cmdSendCode) doSendCode();
        else if (c == cmdResetPassword) doResetPassword();
        else if (c == cmdBack) midlet.showLoginScreen();
    }
    
    private void doSendCode() {
        final String email = txtEmail.getString().trim();
        
        if (email.length() < 5) {
            lblStatus.setText("Please enter a valid email address.");
            return;
        }
        
        lblStatus.setText("Sending reset code...");
        ApiClient.forgotPassword(email, new ApiCallback() {
            public void onSuccess(JsonValue result, JsonObject raw) {
                // The form stays put and the email field keeps its text; the user fills in step 2
                // on the same screen.
                lblStatus.setText("Reset code sent! Check your inbox.");
            }
            public void onError(String error, String msg) {
                lblStatus.setText(msg != null ? msg : "Failed to send code.");
            }
        });
    }
    
    private void doResetPassword() {
        // Step 2 sends only the code and the new password; the email from step 1 is not part of
        // this request.
        final String token = txtToken.getString().trim();
        final String newPassword = txtNewPassword.getString().trim();
        
        // The length check runs after trimming, so "  abc12 " becomes "abc12" (5 characters) and
        // is rejected.
        if (token.length() == 0 || newPassword.length() < 6) {
            lblStatus.setText("Enter the reset code and a new password (min 6 chars).");
            return;
        }
        
        lblStatus.setText("Resetting password...");
        ApiClient.resetPassword(token, newPassword, new ApiCallback() {
            public void onSuccess(JsonValue result, JsonObject raw) {
                // No screen change on success; the user goes back with the Back to Login button or
                // command.
                lblStatus.setText("Password reset successfully! Please login.");
            }
            public void onError(String error, String msg) {
                lblStatus.setText(msg != null ? msg : "Reset failed.");
            }
        });
    }
}
