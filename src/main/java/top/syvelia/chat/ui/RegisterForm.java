/*
 * Creates an account. The form checks four fields locally, then calls ApiClient.register. If the
 * response already carries a valid token and user, it saves them and opens the main screen, just
 * as LoginForm does after a login. Otherwise it leaves a prompt to log in manually. Back, from the
 * button or the menu, returns to the login screen.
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
import top.syvelia.chat.model.User;
import top.syvelia.chat.net.ApiCallback;
import top.syvelia.chat.net.ApiClient;
import top.syvelia.chat.storage.Storage;

/**
 * Registration screen - username, email, password, first name.
 * Uses ApiClient.register().
 */
public class RegisterForm extends Form implements CommandListener, ItemCommandListener {

    private OSChatMIDlet midlet;
    
    private TextField txtUsername;
    private TextField txtEmail;
    private TextField txtPassword;
    private TextField txtFirstName;
    /**
     * Holds the latest validation, progress or server message; each one replaces the previous.
     */
    private StringItem lblStatus;
    
    private Command cmdSubmit;
    private Command cmdBack;
    
    public RegisterForm(OSChatMIDlet midlet) {
        super("OS Chat - Register");
        this.midlet = midlet;
        
        // Logo
        try {
            Image logo = Image.createImage("/oschat_icon.png");
            append(new ImageItem(null, logo, Item.LAYOUT_CENTER | Item.LAYOUT_NEWLINE_AFTER, "OS Chat"));
        } catch (Exception e) {}
        
        StringItem title = new StringItem(null, "Create Account\n", StringItem.PLAIN);
        title.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE));
        title.setLayout(Item.LAYOUT_CENTER | Item.LAYOUT_NEWLINE_AFTER);
        append(title);
        
        StringItem subtitle = new StringItem(null, "Join OurSocial \u00e2\u20ac\u00a2 Free messaging\n", StringItem.PLAIN);
        subtitle.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        subtitle.setLayout(Item.LAYOUT_CENTER | Item.LAYOUT_NEWLINE_AFTER);
        append(subtitle);
        
        txtUsername = new TextField("Username (letters/digits/_)", "", 30, TextField.ANY);
        append(txtUsername);
        
        txtEmail = new TextField("Email Address", "", 50, TextField.EMAILADDR);
        append(txtEmail);
        
        txtPassword = new TextField("Password (min 6 chars)", "", 50, TextField.PASSWORD);
        append(txtPassword);
        
        txtFirstName = new TextField("First Name", "", 30, TextField.ANY);
        append(txtFirstName);
        
        lblStatus = new StringItem("", "");
        append(lblStatus);
        
        cmdSubmit = new Command("Register", Command.OK, 1);
        cmdBack = new Command("Back to Login", Command.BACK, 2);
        
        StringItem lnkLogin = new StringItem(null, " Already have an account? Login ", StringItem.BUTTON);
        lnkLogin.setLayout(Item.LAYOUT_CENTER | Item.LAYOUT_NEWLINE_BEFORE | Item.LAYOUT_NEWLINE_AFTER);
        lnkLogin.setDefaultCommand(cmdBack);
        lnkLogin.setItemCommandListener(this);
        append(lnkLogin);
        
        addCommand(cmdSubmit);
        addCommand(cmdBack);
        setCommandListener(this);
    }
    
    /**
     * The one link button carries only cmdBack, so Register is reached only from the menu command.
     */
    public void commandAction(Command c, Item item) {
        if (c == cmdBack) midlet.showLoginScreen();
    }
    
    public void commandAction(Command c, Displayable d) {
        if (c == cmdSubmit) doRegister();
        else if (c == cmdBack) midlet.showLoginScreen();
    }
    
    private void doRegister() {
        final String username = txtUsername.getString().trim();
        final String email = txtEmail.getString().trim();
        final String password = txtPassword.getString().trim();
        final String firstName = txtFirstName.getString().trim();
        
        // Lengths are checked after trimming: username at least 3, email at least 5, password at
        // least 6, first name non-empty. The username's characters are not checked here, despite
        // its label.
        if (username.length() < 3 || email.length() < 5 || password.length() < 6 || firstName.length() == 0) {
            lblStatus.setText("Please fill all required fields correctly.");
            return;
        }
        
        lblStatus.setText("Creating account...");
        
        ApiClient.register(username, email, password, firstName, new ApiCallback() {
            public void onSuccess(JsonValue result, JsonObject raw) {
                // Log in right away if the response carries a token and user
                if (result != null && result.isObject()) {
                    JsonObject resp = result.asObject();
                    // Same key handling as LoginForm: short keys when present, otherwise the long
                    // ones. Change both places together.
                    String token = resp.has("tok") ? resp.getString("tok", "") : resp.getString("token", "");
                    JsonObject userObj = resp.has("u") ? resp.getObject("u") : resp.getObject("user");
                    User user = User.fromJson(userObj);
                    
                    // Only a complete response signs the user in; the return skips the success
                    // prompt below.
                    if (token.length() > 0 && user != null && user.id > 0) {
                        Storage.saveAuth(token, user.id, user.username, user.name);
                        midlet.showMainScreen();
                        return;
                    }
                }
                // Reached when the result is not an object or any check fails. The form stays open
                // with its fields filled, and the user must go back and log in.
                lblStatus.setText("Registration successful! Please login.");
            }
            public void onError(String error, String msg) {
                // The server text is preferred; if msg is null the generic failure text is shown
                // instead.
                lblStatus.setText(msg != null ? msg : "Registration failed.");
            }
        });
    }
}
