/*
 * Main screen after login: a three-tab canvas for chats, people and settings that fetches lists
 * through ApiClient, paints them with a header, tab bar, content area and footer, and sends key,
 * pointer and command input to one shared set of handlers. currentTab picks which loader, painter
 * and handler branch runs. Each list keeps a selection index and a scroll offset, and the paint
 * methods move the offset so the selection stays visible. Loaders set a loading flag and a footer
 * status. Their callbacks then refill the Vector, clamp the selection and repaint. pointerPressed
 * repeats the layout sizes used by paint, so the two must change together.
 */
package top.syvelia.chat.ui;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import top.syvelia.chat.OSChatMIDlet;
import top.syvelia.chat.json.JsonArray;
import top.syvelia.chat.json.JsonObject;
import top.syvelia.chat.json.JsonValue;
import top.syvelia.chat.model.FriendItem;
import top.syvelia.chat.model.ThreadItem;
import top.syvelia.chat.net.ApiCallback;
import top.syvelia.chat.net.ApiClient;
import top.syvelia.chat.storage.Storage;

/**
 * Serves as its own CommandListener, so softkey commands and keypad keys end up in the same
 * handle* methods.
 */
public class MainCanvas extends Canvas implements CommandListener {
    /**
     * Host application, used to move to other screens (chat, search, profile, login) and to exit.
     */
    private OSChatMIDlet midlet;
    
    // State
    private int currentTab = 0; // 0=Chats, 1=People, 2=Settings
    
    // Chats
    private Vector threads = new Vector();
    /**
     * Index into threads. Load clamping and the scroll handlers keep it within 0..size-1, and it
     * stays 0 while the list is empty.
     */
    private int selectedThreadIndex = 0;
    /**
     * First visible chat row. paintChats recomputes it and handleJumpTop resets it. pointerPressed
     * reads it, so a tap maps to the rows that were last painted.
     */
    private int scrollOffset = 0;
    /**
     * Stops a second thread request while one is pending. Both onSuccess and onError clear it, so
     * a later refresh can run.
     */
    private boolean loadingThreads = false;
    
    // People
    private Vector people = new Vector();
    /**
     * Index into people, clamped the same way as selectedThreadIndex after each load.
     */
    private int selectedPeopleIndex = 0;
    /**
     * First visible people row, kept up to date by paintPeople.
     */
    private int peopleScrollOffset = 0;
    /**
     * One flag covers both sub-tabs, so only one people request, online or friends, runs at a
     * time; a request whose sub-tab was left meanwhile is dropped and the shown one loaded.
     */
    private boolean loadingPeople = false;
    /**
     * Chooses the endpoint in loadPeople and the underline in paintPeople. Left/right keys step
     * through it before they leave the People tab.
     */
    private int peopleSubTab = 0; // 0=Online, 1=Friends
    
    // Settings
    private String[] settingsItems = new String[7];
    /**
     * Matched to settingsItems by index, and paintSettings reads both with the same i, so the two
     * arrays must keep the same length and order.
     */
    private String[] settingsIcons = {"[V]", "[S]", "[@]", "[?]", "->", "=>", "[X]"};
    /**
     * Ranges 0..6 and is the case value that handleSettingClick switches on.
     */
    private int selectedSettingIndex = 0;
    /**
     * First visible settings row, kept up to date by paintSettings.
     */
    private int settingsScrollOffset = 0;
    
    // UI state
    private String statusMessage = "";
    /**
     * Sum of unreadCount over the loaded threads. It is rebuilt from zero on every successful
     * thread load and shown on the Chats tab label.
     */
    private int totalUnread = 0;
    
    // Cached small images
    private Image imgLogoSmall = null;
    /**
     * Stays null when the resource fails to load. paint checks for null and draws the header
     * without that image.
     */
    private Image imgSyveLiaSmall = null;
    
    // Commands
    private Command cmdOpen;
    private Command cmdRefresh;
    private Command cmdNewChat;
    private Command cmdLogout;
    private Command cmdExit;
    
    /**
     * Created once in the constructor and handed to every AvatarCache.getAvatar call made while
     * painting rows.
     */
    private Runnable repaintCallback;
    
    /**
     * Sets up icons, commands and settings labels only. No list is fetched here; fetching starts
     * in onShow or on a tab change.
     */
    public MainCanvas(OSChatMIDlet midlet) {
        this.midlet = midlet;
        
        // Load small icons for header
        try { imgLogoSmall = Image.createImage("/oschat_small.png"); } catch (Exception e) { imgLogoSmall = null; }
        try { imgSyveLiaSmall = Image.createImage("/syvelia_small.png"); } catch (Exception e) { imgSyveLiaSmall = null; }
        
        // Commands
        cmdOpen = new Command("Open", Command.ITEM, 1);
        // The key numbers in these labels match the '0' and '9' bindings in keyPressed.
        cmdRefresh = new Command("Refresh (0)", Command.SCREEN, 2);
        cmdNewChat = new Command("Search/New (9)", Command.SCREEN, 3);
        cmdLogout = new Command("Logout", Command.SCREEN, 4);
        cmdExit = new Command("Exit", Command.EXIT, 5);
        
        addCommand(cmdOpen);
        addCommand(cmdRefresh);
        addCommand(cmdNewChat);
        addCommand(cmdLogout);
        addCommand(cmdExit);
        // Every command below is routed through commandAction on this same object.
        setCommandListener(this);
        
        // Repaints the canvas once an avatar has been loaded
        repaintCallback = new Runnable() {
            public void run() {
                repaint();
            }
        };
        // Needed before the first paint because settingsItems starts full of nulls and
        // paintSettings draws each entry.
        updateSettingsItems();
    }
    
    /**
     * Builds the labels from Storage. Their index order has to match settingsIcons and the case
     * numbers in handleSettingClick. A null username shows as "User: @".
     */
    private void updateSettingsItems() {
        settingsItems[0] = Storage.vibrateAlert ? "Vibrate Alert: ON" : "Vibrate Alert: OFF";
        settingsItems[1] = Storage.soundAlert ? "Sound Alert: ON" : "Sound Alert: OFF";
        String uname = Storage.username != null ? Storage.username : "";
        settingsItems[2] = "User: @" + uname;
        settingsItems[3] = "Search Users";
        settingsItems[4] = "Logout";
        settingsItems[5] = "Logout All Devices";
        settingsItems[6] = "Exit";
    }
    
    /**
     * Loads only the current tab's list, and only when it is empty. Returning to this screen with
     * data already present keeps that data until a refresh.
     */
    public void onShow() {
        if (currentTab == 0 && threads.isEmpty()) {
            loadThreads();
        } else if (currentTab == 1 && people.isEmpty()) {
            loadPeople();
        }
        repaint();
    }
    
    /**
     * Does nothing while a thread load is pending. Otherwise it shows a footer status at once,
     * then rebuilds threads in the callback.
     */
    public void loadThreads() {
        if (loadingThreads) return;
        loadingThreads = true;
        statusMessage = "Loading chats...";
        repaint();
        
        // Asks for page 1 only. No later page is requested anywhere in this class.
        ApiClient.getThreads(1, new ApiCallback() {
            public void onSuccess(JsonValue data, JsonObject fullResponse) {
                loadingThreads = false;
                statusMessage = "";
                // The old list is cleared only on success. On error the previous threads stay
                // visible and the footer shows the error text instead.
                threads.removeAllElements();
                totalUnread = 0;
                // Null or non-array data leaves an empty list and zero unread. Null array entries
                // are skipped.
                if (data != null && data.isArray()) {
                    JsonArray arr = data.asArray();
                    for (int i = 0; i < arr.size(); i++) {
                        JsonObject obj = arr.getObject(i);
                        if (obj != null) {
                            ThreadItem t = ThreadItem.fromJson(obj);
                            threads.addElement(t);
                            totalUnread += t.unreadCount;
                        }
                    }
                }
                // Pulls the selection back inside the new list. For example, selection 7 with 3
                // new threads becomes 2, and with 0 threads it becomes 0.
                if (selectedThreadIndex >= threads.size()) {
                    selectedThreadIndex = Math.max(0, threads.size() - 1);
                }
                repaint();
            }
            
            public void onError(String errorCode, String message) {
                loadingThreads = false;
                statusMessage = message != null ? message : "Failed to load chats.";
                repaint();
            }
        });
    }
    
    /**
     * Same pattern as loadThreads, but the request depends on peopleSubTab and one loading flag
     * serves both sub-tabs.
     */
    public void loadPeople() {
        if (loadingPeople) return;
        loadingPeople = true;
        statusMessage = "Loading people...";
        repaint();
        
        // Sub-tab 0 asks for online users and sub-tab 1 asks for the friends "list". Both ask for
        // page 1.
        if (peopleSubTab == 0) {
            ApiClient.getOnlineUsers(1, new ApiCallback() {
                public void onSuccess(JsonValue data, JsonObject fullResponse) {
                    loadingPeople = false;
                    if (peopleSubTab != 0) {
                        loadPeople();
                        return;
                    }
                    statusMessage = "";
                    people.removeAllElements();
                    if (data != null && data.isArray()) {
                        JsonArray arr = data.asArray();
                        for (int i = 0; i < arr.size(); i++) {
                            JsonObject obj = arr.getObject(i);
                            if (obj != null) {
                                FriendItem f = FriendItem.fromJson(obj);
                                // Marked online because the entry came from the online-users call.
                                // Friends keep whatever isOnline fromJson produced.
                                f.isOnline = true;
                                people.addElement(f);
                            }
                        }
                    }
                    // Same clamp as the thread list, so a shorter result never leaves the
                    // selection past the end.
                    if (selectedPeopleIndex >= people.size()) {
                        selectedPeopleIndex = Math.max(0, people.size() - 1);
                    }
                    repaint();
                }
                
                public void onError(String errorCode, String message) {
                    loadingPeople = false;
                    if (peopleSubTab != 0) {
                        loadPeople();
                        return;
                    }
                    statusMessage = message != null ? message : "Error loading online.";
                    repaint();
                }
            });
        } else {
            // On failure the previous people list and selection stay as they were, and only the
            // footer message changes.
            ApiClient.getFriends("list", 1, new ApiCallback() {
                public void onSuccess(JsonValue data, JsonObject fullResponse) {
                    loadingPeople = false;
                    if (peopleSubTab != 1) {
                        loadPeople();
                        return;
                    }
                    statusMessage = "";
                    people.removeAllElements();
                    if (data != null && data.isArray()) {
                        JsonArray arr = data.asArray();
                        for (int i = 0; i < arr.size(); i++) {
                            JsonObject obj = arr.getObject(i);
                            if (obj != null) {
                                people.addElement(FriendItem.fromJson(obj));
                            }
                        }
                    }
                    if (selectedPeopleIndex >= people.size()) {
                        selectedPeopleIndex = Math.max(0, people.size() - 1);
                    }
                    repaint();
                }
                
                public void onError(String errorCode, String message) {
                    loadingPeople = false;
                    if (peopleSubTab != 1) {
                        loadPeople();
                        return;
                    }
                    statusMessage = message != null ? message : "Error loading friends.";
                    repaint();
                }
            });
        }
    }
    
    // ==========================================
    // PAINTING
    // ==========================================
    
    protected void paint(Graphics g) {
        // Vertical layout: header 28, tab bar 24, content, footer 20. For h=320 the content starts
        // at y=52 and is 248 high.
        int w = getWidth();
        int h = getHeight();
        
        // Clears the whole canvas first, since each sub-painter draws only its own rows and
        // highlights.
        g.setColor(0xF5F7FA);
        g.fillRect(0, 0, w, h);
        
        // 1. Header Bar (Logo & Brand)
        int headerH = 28;
        g.setColor(0x0066FF);
        g.fillRect(0, 0, w, headerH);
        
        // A one-pixel darker line along the bottom edge of the header.
        g.setColor(0x0052CC);
        g.fillRect(0, headerH - 1, w, 1);
        
        // Draw logo text and icons
        int tx = 6;
        // The logo is centered vertically in the header, and the title start moves right by the
        // logo width plus a 6px gap.
        if (imgLogoSmall != null) {
            int cy = (headerH - imgLogoSmall.getHeight()) / 2;
            g.drawImage(imgLogoSmall, tx, cy, Graphics.TOP | Graphics.LEFT);
            tx += imgLogoSmall.getWidth() + 6;
        }
        
        // The title is centered vertically from the font height, with one pixel of downward nudge.
        Font fBold = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        g.setFont(fBold);
        g.setColor(0xFFFFFF);
        g.drawString("OS Chat", tx, (headerH - fBold.getHeight()) / 2 + 1, Graphics.TOP | Graphics.LEFT);
        
        // The brand image is drawn 6px in from the right edge, centered vertically like the logo.
        if (imgSyveLiaSmall != null) {
            int rx = w - imgSyveLiaSmall.getWidth() - 6;
            int cy = (headerH - imgSyveLiaSmall.getHeight()) / 2;
            g.drawImage(imgSyveLiaSmall, rx, cy, Graphics.TOP | Graphics.LEFT);
        }
        
        // 2. Navigation Tab Bar (Chats | People | Settings)
        int tabBarH = 24;
        // The tab bar sits right under the header. pointerPressed uses the same 28 and 24 values
        // for its hit test.
        int tabBarY = headerH;
        g.setColor(0x0C336A);
        g.fillRect(0, tabBarY, w, tabBarH);
        
        g.setColor(0x0052CC);
        g.fillRect(0, tabBarY + tabBarH - 2, w, 2);
        
        Font fTab = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
        g.setFont(fTab);
        
        // Integer division can leave a strip at the right edge. For w=176, tabW=58, so the tabs
        // start at 0, 58 and 116 and the last ends at 174.
        int tabW = w / 3;
        String[] tabLabels = {"Chats", "People", "Settings"};
        for (int i = 0; i < 3; i++) {
            int tx2 = i * tabW;
            // The active tab gets a lighter fill and a short accent bar inset 4px on each side.
            // The others only get dimmer text.
            if (i == currentTab) {
                // Solid Active tab indicator
                g.setColor(0x1B4F8A);
                g.fillRect(tx2, tabBarY, tabW, tabBarH - 2);
                g.setColor(0xFF6B00);
                g.fillRect(tx2 + 4, tabBarY + tabBarH - 3, tabW - 8, 3);
                g.setColor(0xFFFFFF);
            } else {
                g.setColor(0x99BBDD);
            }
            
            String txt = tabLabels[i];
            // The unread total is added only to the Chats label. totalUnread is 0 until a load
            // succeeds.
            if (i == 0 && totalUnread > 0) {
                txt += " (" + totalUnread + ")";
            }
            // Centers the label in its tab. For tabW=58 and a text width 40, txtX = tx2 + 9.
            int txtX = tx2 + (tabW - fTab.stringWidth(txt)) / 2;
            int txtY = tabBarY + (tabBarH - 2 - fTab.getHeight()) / 2 + 1;
            g.drawString(txt, txtX, txtY, Graphics.TOP | Graphics.LEFT);
        }
        
        // 3. Screen content layout
        int footerH = 20;
        int contentY = headerH + tabBarH;
        // The content height is what remains between tab bar and footer. Sub-painters use it to
        // decide how many rows fit.
        int contentH = h - contentY - footerH;
        
        // Only one sub-view is painted per pass, selected by currentTab.
        if (currentTab == 0) {
            paintChats(g, 0, contentY, w, contentH);
        } else if (currentTab == 1) {
            paintPeople(g, 0, contentY, w, contentH);
        } else if (currentTab == 2) {
            paintSettings(g, 0, contentY, w, contentH);
        }
        
        // 4. Footer Instructions Bar
        g.setColor(0xEDF2F7);
        g.fillRect(0, h - footerH, w, footerH);
        g.setColor(0xE2E8F0);
        g.drawLine(0, h - footerH, w, h - footerH);
        
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        g.setColor(0x718096);
        // A non-empty statusMessage replaces the key hints. Every assignment in this class stores
        // a non-null string, so length() is safe here.
        String footer = statusMessage.length() > 0 ? statusMessage : "0:Refresh 4/6:Tab 5:Open 9:Search";
        g.drawString(footer, 4, h - footerH + 2, Graphics.TOP | Graphics.LEFT);
    }
    
    // ==========================================
    // PAINT SUBVIEWS
    // ==========================================
    
    private void paintChats(Graphics g, int x, int y, int w, int h) {
        // An empty list shows one centered line a third of the way down. The text depends on
        // whether a load is pending.
        if (threads.isEmpty()) {
            Font f = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
            g.setFont(f);
            g.setColor(0x718096);
            String msg = loadingThreads ? "Loading..." : "No chats. Press 9 to search.";
            g.drawString(msg, x + (w - f.stringWidth(msg)) / 2, y + h / 3, Graphics.TOP | Graphics.LEFT);
            return;
        }
        
        int itemH = 48;
        // Whole rows only. With content height 248, 248/48 = 5 rows fit.
        int maxItems = h / itemH;
        
        // Keeps the selection on screen. For example, selection 7, offset 0 and 5 rows gives
        // offset 3, so rows 3..7 are drawn. Moving back to 2 sets the offset to 2.
        if (selectedThreadIndex < scrollOffset) {
            scrollOffset = selectedThreadIndex;
        } else if (selectedThreadIndex >= scrollOffset + maxItems) {
            scrollOffset = selectedThreadIndex - maxItems + 1;
        }
        
        Font fName = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        Font fPreview = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        Font fTime = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        
        int curY = y;
        for (int i = scrollOffset; i < threads.size(); i++) {
            // Stops at the first row that would not fit completely, so partial rows are never
            // drawn.
            if (curY + itemH > y + h) break;
            
            ThreadItem t = (ThreadItem) threads.elementAt(i);
            boolean selected = (i == selectedThreadIndex);
            
            // Draw background & highlight
            if (selected) {
                g.setColor(0xEBF8FF);
                g.fillRect(x, curY, w, itemH);
                g.setColor(0x3182CE);
                g.fillRect(x, curY, 3, itemH);
            }
            
            // Draw Avatar Icon
            int avSize = 32;
            int avX = x + 8;
            int avY = curY + (itemH - avSize) / 2;
            
            // A null URL or a null cache result falls through to the colored initial tile below.
            String avUrl = t.getAvatarUrl();
            Image av = null;
            if (avUrl != null) {
                av = AvatarCache.getAvatar(avUrl, repaintCallback);
            }
            
            if (av != null) {
                g.setColor(0xF5F7FA);
                g.fillRoundRect(avX, avY, avSize, avSize, 10, 10);
                // The image is centered in the 32px box whatever its real size, and then outlined
                // with a rounded border.
                g.drawImage(av, avX + (avSize - av.getWidth()) / 2, avY + (avSize - av.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
                g.setColor(0xE2E8F0);
                g.drawRoundRect(avX, avY, avSize - 1, avSize - 1, 10, 10);
            } else {
                // The tile shows the first character of the display name in upper case, or "?"
                // when the name is empty.
                int color = AppColors.getAvatarColor(t.getDisplayName());
                g.setColor(color);
                g.fillRoundRect(avX, avY, avSize, avSize, 10, 10);
                g.setColor(0xFFFFFF);
                Font fAv = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
                g.setFont(fAv);
                String abbr = t.getDisplayName().length() > 0 ? t.getDisplayName().substring(0, 1).toUpperCase() : "?";
                g.drawString(abbr, avX + (avSize - fAv.stringWidth(abbr)) / 2, avY + (avSize - fAv.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
            }
            
            // Draw small thread type badge indicator dots on avatar corner if group/room
            if (!"dm".equals(t.chatType)) {
                // A badge marks every thread that is not "dm": "group" gets G and any other type
                // gets R, each with its own color.
                int bColor = "group".equals(t.chatType) ? 0x7C3AED : 0xEA580C;
                g.setColor(bColor);
                g.fillArc(avX + avSize - 10, avY + avSize - 10, 10, 10, 0, 360);
                g.setColor(0xFFFFFF);
                g.drawArc(avX + avSize - 10, avY + avSize - 10, 10, 10, 0, 360);
                
                g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
                g.drawString("group".equals(t.chatType) ? "G" : "R", avX + avSize - 8, avY + avSize - 10, Graphics.TOP | Graphics.LEFT);
            }
            
            // If user is online indicator
            if (t.isOnline && "dm".equals(t.chatType)) {
                g.setColor(0x38A169);
                g.fillArc(avX + avSize - 6, avY, 8, 8, 0, 360);
                g.setColor(0xFFFFFF);
                g.drawArc(avX + avSize - 6, avY, 8, 8, 0, 360);
            }
            
            // Title & Unread line
            int tx = avX + avSize + 8;
            
            // Draw thread display name
            g.setColor(0x1A202C);
            g.setFont(fName);
            String dispName = t.getDisplayName();
            // Member counts for groups and rooms, long names shortened
            if (!"dm".equals(t.chatType) && t.memberCount > 0) {
                dispName += " (" + t.memberCount + ")";
            }
            // Leaves 50px for the timestamp. A name that is too wide becomes its first 14
            // characters plus "...", and the result is not measured again.
            if (fName.stringWidth(dispName) > w - tx - 50) {
                dispName = dispName.substring(0, Math.min(14, dispName.length())) + "...";
            }
            g.drawString(dispName, tx, curY + 4, Graphics.TOP | Graphics.LEFT);
            
            // Draw relative formatted timestamp
            String timeStr = t.getFormattedTime();
            if (timeStr != null && timeStr.length() > 0) {
                g.setColor(0x718096);
                g.setFont(fTime);
                g.drawString(timeStr, w - fTime.stringWidth(timeStr) - 8, curY + 6, Graphics.TOP | Graphics.LEFT);
            }
            
            // Draw Last Message Preview text
            g.setColor(t.unreadCount > 0 ? 0x1A202C : 0x718096);
            g.setFont(fPreview);
            String pre = t.getFormattedPreview();
            // Leaves 40px for the unread badge. An over-wide preview is cut to 20 characters plus
            // "...".
            if (fPreview.stringWidth(pre) > w - tx - 40) {
                pre = pre.substring(0, Math.min(20, pre.length())) + "...";
            }
            g.drawString(pre, tx, curY + 24, Graphics.TOP | Graphics.LEFT);
            
            // Unread count badge on the right
            if (t.unreadCount > 0) {
                g.setColor(0xE53E3E);
                String badgeTxt = String.valueOf(t.unreadCount);
                // The badge is at least 18px wide and otherwise the text width plus 10. For
                // example, a 12px count gives a 22px badge.
                int bw = Math.max(18, fPreview.stringWidth(badgeTxt) + 10);
                int bx = w - bw - 6;
                int by = curY + 24;
                g.fillRoundRect(bx, by, bw, 16, 8, 8);
                g.setColor(0xFFFFFF);
                g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
                g.drawString(badgeTxt, bx + (bw - fPreview.stringWidth(badgeTxt)) / 2, by + 1, Graphics.TOP | Graphics.LEFT);
            }
            
            // Row divider
            g.setColor(0xE2E8F0);
            // The divider starts at the text column, not at the avatar.
            g.drawLine(tx, curY + itemH - 1, w, curY + itemH - 1);
            curY += itemH;
        }
    }
    
    /**
     * The content area opens with a 24px Online/Friends sub-tab bar. The list uses the remaining
     * height.
     */
    private void paintPeople(Graphics g, int x, int y, int w, int h) {
        // Render social Sub-Tab bar
        int subTabH = 24;
        g.setColor(0xEEF2FF);
        g.fillRect(x, y, w, subTabH);
        
        Font fSub = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
        g.setFont(fSub);
        
        // Each sub-tab takes half the width, and the active one gets a 3px underline.
        int halfW = w / 2;
        // Online Tab
        if (peopleSubTab == 0) {
            g.setColor(0x0066FF);
            g.fillRect(x, y + subTabH - 3, halfW, 3);
        }
        g.setColor(peopleSubTab == 0 ? 0x0066FF : 0x718096);
        String online = "\u25cf Online";
        g.drawString(online, x + (halfW - fSub.stringWidth(online)) / 2, y + 3, Graphics.TOP | Graphics.LEFT);
        
        // Friends Tab
        if (peopleSubTab == 1) {
            g.setColor(0x0066FF);
            g.fillRect(x + halfW, y + subTabH - 3, halfW, 3);
        }
        g.setColor(peopleSubTab == 1 ? 0x0066FF : 0x718096);
        String friends = "\u2605 Friends";
        g.drawString(friends, x + halfW + (halfW - fSub.stringWidth(friends)) / 2, y + 3, Graphics.TOP | Graphics.LEFT);
        
        g.setColor(0xE2E8F0);
        g.drawLine(x, y + subTabH, w, y + subTabH);
        
        // The list starts below the sub-tab bar, so the usable height is 24 less than the content
        // height.
        int curY = y + subTabH;
        int usableH = h - subTabH;
        
        if (people.isEmpty()) {
            Font fEmpty = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
            g.setFont(fEmpty);
            g.setColor(0x718096);
            // The empty text depends on both the loading flag and which sub-tab is shown.
            String emptyMsg = loadingPeople ? "Loading..." : (peopleSubTab == 0 ? "No users online now." : "No friends yet.");
            g.drawString(emptyMsg, x + (w - fEmpty.stringWidth(emptyMsg)) / 2, curY + usableH / 3, Graphics.TOP | Graphics.LEFT);
            return;
        }
        
        int itemH = 44;
        // With content height 248, usableH is 224 and 224/44 gives 5 rows.
        int maxItems = usableH / itemH;
        // Same visibility rule as paintChats, using the people offset and rows 44 high.
        if (selectedPeopleIndex < peopleScrollOffset) {
            peopleScrollOffset = selectedPeopleIndex;
        } else if (selectedPeopleIndex >= peopleScrollOffset + maxItems) {
            peopleScrollOffset = selectedPeopleIndex - maxItems + 1;
        }
        
        Font fUsername = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        Font fHandle = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        
        int pcurY = curY;
        for (int i = peopleScrollOffset; i < people.size(); i++) {
            if (pcurY + itemH > curY + usableH) break;
            
            FriendItem f = (FriendItem) people.elementAt(i);
            boolean selected = (i == selectedPeopleIndex);
            
            if (selected) {
                g.setColor(0xEBF8FF);
                g.fillRect(x, pcurY, w, itemH);
                g.setColor(0x3182CE);
                g.fillRect(x, pcurY, 3, itemH);
            }
            
            // Draw User Avatar
            int avSize = 28;
            int avX = x + 8;
            int avY = pcurY + (itemH - avSize) / 2;
            
            String avUrl = f.getAvatarUrl();
            Image av = null;
            if (avUrl != null) {
                av = AvatarCache.getAvatar(avUrl, repaintCallback);
            }
            
            if (av != null) {
                g.drawImage(av, avX + (avSize - av.getWidth()) / 2, avY + (avSize - av.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
                g.setColor(0xE2E8F0);
                g.drawRoundRect(avX, avY, avSize - 1, avSize - 1, 8, 8);
            } else {
                // The fallback tile uses the person's name for its color. The initial falls back
                // to "?" when name is null or empty.
                int color = AppColors.getAvatarColor(f.name);
                g.setColor(color);
                g.fillRoundRect(avX, avY, avSize, avSize, 8, 8);
                g.setColor(0xFFFFFF);
                Font fAv = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
                g.setFont(fAv);
                String nameText = f.name != null && f.name.length() > 0 ? f.name.substring(0, 1).toUpperCase() : "?";
                g.drawString(nameText, avX + (avSize - fAv.stringWidth(nameText)) / 2, avY + (avSize - fAv.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
            }
            
            // Online status indicator
            if (f.isOnline) {
                g.setColor(0x38A169);
                g.fillArc(avX + avSize - 6, avY, 7, 7, 0, 360);
                g.setColor(0xFFFFFF);
                g.drawArc(avX + avSize - 6, avY, 7, 7, 0, 360);
            }
            
            int tx = avX + avSize + 8;
            g.setColor(0x1A202C);
            g.setFont(fUsername);
            // Shows the display name, or the username when the name is null or blank.
            String fullName = f.name != null && f.name.length() > 0 ? f.name : f.username;
            // Verified users get a "[V]" suffix after the name.
            if (f.isVerified) {
                fullName += " [V]";
            }
            g.drawString(fullName, tx, pcurY + 4, Graphics.TOP | Graphics.LEFT);
            
            g.setColor(0x718096);
            g.setFont(fHandle);
            // The handle line is always "@" plus username, drawn in the smaller muted font.
            g.drawString("@" + f.username, tx, pcurY + 22, Graphics.TOP | Graphics.LEFT);
            
            g.setColor(0xE2E8F0);
            g.drawLine(tx, pcurY + itemH - 1, w, pcurY + itemH - 1);
            pcurY += itemH;
        }
    }
    
    /**
     * A greeting banner 44 high, then the fixed settings rows, scrolled like the lists.
     */
    private void paintSettings(Graphics g, int x, int y, int w, int h) {
        // Top Banner
        int bannerH = 44;
        g.setColor(0x0066FF);
        g.fillRect(x, y, w, bannerH);
        g.setColor(0x0052CC);
        g.fillRect(x, y + bannerH - 2, w, 2);
        
        Font fTitle = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        Font fSub = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        
        g.setColor(0xFFFFFF);
        g.setFont(fTitle);
        // Greets by name when it is set and non-empty, and otherwise by "@" plus username.
        String disp = "Hello, " + (Storage.name != null && Storage.name.length() > 0 ? Storage.name : "@" + Storage.username) + "!";
        g.drawString(disp, x + 10, y + 4, Graphics.TOP | Graphics.LEFT);
        
        g.setFont(fSub);
        g.setColor(0xDDEEFF);
        g.drawString("OS Chat v1.0.1 | SyveLia", x + 10, y + 24, Graphics.TOP | Graphics.LEFT);
        
        // Settings listing
        int listY = y + bannerH + 6;
        // pointerPressed assumes these 34px rows begin 50px into the content (44 banner plus 6
        // gap).
        int rowH = 34;
        
        Font fMenu = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        g.setFont(fMenu);
        
        // Rows that would cross the bottom are not drawn. With content height 248, rows start at
        // 50 and only five fit: 50+5*34 = 220. Same visibility rule as paintChats.
        int maxItems = (h - bannerH - 6) / rowH;
        if (selectedSettingIndex < settingsScrollOffset) {
            settingsScrollOffset = selectedSettingIndex;
        } else if (selectedSettingIndex >= settingsScrollOffset + maxItems) {
            settingsScrollOffset = selectedSettingIndex - maxItems + 1;
        }
        for (int i = settingsScrollOffset; i < settingsItems.length; i++) {
            if (listY + rowH > y + h) break;
            
            boolean sel = (i == selectedSettingIndex);
            if (sel) {
                g.setColor(0xEBF8FF);
                g.fillRect(x, listY, w, rowH);
                g.setColor(0x3182CE);
                g.fillRect(x, listY, 3, rowH);
            }
            
            // Outline icon
            g.setColor(0x0066FF);
            // The icon uses a bold font, so fMenu has to be set again before the label.
            g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
            g.drawString(settingsIcons[i], x + 10, listY + 8, Graphics.TOP | Graphics.LEFT);
            
            // Menu text
            g.setColor(0x1A202C);
            g.setFont(fMenu);
            
            // The logout entries are drawn in red and exit in a muted color. Both override the
            // dark default set just above.
            if (i == 4 || i == 5) {
                g.setColor(0xE53E3E); // Red text for logout items
            }
            if (i == 6) {
                g.setColor(0x718096); // Muted exit
            }
            
            g.drawString(settingsItems[i], x + 30, listY + 8, Graphics.TOP | Graphics.LEFT);
            
            g.setColor(0xE2E8F0);
            g.drawLine(x + 30, listY + rowH - 1, w, listY + rowH - 1);
            listY += rowH;
        }
    }
    
    // ==========================================
    // KEYBOARD INPUTS
    // ==========================================
    
    public void keyPressed(int keyCode) {
        // The game action is read once. Literal key checks come first in each test, so digit keys
        // work on devices where they map to other actions.
        int gameAction = getGameAction(keyCode);
        
        // The first matching branch wins and returns at once, so one press triggers one handler
        // only.
        if (keyCode == '0' || keyCode == '*') {
            handleRefresh();
            return;
        }
        if (keyCode == '2' || gameAction == Canvas.UP) {
            handleScrollUp();
            return;
        }
        if (keyCode == '8' || gameAction == Canvas.DOWN) {
            handleScrollDown();
            return;
        }
        if (keyCode == '4' || gameAction == Canvas.LEFT) {
            handlePrevTab();
            return;
        }
        if (keyCode == '6' || gameAction == Canvas.RIGHT) {
            handleNextTab();
            return;
        }
        if (keyCode == '5' || gameAction == Canvas.FIRE) {
            handleSelect();
            return;
        }
        // '1' jumps to the top, '3' pages down by five and '#' jumps to the bottom.
        if (keyCode == '1') {
            handleJumpTop();
            return;
        }
        if (keyCode == '3') {
            handlePageDown();
            return;
        }
        // '9' opens user search from any tab.
        if (keyCode == '9') {
            midlet.showSearchUsersForm();
            return;
        }
        if (keyCode == '#') {
            handleJumpBottom();
            return;
        }
    }
    
    public void pointerPressed(int x, int y) {
        // These sizes copy the ones used in paint and its sub-painters. Changing the layout
        // without changing them makes taps land on the wrong rows.
        int headerH = 28;
        int tabBarH = 24;
        int footerH = 20;
        int h = getHeight();
        int w = getWidth();
        
        // Navigation bar tabs
        if (y >= headerH && y < headerH + tabBarH) {
            int tW = w / 3;
            // Taps in the right-edge strip can give index 3, which the range check ignores. For
            // w=176, tW=58, x=175 gives 3.
            int targetTab = x / tW;
            if (targetTab >= 0 && targetTab <= 2 && targetTab != currentTab) {
                currentTab = targetTab;
                // Same lazy loading as onTabChanged: a list is fetched only when its tab has no
                // data yet.
                if (currentTab == 0 && threads.isEmpty()) loadThreads();
                else if (currentTab == 1 && people.isEmpty()) loadPeople();
                repaint();
            }
            return;
        }
        
        // Bottom softkeys simulation
        if (y >= h - footerH) {
            // Taps on the footer act as softkeys: the left half refreshes and the right half opens
            // search.
            if (x < w / 2) {
                handleRefresh();
            } else {
                midlet.showSearchUsersForm();
            }
            return;
        }
        
        // Content touch select
        int contentY = headerH + tabBarH;
        if (y >= contentY && y < h - footerH) {
            int relY = y - contentY;
            if (currentTab == 0) {
                // One row per 48px from the current scroll offset. For example, relY 100 with
                // offset 3 selects row 5.
                int clickIndex = scrollOffset + (relY / 48);
                if (clickIndex >= 0 && clickIndex < threads.size()) {
                    selectedThreadIndex = clickIndex;
                    handleSelect();
                }
            } else if (currentTab == 1) {
                // Rows of 44 start below the 24px sub-tab bar
                int clickIndex = peopleScrollOffset + ((relY - 24) / 44);
                // The relY check is needed because integer division truncates toward zero. A tap
                // at relY 10 gives (10-24)/44 = 0 and would otherwise open row 0.
                if (relY >= 24 && clickIndex >= 0 && clickIndex < people.size()) {
                    selectedPeopleIndex = clickIndex;
                    handleSelect();
                }
            } else if (currentTab == 2) {
                // Rows of 34 start below the 44px banner and a 6px gap
                int clickIndex = settingsScrollOffset + (relY - 50) / 34;
                // Same guard for the banner area. The index counts from the first visible
                // settings row.
                if (relY >= 50 && clickIndex >= 0 && clickIndex < settingsItems.length) {
                    selectedSettingIndex = clickIndex;
                    handleSelect();
                }
            }
        }
    }
    
    // Action handlers
    private void handleRefresh() {
        // The settings tab has nothing to fetch, so refresh only repaints it.
        if (currentTab == 0) loadThreads();
        else if (currentTab == 1) loadPeople();
        else repaint();
    }
    
    /**
     * Changes only the selection. The next paint moves the scroll offset if the row has left the
     * view.
     */
    private void handleScrollUp() {
        if (currentTab == 0) {
            if (selectedThreadIndex > 0) {
                selectedThreadIndex--;
                repaint();
            }
        } else if (currentTab == 1) {
            if (selectedPeopleIndex > 0) {
                selectedPeopleIndex--;
                repaint();
            }
        } else if (currentTab == 2) {
            if (selectedSettingIndex > 0) {
                selectedSettingIndex--;
                repaint();
            }
        }
    }
    
    private void handleScrollDown() {
        if (currentTab == 0) {
            // With an empty list, size-1 is -1, so the selection never moves.
            if (selectedThreadIndex < threads.size() - 1) {
                selectedThreadIndex++;
                repaint();
            }
        } else if (currentTab == 1) {
            if (selectedPeopleIndex < people.size() - 1) {
                selectedPeopleIndex++;
                repaint();
            }
        } else if (currentTab == 2) {
            if (selectedSettingIndex < settingsItems.length - 1) {
                selectedSettingIndex++;
                repaint();
            }
        }
    }
    
    /**
     * On People with Friends shown, left first goes back to Online and reloads. Another left then
     * leaves the tab.
     */
    private void handlePrevTab() {
        if (currentTab == 1 && peopleSubTab == 1) {
            peopleSubTab = 0;
            loadPeople();
        } else {
            // Adding 3 before the modulo keeps the result non-negative, so 0 wraps to 2.
            currentTab = (currentTab - 1 + 3) % 3;
            onTabChanged();
        }
    }
    
    /**
     * Right-key order is Chats, People/Online, People/Friends, Settings, then Chats again. The
     * sub-tab keeps its value when the tab is left and re-entered.
     */
    private void handleNextTab() {
        if (currentTab == 1 && peopleSubTab == 0) {
            peopleSubTab = 1;
            loadPeople();
        } else {
            currentTab = (currentTab + 1) % 3;
            onTabChanged();
        }
    }
    
    /**
     * Loads the new tab's list only when it is empty. Existing data stays until an explicit
     * refresh.
     */
    private void onTabChanged() {
        if (currentTab == 0 && threads.isEmpty()) loadThreads();
        else if (currentTab == 1 && people.isEmpty()) loadPeople();
        repaint();
    }
    
    /**
     * Resets the scroll offset directly here, while the other moves leave that to the next paint.
     */
    private void handleJumpTop() {
        if (currentTab == 0) {
            selectedThreadIndex = 0;
            scrollOffset = 0;
            repaint();
        } else if (currentTab == 1) {
            selectedPeopleIndex = 0;
            peopleScrollOffset = 0;
            repaint();
        } else if (currentTab == 2) {
            selectedSettingIndex = 0;
            repaint();
        }
    }
    
    /**
     * Only moves the selection. The following paint scrolls the offset so the last row becomes
     * visible.
     */
    private void handleJumpBottom() {
        if (currentTab == 0 && !threads.isEmpty()) {
            selectedThreadIndex = threads.size() - 1;
            repaint();
        } else if (currentTab == 1 && !people.isEmpty()) {
            selectedPeopleIndex = people.size() - 1;
            repaint();
        } else if (currentTab == 2) {
            selectedSettingIndex = settingsItems.length - 1;
            repaint();
        }
    }
    
    /**
     * Moves the selection down by five, capped at the last index. The settings tab ignores this
     * key.
     */
    private void handlePageDown() {
        if (currentTab == 0) {
            selectedThreadIndex = Math.max(0, Math.min(threads.size() - 1, selectedThreadIndex + 5));
            repaint();
        } else if (currentTab == 1) {
            selectedPeopleIndex = Math.max(0, Math.min(people.size() - 1, selectedPeopleIndex + 5));
            repaint();
        }
    }
    
    /**
     * The bounds check keeps an empty or stale list from opening anything.
     */
    private void handleSelect() {
        if (currentTab == 0) {
            if (selectedThreadIndex >= 0 && selectedThreadIndex < threads.size()) {
                ThreadItem t = (ThreadItem) threads.elementAt(selectedThreadIndex);
                midlet.openChat(t);
            }
        } else if (currentTab == 1) {
            if (selectedPeopleIndex >= 0 && selectedPeopleIndex < people.size()) {
                FriendItem f = (FriendItem) people.elementAt(selectedPeopleIndex);
                // A person opens a direct chat by id, passing username and name along.
                midlet.openDmChat(f.id, f.username, f.name);
            }
        } else if (currentTab == 2) {
            handleSettingClick(selectedSettingIndex);
        }
    }
    
    /**
     * Cases 0 and 1 flip a Storage flag, save it and rewrite only their own label. The other cases
     * hand control to the host or log out.
     */
    private void handleSettingClick(int idx) {
        switch (idx) {
            case 0: // Vibrate
                Storage.vibrateAlert = !Storage.vibrateAlert;
                Storage.saveSettings();
                settingsItems[0] = Storage.vibrateAlert ? "Vibrate Alert: ON" : "Vibrate Alert: OFF";
                repaint();
                break;
            case 1: // Sound
                Storage.soundAlert = !Storage.soundAlert;
                Storage.saveSettings();
                settingsItems[1] = Storage.soundAlert ? "Sound Alert: ON" : "Sound Alert: OFF";
                repaint();
                break;
            case 2: // User Profile
                midlet.showUserProfile(Storage.username);
                break;
            case 3: // Search users
                midlet.showSearchUsersForm();
                break;
            case 4: // Logout
                doLogout(false);
                break;
            case 5: // Logout all
                doLogout(true);
                break;
            case 6: // Exit
                midlet.exitApp();
                break;
        }
    }
    
    /**
     * The footer shows a status at once. Both callbacks do the same thing, so local auth and
     * cached avatars are cleared and the login screen appears whether or not the server call
     * succeeds.
     */
    private void doLogout(boolean allDev) {
        statusMessage = "Logging out...";
        repaint();
        ApiCallback cb = new ApiCallback() {
            public void onSuccess(JsonValue data, JsonObject fullResponse) {
                Storage.clearAuth();
                // The avatar cache is cleared along with auth, so images loaded for this account
                // are not kept after logout.
                AvatarCache.clearCache();
                midlet.showLoginScreen();
            }
            public void onError(String errorCode, String message) {
                Storage.clearAuth();
                AvatarCache.clearCache();
                midlet.showLoginScreen();
            }
        };
        // Chooses between logging out all devices and only this one, with the same callback for
        // both.
        if (allDev) {
            ApiClient.logoutAll(cb);
        } else {
            ApiClient.logout(cb);
        }
    }
    
    /**
     * Compares commands by identity against the instances created in the constructor. The Logout
     * command skips the settings row and calls doLogout(false) directly.
     */
    public void commandAction(Command c, Displayable d) {
        if (c == cmdOpen) {
            handleSelect();
        } else if (c == cmdRefresh) {
            handleRefresh();
        } else if (c == cmdNewChat) {
            midlet.showSearchUsersForm();
        } else if (c == cmdLogout) {
            doLogout(false);
        } else if (c == cmdExit) {
            midlet.exitApp();
        }
    }
}
