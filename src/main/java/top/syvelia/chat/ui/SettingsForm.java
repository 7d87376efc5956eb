/*
 * Shows and edits the stored alert preferences and server address, plus read-only version and
 * device information. The constructor seeds each control from the static Storage fields. Save
 * copies the values back and calls Storage.saveSettings. Both Save and Back then return to the
 * login screen or the main screen, depending on the fromLogin flag given at construction.
 */
package top.syvelia.chat.ui;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import top.syvelia.chat.OSChatMIDlet;
import top.syvelia.chat.storage.Storage;

public class SettingsForm extends Form implements CommandListener {
    private OSChatMIDlet midlet;
    /**
     * Chooses where both commands lead, so the form can be opened either before or after sign-in.
     */
    private boolean fromLogin;
    
    private ChoiceGroup choiceVibrate;
    private ChoiceGroup choiceSound;
    private TextField fieldServer;
    
    private Command cmdSave;
    private Command cmdBack;
    
    public SettingsForm(OSChatMIDlet midlet, boolean fromLogin) {
        super("Settings");
        this.midlet = midlet;
        this.fromLogin = fromLogin;
        
        try {
            // A missing or unreadable logo resource is ignored and the form is built without it.
            Image logo = Image.createImage("/syvelia_logo.png");
            ImageItem img = new ImageItem(null, logo, ImageItem.LAYOUT_CENTER | ImageItem.LAYOUT_NEWLINE_AFTER, "SyveLia");
            append(img);
        } catch (Exception e) {}
        
        StringItem lblTitle = new StringItem(null, "App Settings\n", Item.PLAIN);
        lblTitle.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE));
        lblTitle.setLayout(Item.LAYOUT_CENTER | Item.LAYOUT_NEWLINE_AFTER);
        append(lblTitle);
        
        // Notifications section
        StringItem lblAlerts = new StringItem(null, "Notifications\n", Item.PLAIN);
        lblAlerts.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
        append(lblAlerts);
        
        // Each toggle is a one-item MULTIPLE group, so it shows as a checkbox whose index 0 maps
        // to one boolean.
        choiceVibrate = new ChoiceGroup("", ChoiceGroup.MULTIPLE);
        choiceVibrate.append("Vibrate Alert", null);
        choiceVibrate.setSelectedIndex(0, Storage.vibrateAlert);
        
        choiceSound = new ChoiceGroup("", ChoiceGroup.MULTIPLE);
        choiceSound.append("Sound Alert", null);
        choiceSound.setSelectedIndex(0, Storage.soundAlert);
        
        append(choiceVibrate);
        append(choiceSound);
        
        // Server configuration section
        StringItem lblNetwork = new StringItem(null, "\nNetwork\n", Item.PLAIN);
        lblNetwork.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
        append(lblNetwork);
        
        fieldServer = new TextField("Server URL", Storage.serverUrl, 100, TextField.URL);
        append(fieldServer);
        
        // About section
        StringItem lblAbout = new StringItem(null, "\nAbout OS Chat\n", Item.PLAIN);
        lblAbout.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
        append(lblAbout);
        
        StringItem lblVer = new StringItem("Version", "OS Chat v1.0.1");
        StringItem lblPlat = new StringItem("Platform", "SyveLia (chat.example)");
        // Falls back to a fixed label when the device reports no platform property or an empty
        // one.
        String plat = System.getProperty("microedition.platform");
        if (plat == null || plat.length() == 0) plat = "Java ME";
        StringItem lblDev = new StringItem("Device", plat);
        
        append(lblVer);
        append(lblPlat);
        append(lblDev);
        
        cmdSave = new Command("Save", Command.OK, 1);
        cmdBack = new Command("Back", Command.BACK, 2);
        addCommand(cmdSave);
        addCommand(cmdBack);
        setCommandListener(this);
    }
    
    public void commandAction(Command c, Displayable d) {
        if (c == cmdSave) {
            // Values are written to Storage only on Save; Back leaves them as they were and
            // discards the edits.
            Storage.vibrateAlert = choiceVibrate.isSelected(0);
            Storage.soundAlert = choiceSound.isSelected(0);
            if (fieldServer != null) {
                String u = fieldServer.getString();
                // A blank field keeps the current server URL rather than storing an empty one.
                if (u != null && u.trim().length() > 0) {
                    u = u.trim();
                    // Only one trailing slash is dropped: a value ending in a single slash is
                    // stored without it, while one ending in two slashes keeps one.
                    if (u.endsWith("/")) {
                        u = u.substring(0, u.length() - 1);
                    }
                    Storage.serverUrl = u;
                }
            }
            // Called before switching screens, so it sees the values just assigned above.
            Storage.saveSettings();
            if (fromLogin) {
                midlet.showLoginScreen();
            } else {
                midlet.showMainScreen();
            }
        } else if (c == cmdBack) {
            if (fromLogin) {
                midlet.showLoginScreen();
            } else {
                midlet.showMainScreen();
            }
        }
    }
}
