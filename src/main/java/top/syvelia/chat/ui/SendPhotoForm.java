/*
 * Uploads an image file from device storage as a chat message and then returns to the chat. The
 * form is bound at construction to one ChatCanvas, chat type and target id. doUpload checks the
 * path, then a worker thread reads the whole file through the Generic Connection Framework into
 * memory, derives a file name and passes the bytes to ApiClient.sendImageMessage. Success reloads
 * the canvas messages and shows the canvas; failure keeps the user on this form with the reason in
 * lblStatus. Cancel goes back to the canvas unchanged.
 */
package top.syvelia.chat.ui;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.InputConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import top.syvelia.chat.OSChatMIDlet;
import top.syvelia.chat.json.JsonObject;
import top.syvelia.chat.json.JsonValue;
import top.syvelia.chat.net.ApiCallback;
import top.syvelia.chat.net.ApiClient;

public class SendPhotoForm extends Form implements CommandListener, ItemCommandListener {
    private OSChatMIDlet midlet;
    private ChatCanvas chatCanvas;
    private String chatType;
    private int targetId;
    
    private TextField txtPath;
    private TextField txtCaption;
    private StringItem lblStatus;
    
    private Command cmdSend;
    private Command cmdBack;
    
    public SendPhotoForm(OSChatMIDlet midlet, ChatCanvas chatCanvas, String chatType, int targetId) {
        super("Send Photo");
        this.midlet = midlet;
        this.chatCanvas = chatCanvas;
        this.chatType = chatType;
        this.targetId = targetId;
        
        StringItem lblTitle = new StringItem(null, "Send Photo\n", Item.PLAIN);
        lblTitle.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
        append(lblTitle);
        
        StringItem lblHint = new StringItem(null, "Enter memory card path (e.g. file:///E:/photo.jpg or file:///root1/photo.jpg):\n", Item.PLAIN);
        lblHint.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        append(lblHint);
        
        // The field starts filled with an example path and uses URL input, and its 150-character
        // limit bounds the longest path that can be entered.
        txtPath = new TextField("Photo Path", "file:///E:/photo.jpg", 150, TextField.URL);
        append(txtPath);
        
        txtCaption = new TextField("Caption (Optional)", "", 150, TextField.ANY);
        append(txtCaption);
        
        lblStatus = new StringItem("", "");
        append(lblStatus);
        
        cmdSend = new Command("Upload & Send", Command.OK, 1);
        cmdBack = new Command("Cancel", Command.BACK, 2);
        
        StringItem btnSend = new StringItem(null, " Upload & Send ", Item.BUTTON);
        btnSend.setLayout(Item.LAYOUT_CENTER | Item.LAYOUT_NEWLINE_BEFORE);
        btnSend.setDefaultCommand(cmdSend);
        btnSend.setItemCommandListener(this);
        append(btnSend);
        
        addCommand(cmdSend);
        addCommand(cmdBack);
        setCommandListener(this);
    }
    
    public void commandAction(Command c, Item item) {
        if (c == cmdSend) doUpload();
    }
    
    public void commandAction(Command c, Displayable d) {
        if (c == cmdSend) {
            doUpload();
        } else if (c == cmdBack) {
            Display.getDisplay(midlet).setCurrent(chatCanvas);
        }
    }
    
    private void doUpload() {
        // Both fields are captured as final locals, so the worker thread uses the values present
        // when the command fired, not later edits.
        final String path = txtPath.getString().trim();
        final String caption = txtCaption.getString().trim();
        
        // Only an empty path is rejected here; a wrong or missing file is reported later by the
        // read step.
        if (path.length() == 0) {
            lblStatus.setText("Please enter a photo path.");
            return;
        }
        
        lblStatus.setText("Reading file...");
        
        // Read the file and upload it on a separate thread
        new Thread(new Runnable() {
            public void run() {
                byte[] imageData = null;
                String filename = "photo.jpg";
                InputConnection ic = null;
                InputStream is = null;
                try {
                    ic = (InputConnection) Connector.open(path, Connector.READ);
                    is = ic.openInputStream();
                    // The file is buffered in full in 1024-byte chunks, so memory use grows with
                    // file size and the byte count is known only after the loop.
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    byte[] buf = new byte[1024];
                    int len;
                    while ((len = is.read(buf)) != -1) {
                        baos.write(buf, 0, len);
                    }
                    imageData = baos.toByteArray();
                    
                    // Extract filename from path
                    int lastSlash = path.lastIndexOf('/');
                    // The name is the text after the last slash, so a path ending in /pic.jpg
                    // sends pic.jpg; a path with no slash, or one ending in a slash, keeps the
                    // default photo.jpg.
                    if (lastSlash >= 0 && lastSlash < path.length() - 1) {
                        filename = path.substring(lastSlash + 1);
                    }
                } catch (Throwable t) {
                    // Any failure opening or reading the file, including a SecurityException when
                    // access is denied, ends the thread here with the exception's message or a
                    // fixed fallback.
                    lblStatus.setText("Cannot open file: " + (t.getMessage() != null ? t.getMessage() : "File not found or permission denied"));
                    return;
                } finally {
                    // Closed whether the read worked or not.
                    try {
                        if (is != null) is.close();
                        if (ic != null) ic.close();
                    } catch (IOException e) {
                    }
                }
                
                if (imageData == null || imageData.length == 0) {
                    lblStatus.setText("File is empty.");
                    return;
                }
                
                // Size is shown by integer division, so 1500 bytes appears as 1 KB and anything
                // under 1024 bytes as 0 KB.
                lblStatus.setText("Uploading (" + (imageData.length / 1024) + " KB)...");
                
                ApiClient.sendImageMessage(chatType, targetId, caption, 0, filename, imageData, new ApiCallback() {
                    public void onSuccess(JsonValue data, JsonObject full) {
                        // Reloading before showing the canvas makes the new image message appear
                        // in the conversation.
                        chatCanvas.loadMessages(0);
                        Display.getDisplay(midlet).setCurrent(chatCanvas);
                    }
                    
                    public void onError(String code, String message) {
                        // When there is no message, the error code is shown instead.
                        lblStatus.setText("Upload failed: " + (message != null ? message : code));
                    }
                });
            }
        }).start();
    }
}
