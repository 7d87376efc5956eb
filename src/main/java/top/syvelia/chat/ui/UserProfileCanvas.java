/*
 * Displays another user's profile, fetched by username, on a scrollable canvas and lets the viewer
 * message, friend or block that user. The constructor registers the commands and starts
 * loadProfile, whose callback fills the profile fields, resets the command labels through
 * updateCommands and asks for a repaint. paint lays the content out top to bottom from those
 * fields and records its total height, which keyPressed uses to limit scrolling. The friend and
 * block handlers call the API and, on success, update friendshipStatus or isBlocked locally, then
 * relabel the commands and repaint.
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
import top.syvelia.chat.json.JsonObject;
import top.syvelia.chat.json.JsonValue;
import top.syvelia.chat.net.ApiCallback;
import top.syvelia.chat.net.ApiClient;

/**
 * UserProfileCanvas - Detailed view of another user profile
 * Displays avatar, name, verification badge, bio, counts, friendship/block status,
 * and action buttons (Send Message, Add/Unfriend, Block/Unblock).
 */
public class UserProfileCanvas extends Canvas implements CommandListener {

    /**
     * Used only for navigation: opening the DM chat and returning to the main screen.
     */
    private OSChatMIDlet midlet;
    /**
     * The requested handle; it keys the profile request, the header and the "@" line, and server
     * data never replaces it.
     */
    private String username;

    // Parsed profile fields
    private int targetUserId = 0;
    /**
     * Starts as the username so the name line and the avatar initial have text before the profile
     * arrives, or if it never does.
     */
    private String targetName = "";
    /**
     * Stays null unless the response carries a non-empty avatar value; while it is null, paint
     * draws the coloured initial.
     */
    private String avatarUrl = null;
    private boolean isVerified = false;
    private String bio = "";
    private String country = "";
    private int friendCount = 0;
    private int followerCount = 0;
    private int followingCount = 0;
    /**
     * "1" means friends and "0" means pending; any other value, including null, counts as not
     * connected in the command label, the badge and the friend action.
     */
    private String friendshipStatus = null;
    private boolean isBlocked = false;

    // UI state
    private boolean loading = true;
    /**
     * Doubles as footer text; when it is empty the footer shows the key hints instead.
     */
    private String statusMessage = "Loading profile...";
    /**
     * Pixels the content is shifted up; keyPressed keeps it between 0 and the limit derived from
     * totalContentHeight.
     */
    private int scrollOffset = 0;
    /**
     * Written by paint and read by keyPressed, so before the first paint the scroll limit is 0 and
     * the down key does nothing.
     */
    private int totalContentHeight = 0;

    // Commands
    private Command cmdMessage;
    private Command cmdFriendAction;
    private Command cmdBlock;
    private Command cmdBack;

    // Avatar repaint callback
    private Runnable repaintCallback;

    /**
     * Commands and the listener are set up before loadProfile runs, so they exist when its
     * callback relabels them.
     */
    public UserProfileCanvas(OSChatMIDlet midlet, String username) {
        this.midlet = midlet;
        this.username = username;
        this.targetName = username;

        // Initialize commands
        cmdMessage = new Command("Message", Command.OK, 1);
        // Only a starting label; updateCommands swaps this command once the friendship status is
        // known.
        cmdFriendAction = new Command("Add Friend", Command.ITEM, 2);
        cmdBlock = new Command("Block", Command.SCREEN, 3);
        cmdBack = new Command("Back", Command.BACK, 4);

        addCommand(cmdMessage);
        addCommand(cmdFriendAction);
        addCommand(cmdBlock);
        addCommand(cmdBack);
        setCommandListener(this);

        // Avatar repaint callback for triggering repaint when image loads
        repaintCallback = new Runnable() {
            public void run() {
                repaint();
            }
        };

        // Load profile data
        loadProfile();
    }

    /**
     * Shows the loading text first; on success the fields are filled only when the result is a
     * JSON object, otherwise they keep their defaults and only the status text clears.
     */
    private void loadProfile() {
        loading = true;
        statusMessage = "Loading profile...";
        repaint();

        ApiClient.getUserProfile(username, new ApiCallback() {
            public void onSuccess(JsonValue result, JsonObject response) {
                loading = false;
                statusMessage = "";

                if (result != null && result.isObject()) {
                    JsonObject obj = result.asObject();

                    // Parse user fields - try minified and full keys
                    targetUserId = obj.has("i") ? obj.getInt("i", 0) : obj.getInt("id", 0);

                    targetName = obj.has("n") ? obj.getString("n", username)
                                              : obj.getString("name", username);

                    isVerified = obj.has("vf") ? obj.getBoolean("vf", false)
                                               : obj.getBoolean("is_verified", false);

                    bio = obj.has("bio") ? obj.getString("bio", "")
                                         : obj.getString("about_me", "");

                    country = obj.has("ctr") ? obj.getString("ctr", "")
                                             : obj.getString("country", "");

                    friendCount = obj.has("frc") ? obj.getInt("frc", 0)
                                                 : obj.getInt("friend_count", 0);

                    followerCount = obj.has("flc") ? obj.getInt("flc", 0)
                                                   : obj.getInt("follower_count", 0);

                    followingCount = obj.has("fgc") ? obj.getInt("fgc", 0)
                                                    : obj.getInt("following_count", 0);

                    // Avatar URL - try "av" first, then "avatar"
                    String av = obj.has("av") ? obj.getString("av", "")
                                              : obj.getString("avatar", "");
                    if (av.length() > 0) {
                        if (av.startsWith("https://")) {
                            avatarUrl = "http://" + av.substring(8);
                        } else if (av.startsWith("http://")) {
                            avatarUrl = av;
                        } else if (av.startsWith("/")) {
                            avatarUrl = "http://social-host.example" + av;
                        } else {
                            avatarUrl = "http://social-host.example/" + av;
                        }
                    }

                    // Friendship status - "fst"
                    if (obj.has("fst")) {
                        JsonValue fstVal = obj.get("fst");
                        if (fstVal != null && !fstVal.isNull()) {
                            friendshipStatus = fstVal.asString();
                        } else {
                            friendshipStatus = null;
                        }
                    } else if (obj.has("friendship_status")) {
                        JsonValue fstVal = obj.get("friendship_status");
                        if (fstVal != null && !fstVal.isNull()) {
                            friendshipStatus = fstVal.asString();
                        } else {
                            friendshipStatus = null;
                        }
                    }

                    // Block status - "ibm"
                    isBlocked = obj.has("ibm") ? obj.getBoolean("ibm", false)
                                               : obj.getBoolean("is_blocked_by_me", false);

                    // Update command labels based on status
                    updateCommands();
                }
                repaint();
            }

            // The server's detail text is preferred, and the fields keep their defaults, so the
            // page shows the username with zero counts.
            public void onError(String error, String detail) {
                loading = false;
                statusMessage = detail != null ? detail : "Failed to load profile.";
                repaint();
            }
        });
    }

    /**
     * Commands are replaced rather than relabelled; commandAction compares against the current
     * field objects, so each new command must be stored back into its field, as here, for dispatch
     * to keep working.
     */
    private void updateCommands() {
        // Update friend action label
        removeCommand(cmdFriendAction);
        if ("1".equals(friendshipStatus)) {
            cmdFriendAction = new Command("Unfriend", Command.ITEM, 2);
        } else if ("0".equals(friendshipStatus)) {
            cmdFriendAction = new Command("Cancel Request", Command.ITEM, 2);
        } else {
            cmdFriendAction = new Command("Add Friend", Command.ITEM, 2);
        }
        addCommand(cmdFriendAction);

        // Update block label
        removeCommand(cmdBlock);
        // The block label follows isBlocked: "Unblock" when the user is blocked, "Block"
        // otherwise.
        cmdBlock = new Command(isBlocked ? "Unblock" : "Block", Command.SCREEN, 3);
        addCommand(cmdBlock);
    }

    /**
     * Content is drawn first inside a clip between the header and footer, then the full clip is
     * restored so the header and footer can be painted on top of it.
     */
    protected void paint(Graphics g) {
        int w = getWidth();
        int h = getHeight();
        int headerH = 28;
        int footerH = 20;

        // Background
        g.setColor(0xF5F7FA);
        g.fillRect(0, 0, w, h);

        // Save clip
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        // Content area between header and footer
        g.setClip(0, headerH, w, h - headerH - footerH);

        // Subtracting scrollOffset moves every content element up together; with an offset of 25,
        // the avatar starts at 13, partly under the clipped header.
        int y = headerH + 10 - scrollOffset;
        Font fBold = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
        Font fSmall = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        Font fSmallBold = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
        Font fMed = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);

        // ---- Profile Header: Avatar, Name, Username, Badges ----
        int avatarSize = 48;
        int avatarX = (w - avatarSize) / 2;
        int avatarY = y;

        Image avatarImg = null;
        if (avatarUrl != null) {
            // The shared repaint callback goes along with the URL; whenever no image comes back,
            // the coloured initial below is drawn in its place.
            avatarImg = AvatarCache.getAvatar(avatarUrl, repaintCallback);
        }

        if (avatarImg != null) {
            // Draw white rounded box behind
            g.setColor(0xFFFFFF);
            g.fillRoundRect(avatarX - 2, avatarY - 2, avatarSize + 4, avatarSize + 4, 16, 16);
            // Draw avatar centered
            int imgW = avatarImg.getWidth();
            int imgH = avatarImg.getHeight();
            // A smaller image is centred in the 48-pixel box; a 40-pixel image is drawn 4 pixels
            // in from each edge.
            g.drawImage(avatarImg,
                    avatarX + (avatarSize - imgW) / 2,
                    avatarY + (avatarSize - imgH) / 2,
                    Graphics.TOP | Graphics.LEFT);
            // Border
            g.setColor(0x3182CE);
            g.drawRoundRect(avatarX - 2, avatarY - 2, avatarSize + 3, avatarSize + 3, 16, 16);
        } else {
            // Fallback: colored initial
            g.setColor(AppColors.getAvatarColor(targetName));
            g.fillRoundRect(avatarX, avatarY, avatarSize, avatarSize, 16, 16);
            g.setColor(0xFFFFFF);
            Font fInitial = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
            g.setFont(fInitial);
            // Uses the first character of the name in upper case, or "?" when the name is empty.
            String initial = targetName.length() > 0 ? targetName.substring(0, 1).toUpperCase() : "?";
            int initW = fInitial.stringWidth(initial);
            g.drawString(initial, avatarX + (avatarSize - initW) / 2,
                    avatarY + (avatarSize - fInitial.getHeight()) / 2,
                    Graphics.TOP | Graphics.LEFT);
        }

        // From here, y always points at the top of the next element, and each block advances it by
        // its own height plus a gap.
        y += avatarSize + 8;

        // Display name
        g.setFont(fBold);
        g.setColor(0x1A202C);
        int nameW = fBold.stringWidth(targetName);
        g.drawString(targetName, (w - nameW) / 2, y, Graphics.TOP | Graphics.LEFT);
        y += fBold.getHeight() + 2;

        // Username
        g.setFont(fSmall);
        g.setColor(0x718096);
        String usernameDisplay = "@" + username;
        int uNameW = fSmall.stringWidth(usernameDisplay);
        g.drawString(usernameDisplay, (w - uNameW) / 2, y, Graphics.TOP | Graphics.LEFT);
        y += fSmall.getHeight() + 4;

        // Verified badge
        if (isVerified) {
            String vText = "[V] Verified";
            int vW = fSmallBold.stringWidth(vText) + 12;
            int vH = fSmallBold.getHeight() + 4;
            int vX = (w - vW) / 2;
            g.setColor(0x0066CC);
            g.fillRoundRect(vX, y, vW, vH, 8, 8);
            g.setColor(0xFFFFFF);
            g.setFont(fSmallBold);
            g.drawString(vText, vX + 6, y + 2, Graphics.TOP | Graphics.LEFT);
            y += vH + 6;
        }

        // Blocked badge
        if (isBlocked) {
            String bText = "[!] BLOCKED";
            int bW = fSmallBold.stringWidth(bText) + 12;
            int bH = fSmallBold.getHeight() + 4;
            int bX = (w - bW) / 2;
            g.setColor(0xDC2626);
            g.fillRoundRect(bX, y, bW, bH, 8, 8);
            g.setColor(0xFFFFFF);
            g.setFont(fSmallBold);
            g.drawString(bText, bX + 6, y + 2, Graphics.TOP | Graphics.LEFT);
            y += bH + 6;
        }

        // ---- Counts Row: Friends | Followers | Following ----
        int countsBoxW = w - 20;
        int countsBoxX = 10;
        int countsBoxH = 46;

        g.setColor(0xFFFFFF);
        g.fillRoundRect(countsBoxX, y, countsBoxW, countsBoxH, 10, 10);
        g.setColor(0xCBD5E0);
        g.drawRoundRect(countsBoxX, y, countsBoxW - 1, countsBoxH - 1, 10, 10);

        // Splits the box into thirds with integer division; for a 240-pixel screen the box is 220
        // wide, each column 73, and the separators sit at x 83 and 156.
        int colW = countsBoxW / 3;

        // Friends
        String frStr = String.valueOf(friendCount);
        g.setFont(fMed);
        g.setColor(0x0066FF);
        g.drawString(frStr, countsBoxX + (colW - fMed.stringWidth(frStr)) / 2, y + 4,
                Graphics.TOP | Graphics.LEFT);
        g.setFont(fSmall);
        g.setColor(0x718096);
        String frLabel = "Friends";
        g.drawString(frLabel, countsBoxX + (colW - fSmall.stringWidth(frLabel)) / 2,
                y + 24, Graphics.TOP | Graphics.LEFT);

        // Separator 1
        g.setColor(0xE2E8F0);
        g.drawLine(countsBoxX + colW, y + 6, countsBoxX + colW, y + countsBoxH - 6);

        // Followers
        String flStr = String.valueOf(followerCount);
        g.setFont(fMed);
        g.setColor(0x0066FF);
        g.drawString(flStr, countsBoxX + colW + (colW - fMed.stringWidth(flStr)) / 2, y + 4,
                Graphics.TOP | Graphics.LEFT);
        g.setFont(fSmall);
        g.setColor(0x718096);
        String flLabel = "Followers";
        g.drawString(flLabel, countsBoxX + colW + (colW - fSmall.stringWidth(flLabel)) / 2,
                y + 24, Graphics.TOP | Graphics.LEFT);

        // Separator 2
        g.setColor(0xE2E8F0);
        g.drawLine(countsBoxX + colW * 2, y + 6, countsBoxX + colW * 2, y + countsBoxH - 6);

        // Following
        String fgStr = String.valueOf(followingCount);
        g.setFont(fMed);
        g.setColor(0x0066FF);
        g.drawString(fgStr, countsBoxX + colW * 2 + (colW - fMed.stringWidth(fgStr)) / 2, y + 4,
                Graphics.TOP | Graphics.LEFT);
        g.setFont(fSmall);
        g.setColor(0x718096);
        String fgLabel = "Following";
        g.drawString(fgLabel, countsBoxX + colW * 2 + (colW - fSmall.stringWidth(fgLabel)) / 2,
                y + 24, Graphics.TOP | Graphics.LEFT);

        y += countsBoxH + 10;

        // ---- Friendship Status Indicator ----
        String fsText;
        int fsColor;
        // Uses the same status mapping as updateCommands, so the badge and the friend command
        // label always agree.
        if ("1".equals(friendshipStatus)) {
            fsText = "\u2713 Friends";
            fsColor = 0x10B981;
        } else if ("0".equals(friendshipStatus)) {
            fsText = "\u29D7 Pending";
            fsColor = 0xF59E0B;
        } else {
            fsText = "Not connected";
            fsColor = 0x64748B;
        }

        int fsW = fSmallBold.stringWidth(fsText) + 12;
        int fsH = fSmallBold.getHeight() + 4;
        g.setColor(fsColor);
        g.fillRoundRect(countsBoxX, y, fsW, fsH, 6, 6);
        g.setColor(0xFFFFFF);
        g.setFont(fSmallBold);
        g.drawString(fsText, countsBoxX + 6, y + 2, Graphics.TOP | Graphics.LEFT);

        // Country label next to status
        if (country != null && country.length() > 0) {
            String cText = "\u2690 " + country;
            int cW = fSmall.stringWidth(cText) + 12;
            int cH = fSmall.getHeight() + 4;
            int cX = countsBoxX + fsW + 8;
            // The country pill is drawn only if it fits to the right of the status pill inside the
            // box; otherwise it is skipped, not wrapped.
            if (cX + cW <= countsBoxX + countsBoxW) {
                g.setColor(0xE2E8F0);
                g.fillRoundRect(cX, y, cW, cH, 6, 6);
                g.setColor(0x1A202C);
                g.setFont(fSmall);
                g.drawString(cText, cX + 6, y + 2, Graphics.TOP | Graphics.LEFT);
            }
        }

        y += fsH + 10;

        // ---- About / Bio ----
        if (bio != null && bio.length() > 0) {
            // Bio box
            int bioLineH = fSmall.getHeight() + 2;
            Vector bioLines = wrapText(bio, fSmall, countsBoxW - 16);
            int bioH = 22 + bioLines.size() * bioLineH;

            g.setColor(0xFFFFFF);
            g.fillRoundRect(countsBoxX, y, countsBoxW, bioH, 8, 8);
            g.setColor(0xCBD5E0);
            g.drawRoundRect(countsBoxX, y, countsBoxW - 1, bioH - 1, 8, 8);

            g.setFont(fSmallBold);
            g.setColor(0x0066FF);
            g.drawString("About", countsBoxX + 8, y + 4, Graphics.TOP | Graphics.LEFT);

            g.setFont(fSmall);
            g.setColor(0x1A202C);
            int bioY = y + 20;
            for (int i = 0; i < bioLines.size(); i++) {
                String bLine = (String) bioLines.elementAt(i);
                g.drawString(bLine, countsBoxX + 8, bioY, Graphics.TOP | Graphics.LEFT);
                bioY += bioLineH;
            }
            y += bioH + 10;
        }

        // ---- Send Message Button ----
        int btnW = countsBoxW;
        int btnH = 32;
        g.setColor(0x0052CC);
        g.fillRoundRect(countsBoxX, y, btnW, btnH, 8, 8);
        g.setColor(0xFFFFFF);
        g.setFont(fSmallBold);
        String btnLabel = "\u2709 Send Message (Press 5 / OK)";
        int btnLW = fSmallBold.stringWidth(btnLabel);
        g.drawString(btnLabel, countsBoxX + (btnW - btnLW) / 2, y + (btnH - fSmallBold.getHeight()) / 2 + 1,
                Graphics.TOP | Graphics.LEFT);

        y += btnH + 14;

        // Adding back scrollOffset and the header height makes the value independent of scrolling:
        // the content starts 10 below the header, so the result is the content height plus 10.
        totalContentHeight = y + scrollOffset - headerH;

        // Restore clip
        g.setClip(cx, cy, cw, ch);

        // ---- Header ----
        g.setColor(0x0066FF);
        // Drawn after the clip is restored, so the header always covers the top 28 pixels,
        // whatever the scroll position.
        g.fillRect(0, 0, w, headerH);
        g.setColor(0x0052CC);
        g.fillRect(0, headerH - 2, w, 2);

        Font fHeader = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        g.setFont(fHeader);
        g.setColor(0xFFFFFF);
        String headerTitle = "Profile: @" + username;
        g.drawString(headerTitle, 8, (headerH - fHeader.getHeight()) / 2 + 1,
                Graphics.TOP | Graphics.LEFT);

        // ---- Footer ----
        g.setColor(0xEDF2F7);
        g.fillRect(0, h - footerH, w, footerH);
        g.setColor(0xE2E8F0);
        g.drawLine(0, h - footerH, w, h - footerH);
        Font fTiny = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        g.setFont(fTiny);
        g.setColor(0x718096);
        // Any pending status text, such as a progress or error message, replaces the key hints
        // until it is cleared.
        String footerMsg = statusMessage.length() > 0 ? statusMessage :
                "5:Message  Options:Actions  Back";
        g.drawString(footerMsg, 6, h - footerH + 2, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Wraps character by character rather than by word, so long words are split; a newline ends
     * the current line and can produce empty lines.
     */
    private Vector wrapText(String text, Font font, int maxWidth) {
        Vector lines = new Vector();
        if (text == null || text.length() == 0) return lines;
        StringBuffer line = new StringBuffer();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\n') {
                lines.addElement(line.toString());
                line.setLength(0);
                continue;
            }
            // Measures the line with the new character added; if that is too wide, the current
            // line is closed first, so a line never goes over maxWidth unless a single character
            // is wider.
            String test = line.toString() + c;
            if (font.stringWidth(test) > maxWidth) {
                lines.addElement(line.toString());
                line.setLength(0);
            }
            line.append(c);
        }
        if (line.length() > 0) {
            lines.addElement(line.toString());
        }
        return lines;
    }

    // ---- Key Handling ----

    public void keyPressed(int keyCode) {
        // Checks both the numeric key and the game action, so 2/8/5 and the direction keys with
        // FIRE behave the same way.
        int action = getGameAction(keyCode);

        // Scroll up
        if (keyCode == Canvas.KEY_NUM2 || action == Canvas.UP) {
            scrollOffset = Math.max(0, scrollOffset - 25);
            repaint();
            return;
        }

        // Scroll down
        if (keyCode == Canvas.KEY_NUM8 || action == Canvas.DOWN) {
            // Allows for about 50 pixels of header and footer; for a 320-pixel screen and 400
            // pixels of content, the limit is 130, reached by steps of 25 that end with a short
            // final step.
            int maxScroll = Math.max(0, totalContentHeight - (getHeight() - 50));
            scrollOffset = Math.min(maxScroll, scrollOffset + 25);
            repaint();
            return;
        }

        // Open DM chat (OK / Fire / Select)
        if (keyCode == Canvas.KEY_NUM5 || action == Canvas.FIRE) {
            // An id of 0 means no valid profile has loaded, so the key is ignored.
            if (targetUserId > 0) {
                midlet.openDmChat(targetUserId, username, targetName);
            }
            return;
        }
    }

    /**
     * Checks the footer first, then the header, then everything else, so any tap that is not on
     * the header opens the DM when an id is known.
     */
    public void pointerPressed(int x, int y) {
        int h = getHeight();
        int footerH = 20;
        int headerH = 28;

        // Tapping the footer/bottom area opens DM
        if (y >= h - footerH) {
            if (targetUserId > 0) {
                midlet.openDmChat(targetUserId, username, targetName);
            }
            return;
        }

        // Tapping the header or back area navigates back
        if (y <= headerH) {
            midlet.showMainScreen();
            return;
        }

        // Default: tap anywhere in content to message
        if (targetUserId > 0) {
            midlet.openDmChat(targetUserId, username, targetName);
        }
    }

    // ---- Commands ----

    public void commandAction(Command c, Displayable d) {
        // Message and Back act directly; the friend and block commands hand off to their handlers,
        // which make the API call.
        if (c == cmdMessage) {
            if (targetUserId > 0) {
                midlet.openDmChat(targetUserId, username, targetName);
            }
        } else if (c == cmdFriendAction) {
            handleFriendAction();
        } else if (c == cmdBlock) {
            handleBlockToggle();
        } else if (c == cmdBack) {
            midlet.showMainScreen();
        }
    }

    /**
     * Chooses the request from the current status: "1" unfriends, "0" cancels the pending request,
     * and anything else sends a friend request.
     */
    private void handleFriendAction() {
        if (targetUserId <= 0) return;

        String action = "add";
        if ("1".equals(friendshipStatus)) {
            action = "unfriend";
        } else if ("0".equals(friendshipStatus)) {
            action = "cancel";
        }

        statusMessage = "Updating friendship...";
        repaint();

        final String finalAction = action;
        ApiClient.friendAction(targetUserId, action, new ApiCallback() {
            public void onSuccess(JsonValue result, JsonObject response) {
                statusMessage = "Friendship updated!";
                // Updates the local state to match the action without reloading: an add becomes
                // "0" (pending), and an unfriend or cancel becomes not connected.
                if ("add".equals(finalAction)) {
                    friendshipStatus = "0";
                } else if ("unfriend".equals(finalAction) || "cancel".equals(finalAction)) {
                    friendshipStatus = null;
                }
                updateCommands();
                repaint();
            }

            public void onError(String error, String detail) {
                statusMessage = detail != null ? detail : "Action failed.";
                repaint();
            }
        });
    }

    /**
     * Requests the opposite of the current block state; the local flag changes only when the call
     * succeeds.
     */
    private void handleBlockToggle() {
        if (targetUserId <= 0) return;

        statusMessage = "Updating block...";
        repaint();

        final boolean newBlock = !isBlocked;
        ApiClient.blockUser(targetUserId, newBlock, new ApiCallback() {
            public void onSuccess(JsonValue result, JsonObject response) {
                // Uses the value captured before the call, so the flag is set to the state that
                // was requested, not flipped again.
                isBlocked = newBlock;
                statusMessage = isBlocked ? "User blocked." : "User unblocked.";
                updateCommands();
                repaint();
            }

            public void onError(String error, String detail) {
                statusMessage = detail != null ? detail : "Block failed.";
                repaint();
            }
        });
    }
}
