/*
 * Signs the user in. The form checks that both fields are filled, then calls ApiClient.login. On
 * success it pulls a token and user from the response, saves them through Storage.saveAuth, and
 * asks the MIDlet for the main screen; any other outcome leaves an explanation in the status
 * label. Buttons and menu commands open the register, forgot-password and settings screens through
 * the MIDlet.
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
 * Login screen for OS Chat Java ME.
 * Username/email + password fields, login via ApiClient.login().
 */
public class LoginForm extends Form implements CommandListener, ItemCommandListener {

    private OSChatMIDlet midlet;
    
    private TextField txtUsername;
    private TextField txtPassword;
    /**
     * The only feedback channel on this form: validation errors, progress and server messages all
     * overwrite it.
     */
    private StringItem lblStatus;
    
    private Command cmdLogin;
    private Command cmdRegister;
    private Command cmdForgot;
    private Command cmdSettings;
    private Command cmdExit;
    
    public LoginForm(OSChatMIDlet midlet) {
        super("OS Chat - Login");
        this.midlet = midlet;
        
        // Try to load logo
        try {
            Image logo = Image.createImage("/oschat_logo.png");
            ImageItem imgItem = new ImageItem(null, logo, Item.LAYOUT_CENTER | Item.LAYOUT_NEWLINE_AFTER, "OS Chat");
            append(imgItem);
        } catch (Exception e) {
            // Logo not available, skip
        }
        
        // Title
        StringItem lblTitle = new StringItem(null, "OS Chat\n", StringItem.PLAIN);
        lblTitle.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE));
        lblTitle.setLayout(Item.LAYOUT_CENTER | Item.LAYOUT_NEWLINE_AFTER);
        append(lblTitle);
        
        StringItem lblSubtitle = new StringItem(null, 
                "SyveLia Messenger for Java Phones\nSign in to connect with friends\n",
                StringItem.PLAIN);
        lblSubtitle.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        lblSubtitle.setLayout(Item.LAYOUT_CENTER | Item.LAYOUT_NEWLINE_AFTER);
        append(lblSubtitle);
        
        // Username/Email field
        txtUsername = new TextField("Username or Email", "", 50, TextField.ANY);
        append(txtUsername);
        
        // Password field
        txtPassword = new TextField("Password", "", 50, TextField.PASSWORD);
        append(txtPassword);
        
        // Status label
        lblStatus = new StringItem("", "");
        append(lblStatus);
        
        // Commands
        cmdLogin = new Command("Login", Command.OK, 1);
        cmdRegister = new Command("Register", Command.SCREEN, 2);
        cmdForgot = new Command("Forgot Password", Command.SCREEN, 3);
        cmdSettings = new Command("Settings", Command.SCREEN, 4);
        cmdExit = new Command("Exit", Command.EXIT, 5);
        
        // Register link
        StringItem lnkRegister = new StringItem(null, "  Create New Account  ", StringItem.BUTTON);
        lnkRegister.setLayout(Item.LAYOUT_CENTER | Item.LAYOUT_NEWLINE_BEFORE | Item.LAYOUT_NEWLINE_AFTER);
        lnkRegister.setDefaultCommand(cmdRegister);
        lnkRegister.setItemCommandListener(this);
        append(lnkRegister);
        
        StringItem lnkForgot = new StringItem(null, "  Forgot Password?  ", StringItem.BUTTON);
        lnkForgot.setLayout(Item.LAYOUT_CENTER | Item.LAYOUT_NEWLINE_BEFORE | Item.LAYOUT_NEWLINE_AFTER);
        lnkForgot.setDefaultCommand(cmdForgot);
        lnkForgot.setItemCommandListener(this);
        append(lnkForgot);
        
        // Settings button
        StringItem lnkSettings = new StringItem(null, "  App Settings  ", StringItem.BUTTON);
        lnkSettings.setLayout(Item.LAYOUT_CENTER | Item.LAYOUT_NEWLINE_BEFORE | Item.LAYOUT_NEWLINE_AFTER);
        lnkSettings.setDefaultCommand(cmdSettings);
        lnkSettings.setItemCommandListener(this);
        append(lnkSettings);
        
        addCommand(cmdLogin);
        addCommand(cmdRegister);
        addCommand(cmdForgot);
        addCommand(cmdSettings);
        addCommand(cmdExit);
        setCommandListener(this);
    }
    
    /**
     * Only the three link buttons have item commands, so Login and Exit are handled solely by the
     * Displayable listener below.
     */
    public void commandAction(Command c, Item item) {
        if (c == cmdRegister) {
            midlet.showRegisterScreen();
        } else if (c == cmdForgot) {
            midlet.showForgotPasswordScreen();
        } else if (c == cmdSettings) {
            midlet.showSettingsScreen(true);
        }
    }
    
    public void commandAction(Command c, Displayable d) {
        if (c == cmdLogin) {
            doLogin();
        } else if (c == cmdRegister) {
            midlet.showRegisterScreen();
        } else if (c == cmdForgot) {
            midlet.showForgotPasswordScreen();
        } else if (c == cmdSettings) {
            midlet.showSettingsScreen(true);
        } else if (c == cmdExit) {
            midlet.exitApp();
        }
    }
    
    private void doLogin() {
        final String username = txtUsername.getString().trim();
        // The password is trimmed like the username, so leading and trailing spaces never reach
        // the server.
        final String password = txtPassword.getString().trim();
        
        if (username.length() == 0 || password.length() == 0) {
            lblStatus.setText("Username and password required.");
            return;
        }
        
        lblStatus.setText("Logging in...");
        
        ApiClient.login(username, password, new ApiCallback() {
            public void onSuccess(JsonValue result, JsonObject raw) {
                if (result != null && result.isObject()) {
                    JsonObject resp = result.asObject();
                    // Accept short keys (tok, u) as well as long ones (token, user)
                    String token = resp.has("tok") ? resp.getString("tok", "") : resp.getString("token", "");
                    JsonObject userObj = resp.has("u") ? resp.getObject("u") : resp.getObject("user");
                    User user = User.fromJson(userObj);
                    
                    // All three must hold: a non-empty token, a parsed user, and a positive id.
                    // Otherwise nothing is saved and the user stays on this form.
                    if (token.length() > 0 && user != null && user.id > 0) {
                        // Credentials are stored before the main screen is requested; a failed
                        // check never reaches either call.
                        Storage.saveAuth(token, user.id, user.username, user.name);
                        midlet.showMainScreen();
                    } else {
                        lblStatus.setText("Login failed: invalid response");
                    }
                } else {
                    lblStatus.setText("Login failed: invalid response");
                }
            }
            
            // The server message is preferred. The error argument is not shown, and a null msg
            // falls back to a generic text.
            public void onError(String error, String msg) {
                lblStatus.setText(msg != null ? msg : "Login failed.");
            }
        });
    }
}
