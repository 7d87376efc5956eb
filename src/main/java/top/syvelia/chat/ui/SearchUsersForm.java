/*
 * Lets a signed-in user search for other users and act on one hit. A query from the text field
 * goes through doSearch to ApiClient.searchUsers, and the callback rebuilds the results list and
 * the resultUsers vector side by side, so a list index maps straight to a FriendItem. Open Chat
 * and View Profile read the selected index, check it against that vector, and pass the user's id,
 * username or name to the midlet. Back returns to the main screen.
 */
package top.syvelia.chat.ui;

import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import top.syvelia.chat.OSChatMIDlet;
import top.syvelia.chat.json.JsonArray;
import top.syvelia.chat.json.JsonObject;
import top.syvelia.chat.json.JsonValue;
import top.syvelia.chat.model.FriendItem;
import top.syvelia.chat.net.ApiCallback;
import top.syvelia.chat.net.ApiClient;

public class SearchUsersForm extends Form implements CommandListener, ItemCommandListener {
    private OSChatMIDlet midlet;
    
    private TextField txtQuery;
    private StringItem lblStatus;
    private ChoiceGroup choiceResults;
    /**
     * Holds one FriendItem per row of choiceResults, in the same order; the two are only filled
     * together, so row i and element i always describe the same user.
     */
    private Vector resultUsers = new Vector();
    
    private Command cmdSearch;
    private Command cmdChat;
    private Command cmdProfile;
    private Command cmdBack;
    
    public SearchUsersForm(OSChatMIDlet midlet) {
        super("Search Users");
        this.midlet = midlet;
        
        StringItem lblTitle = new StringItem(null, "Find People\n", Item.PLAIN);
        lblTitle.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE));
        lblTitle.setLayout(Item.LAYOUT_CENTER | Item.LAYOUT_NEWLINE_AFTER);
        append(lblTitle);
        
        txtQuery = new TextField("Enter name or @username", "", 30, TextField.ANY);
        append(txtQuery);
        
        cmdSearch = new Command("Search", Command.OK, 1);
        cmdChat = new Command("Open Chat", Command.ITEM, 2);
        cmdProfile = new Command("View Profile", Command.ITEM, 3);
        cmdBack = new Command("Back", Command.BACK, 4);
        
        StringItem btnSearch = new StringItem(null, " Search Users ", Item.BUTTON);
        btnSearch.setLayout(Item.LAYOUT_CENTER | Item.LAYOUT_NEWLINE_BEFORE | Item.LAYOUT_NEWLINE_AFTER);
        // Pressing the in-form button fires cmdSearch through the item listener, which is why the
        // item overload of commandAction handles only search.
        btnSearch.setDefaultCommand(cmdSearch);
        btnSearch.setItemCommandListener(this);
        append(btnSearch);
        
        lblStatus = new StringItem("", "Type at least 2 characters.");
        append(lblStatus);
        
        choiceResults = new ChoiceGroup("Results", ChoiceGroup.EXCLUSIVE);
        append(choiceResults);
        
        addCommand(cmdSearch);
        addCommand(cmdChat);
        addCommand(cmdProfile);
        addCommand(cmdBack);
        setCommandListener(this);
    }
    
    public void commandAction(Command c, Item item) {
        if (c == cmdSearch) doSearch();
    }
    
    public void commandAction(Command c, Displayable d) {
        if (c == cmdSearch) {
            doSearch();
        } else if (c == cmdChat) {
            openSelectedChat();
        } else if (c == cmdProfile) {
            openSelectedProfile();
        } else if (c == cmdBack) {
            midlet.showMainScreen();
        }
    }
    
    private void doSearch() {
        // The query is trimmed before the length check, so " a " counts as one character and is
        // rejected without a network call.
        String q = txtQuery.getString().trim();
        if (q.length() < 2) {
            lblStatus.setText("Query must be at least 2 characters.");
            return;
        }
        
        lblStatus.setText("Searching...");
        
        ApiClient.searchUsers(q, new ApiCallback() {
            public void onSuccess(JsonValue data, JsonObject full) {
                // Both lists are cleared only on success, so a failed search leaves the previous
                // results selectable.
                choiceResults.deleteAll();
                resultUsers.removeAllElements();
                
                if (data != null && data.isArray()) {
                    JsonArray arr = data.asArray();
                    for (int i = 0; i < arr.size(); i++) {
                        JsonObject uObj = arr.getObject(i);
                        // Array entries that are not objects are skipped before anything is added,
                        // which keeps list rows and vector elements aligned.
                        if (uObj != null) {
                            FriendItem u = FriendItem.fromJson(uObj);
                            resultUsers.addElement(u);
                            // Each row shows the display name followed by the handle; a user with
                            // display name X and username x appears as X (@x).
                            String label = u.getDisplayName() + " (@" + u.username + ")";
                            choiceResults.append(label, null);
                        }
                    }
                }
                
                if (resultUsers.isEmpty()) {
                    lblStatus.setText("No users found.");
                } else {
                    lblStatus.setText("Found " + resultUsers.size() + " user(s). Select & choose Chat or Profile.");
                }
            }
            
            public void onError(String code, String message) {
                // A null message from the API falls back to a fixed text, so the label is never
                // set to null.
                lblStatus.setText(message != null ? message : "Search failed.");
            }
        });
    }
    
    private void openSelectedChat() {
        int idx = choiceResults.getSelectedIndex();
        // getSelectedIndex gives -1 when the list is empty, and the upper bound guards against a
        // row with no matching vector element; in either case only the status text changes.
        if (idx < 0 || idx >= resultUsers.size()) {
            lblStatus.setText("Please select a user from the results.");
            return;
        }
        
        FriendItem u = (FriendItem) resultUsers.elementAt(idx);
        // Opening a chat needs the numeric id plus both name forms, while the profile view below
        // is looked up by username alone.
        midlet.openDmChat(u.id, u.username, u.name);
    }
    
    private void openSelectedProfile() {
        int idx = choiceResults.getSelectedIndex();
        if (idx < 0 || idx >= resultUsers.size()) {
            lblStatus.setText("Please select a user from the results.");
            return;
        }
        
        FriendItem u = (FriendItem) resultUsers.elementAt(idx);
        midlet.showUserProfile(u.username);
    }
}
