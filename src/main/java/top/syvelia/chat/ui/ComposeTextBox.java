/*
 * Collects a message of up to 500 characters in a full-screen text box, then hands it to the chat
 * canvas along with the id of the message being answered. The title is built once, during
 * construction, from the reply data. Send and Cancel both end by showing the same ChatCanvas
 * again, so this box never outlives one compose action.
 */
package top.syvelia.chat.ui;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import top.syvelia.chat.OSChatMIDlet;

/**
 * A text input box (like SMS compose screen) for typing and sending messages.
 */
public class ComposeTextBox extends TextBox implements CommandListener {
    
    private OSChatMIDlet midlet;
    private ChatCanvas chatCanvas;
    /**
     * Id of the message being answered; zero or below means a new message. It is passed to
     * sendTextMessage unchanged either way.
     */
    private int replyToId;
    
    private Command cmdSend;
    private Command cmdCancel;
    
    public ComposeTextBox(OSChatMIDlet midlet, ChatCanvas chatCanvas, int replyToId, String replyAuthor, String replySnippet) {
        super(formatTitle(replyToId, replyAuthor, replySnippet), "", 500, TextField.ANY);
        this.midlet = midlet;
        this.chatCanvas = chatCanvas;
        this.replyToId = replyToId;
        
        cmdSend = new Command("Send", Command.OK, 1);
        cmdCancel = new Command("Cancel", Command.BACK, 2);
        
        addCommand(cmdSend);
        addCommand(cmdCancel);
        setCommandListener(this);
    }
    
    /**
     * Static because super() calls it before any field is set. Example: id 7, author "admin", a
     * 27-character snippet gives a 15-character snippet plus "...", 39 characters in all, cut to
     * the first 32. With no author the title reads "Replying to #7".
     */
    private static String formatTitle(int replyToId, String replyAuthor, String replySnippet) {
        if (replyToId <= 0) return "New Message";
        StringBuffer title = new StringBuffer("Replying to ");
        if (replyAuthor != null && replyAuthor.length() > 0) title.append(replyAuthor);
        else title.append("#").append(replyToId);
        if (replySnippet != null && replySnippet.length() > 0) {
            title.append(": \"");
            String s = replySnippet;
            if (s.length() > 15) s = s.substring(0, 15) + "...";
            title.append(s).append("\"");
        }
        String result = title.toString();
        if (result.length() > 32) result = result.substring(0, 32);
        return result;
    }
    
    public void commandAction(Command c, Displayable d) {
        if (c == cmdSend) {
            // Input is trimmed, so whitespace-only text sends nothing, yet the user is still
            // returned to the canvas.
            String text = getString().trim();
            if (text.length() > 0) {
                chatCanvas.sendTextMessage(text, replyToId);
            }
            Display.getDisplay(midlet).setCurrent(chatCanvas);
        } else if (c == cmdCancel) {
            Display.getDisplay(midlet).setCurrent(chatCanvas);
        }
    }
}
