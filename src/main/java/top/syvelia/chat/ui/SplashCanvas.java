/*
 * Shows a branded start screen while asking the server whether the app may run, then moves on to
 * the main or login screen. start resets the status, removes every command, repaints and calls
 * ApiClient.checkAppStatus. The callback either sets an error status with the commands allowed for
 * that case, or calls proceedNext, which picks the screen from Storage.isLoggedIn. paint draws the
 * backdrop, logo, titles and the current statusText, tinted while hasError is set. commandAction
 * maps Retry back to start, Skip to proceedNext and Exit to the midlet.
 */
package top.syvelia.chat.ui;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import top.syvelia.chat.OSChatMIDlet;
import top.syvelia.chat.json.JsonObject;
import top.syvelia.chat.json.JsonValue;
import top.syvelia.chat.net.ApiCallback;
import top.syvelia.chat.net.ApiClient;
import top.syvelia.chat.storage.Storage;

public class SplashCanvas extends Canvas implements CommandListener {
    private OSChatMIDlet midlet;
    private String statusText = "Connecting...";
    /**
     * Set by every failure path and cleared by start; paint uses it only to change the status text
     * colour.
     */
    private boolean hasError = false;
    
    private Command cmdRetry;
    private Command cmdSkip;
    private Command cmdExit;
    
    public SplashCanvas(OSChatMIDlet midlet) {
        this.midlet = midlet;
        cmdRetry = new Command("Retry", Command.OK, 1);
        cmdSkip = new Command("Skip", Command.SCREEN, 2);
        cmdExit = new Command("Exit", Command.EXIT, 3);
        // Commands are created here but added only once a check fails, so no command is shown
        // while the check runs.
        setCommandListener(this);
    }
    
    public void start() {
        statusText = "Checking status...";
        hasError = false;
        // Removing all three first means a retry starts with a bare screen, and the failure that
        // follows adds only its own commands.
        removeCommand(cmdRetry);
        removeCommand(cmdSkip);
        removeCommand(cmdExit);
        repaint();
        
        ApiClient.checkAppStatus(new ApiCallback() {
            public void onSuccess(JsonValue data, JsonObject full) {
                if (data != null && data.isObject()) {
                    JsonObject obj = data.asObject();
                    // Each flag is read from its long key when present and from a short key
                    // otherwise; if both keys are missing, the flag is false.
                    boolean maintenance = obj.has("maintenance") 
                        ? obj.getBoolean("maintenance", false) 
                        : obj.getBoolean("m", false);
                    if (maintenance) {
                        String msg = obj.has("maintenance_message") 
                            ? obj.getString("maintenance_message", "Service under maintenance.") 
                            : obj.getString("mmg", "Service under maintenance.");
                        statusText = "Maintenance: " + (msg != null ? msg : "Service maintenance");
                        hasError = true;
                        // Maintenance and a required update offer only Exit, with no Retry or
                        // Skip, so the user cannot get past either block.
                        addCommand(cmdExit);
                        repaint();
                        return;
                    }
                    boolean updateRequired = obj.has("update_required") 
                        ? obj.getBoolean("update_required", false) 
                        : obj.getBoolean("upr", false);
                    if (updateRequired) {
                        statusText = "App update required!";
                        hasError = true;
                        addCommand(cmdExit);
                        repaint();
                        return;
                    }
                }
                // A missing or non-object payload is treated as no block, and the app proceeds.
                proceedNext();
            }
            
            public void onError(String code, String message) {
                statusText = message != null ? message : "Network error";
                hasError = true;
                // A network or API error, unlike a block, also offers Retry and Skip.
                addCommand(cmdRetry);
                addCommand(cmdSkip);
                addCommand(cmdExit);
                repaint();
            }
        });
    }
    
    private void proceedNext() {
        if (Storage.isLoggedIn()) {
            midlet.showMainScreen();
        } else {
            midlet.showLoginScreen();
        }
    }
    
    protected void paint(Graphics g) {
        int w = getWidth();
        int h = getHeight();
        
        // Blue backdrop with darker lower bands
        g.setColor(0x0066FF);
        g.fillRect(0, 0, w, h);
        
        g.setColor(0x0052CC);
        // Bands scale with height: for h = 320 the darker band starts at y 213, the bottom bar at
        // 290, the status line at 223 and the footer at 304.
        g.fillRect(0, h * 2 / 3, w, h / 3);
        
        g.setColor(0x003D99);
        g.fillRect(0, h - 30, w, 30);
        
        // 1. Draw logo, or a placeholder bubble if it cannot be loaded
        Image logo = null;
        try {
            // The logo is loaded on every repaint; if loading fails, a white rounded box of 32 by
            // 26 pixels stands in at about the same spot.
            logo = Image.createImage("/oschat_logo.png");
        } catch (Exception e) {}
        
        if (logo != null) {
            g.drawImage(logo, (w - logo.getWidth()) / 2, h / 4 - 24, Graphics.TOP | Graphics.LEFT);
        } else {
            int bubbleSize = 32;
            int bx = (w - bubbleSize) / 2;
            int by = h / 4 - 20;
            g.setColor(0xFFFFFF);
            g.fillRoundRect(bx, by, bubbleSize, bubbleSize - 6, 8, 8);
        }
        
        // 2. App Name
        g.setColor(0xFFFFFF);
        Font boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
        g.setFont(boldFont);
        String appName = "OS Chat";
        g.drawString(appName, (w - boldFont.stringWidth(appName)) / 2, h / 2 - 10, Graphics.TOP | Graphics.LEFT);
        
        // 3. Subtitle
        Font smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        g.setFont(smallFont);
        g.setColor(0xCCDDFF);
        String sub = "SyveLia Messenger";
        g.drawString(sub, (w - smallFont.stringWidth(sub)) / 2, h / 2 - 10 + boldFont.getHeight() + 8, Graphics.TOP | Graphics.LEFT);
        
        g.setColor(0xAABBDD);
        String sub2 = "for Java Phones";
        g.drawString(sub2, (w - smallFont.stringWidth(sub2)) / 2, h / 2 - 10 + boldFont.getHeight() + 22, Graphics.TOP | Graphics.LEFT);
        
        // 4. Status text, truncated if too wide
        g.setColor(hasError ? 0xFFAAAA : 0xFFFFFF);
        g.setFont(smallFont);
        if (smallFont.stringWidth(statusText) > w - 20) {
            // Text wider than the screen minus 20 pixels is cut to its first 30 characters plus an
            // ellipsis, so a 45-character message is drawn as 30 characters followed by "...".
            String shortText = statusText.substring(0, Math.min(30, statusText.length())) + "...";
            g.drawString(shortText, (w - smallFont.stringWidth(shortText)) / 2, h * 2 / 3 + 10, Graphics.TOP | Graphics.LEFT);
        } else {
            g.drawString(statusText, (w - smallFont.stringWidth(statusText)) / 2, h * 2 / 3 + 10, Graphics.TOP | Graphics.LEFT);
        }
        
        g.setColor(0x6688AA);
        String footer = "v1.0.1 | chat.example";
        g.drawString(footer, (w - smallFont.stringWidth(footer)) / 2, h - 16, Graphics.TOP | Graphics.LEFT);
    }
    
    public void commandAction(Command c, Displayable d) {
        if (c == cmdRetry) {
            start();
        } else if (c == cmdSkip) {
            proceedNext();
        } else if (c == cmdExit) {
            midlet.exitApp();
        }
    }
}
