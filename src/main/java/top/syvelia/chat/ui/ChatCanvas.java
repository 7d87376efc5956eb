/*
 * Displays one chat conversation on a MIDP Canvas and lets the user read, refresh, reply to and
 * send messages. On open it shows cached messages at once, then asks ApiClient for the list;
 * results are appended to or replace the shared messages Vector, trimmed to the newest 40 and
 * written back to Storage. paint lays messages out bottom-up from the selected message and records
 * each block's Y and height, which pointerPressed later uses for hit testing. Keys, touches and
 * menu commands move the selection, start loads, or hand off to compose, image, photo and
 * direct-chat screens on the midlet.
 */
package top.syvelia.chat.ui;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import top.syvelia.chat.OSChatMIDlet;
import top.syvelia.chat.json.JsonArray;
import top.syvelia.chat.json.JsonObject;
import top.syvelia.chat.json.JsonValue;
import top.syvelia.chat.model.MessageItem;
import top.syvelia.chat.net.ApiCallback;
import top.syvelia.chat.net.ApiClient;
import top.syvelia.chat.storage.Storage;
import top.syvelia.chat.util.TimeUtil;

public class ChatCanvas extends Canvas implements CommandListener {
    private OSChatMIDlet midlet;
    /**
     * Anything other than "dm" is treated as a multi-member chat: sender names are drawn in
     * bubbles, the header gets a prefix and member badge, and sender-profile actions are enabled.
     */
    private String chatType;
    private int targetId;
    private String title;
    private boolean isOnline;
    private int memberCount = 0;
    /**
     * Holds MessageItem objects ordered oldest first, so index 0 is the oldest and lastElement()
     * is the newest.
     */
    private Vector messages = new Vector();
    /**
     * How many of the messages came from the last load; those sent from here since then follow
     * them, with server ids newer than messages others posted meanwhile.
     */
    private int loadedCount = 0;
    private int scrollOffset = 0;
    /**
     * Selected message index, -1 when none; paint also uses it as the scroll anchor, placing this
     * message at the bottom of the list area.
     */
    private int selectedMsgIndex = -1;
    /**
     * Set while a fetch is in flight so loadMessages ignores further calls; both callbacks clear
     * it.
     */
    private boolean loading = false;
    /**
     * When non-empty it replaces the key hints in the status bar.
     */
    private String statusMessage = "";
    
    /**
     * Rebuilt on every paint with one slot per message; slots for messages that were not laid out
     * keep 0 position and 0 height, so a tap never matches them.
     */
    private int[] msgYPositions;
    private int[] msgHeights;
    /**
     * Header height shared by paint and pointerPressed, so tap regions line up with what was
     * drawn.
     */
    private int headerH = 28;
    
    private Command cmdWrite;
    private Command cmdBack;
    private Command cmdRefresh;
    private Command cmdReply;
    private Command cmdSendPhoto;
    private Command cmdViewImage;
    private Command cmdViewSender;

    public ChatCanvas(OSChatMIDlet midlet, String chatType, int targetId, String title, boolean isOnline) {
        // Starts with a member count of 0, which hides the header badge until a load reports a
        // count.
        this(midlet, chatType, targetId, title, isOnline, 0);
    }

    public ChatCanvas(OSChatMIDlet midlet, String chatType, int targetId, String title, boolean isOnline, int memberCount) {
        this.midlet = midlet;
        this.chatType = chatType != null ? chatType : "dm";
        this.targetId = targetId;
        // A null or empty title falls back to "Chat".
        this.title = title != null && title.length() > 0 ? title : "Chat";
        this.isOnline = isOnline;
        this.memberCount = memberCount;

        // Command priorities (1 to 7) set the order in which the device lists them in its menu.
        cmdWrite = new Command("Write (9)", Command.OK, 1);
        cmdBack = new Command("Back", Command.BACK, 2);
        cmdRefresh = new Command("Refresh (0)", Command.SCREEN, 3);
        cmdReply = new Command("Reply", Command.SCREEN, 4);
        cmdSendPhoto = new Command("Send Photo", Command.SCREEN, 5);
        cmdViewImage = new Command("View Image", Command.SCREEN, 6);
        cmdViewSender = new Command("View Sender", Command.SCREEN, 7);

        addCommand(cmdWrite);
        addCommand(cmdBack);
        addCommand(cmdRefresh);
        addCommand(cmdReply);
        addCommand(cmdSendPhoto);
        addCommand(cmdViewImage);
        // Tested on the constructor argument; View Sender is only offered for non-DM chats.
        if (!"dm".equals(chatType)) {
            addCommand(cmdViewSender);
        }
        setCommandListener(this);
    }
    
    public void onOpen() {
        // Cached messages are shown first so the screen is not blank while the network request
        // runs.
        Vector cached = Storage.loadMessagesCache(chatType, targetId);
        if (cached != null && !cached.isEmpty()) {
            messages = cached;
            scrollToBottom();
            repaint();
        }
        // afterId 0 requests a full reload; on success it replaces the cached list.
        loadMessages(0);
    }

    public void loadMessages(int afterId) {
        // A call made while a load is running is dropped, not queued.
        if (loading) return;
        loading = true;
        statusMessage = "Loading messages...";
        repaint();

        ApiClient.getMessages(chatType, targetId, afterId, new ApiCallback() {
            public void onSuccess(JsonValue data, JsonObject raw) {
                loading = false;
                statusMessage = "";
                
                // Update member count if returned from API
                if (raw != null) {
                    // "mc" wins over "member_count" when both exist; getInt's default keeps the
                    // current count if the value is unusable.
                    if (raw.has("mc")) {
                        memberCount = raw.getInt("mc", memberCount);
                    } else if (raw.has("member_count")) {
                        memberCount = raw.getInt("member_count", memberCount);
                    }
                }
                
                // A non-array payload leaves the list as it was, but the view still scrolls to the
                // newest message.
                if (data != null && data.isArray()) {
                    JsonArray arr = data.asArray();
                    
                    // A full reload clears first; an incremental load (afterId > 0) appends after
                    // the loaded messages, dropping those sent from here, which the server returns
                    // again in their place.
                    messages.setSize(afterId == 0 ? 0 : loadedCount);
                    
                    for (int i = 0; i < arr.size(); i++) {
                        JsonObject msgJson = arr.getObject(i);
                        if (msgJson != null) {
                            MessageItem item = MessageItem.fromJson(msgJson, Storage.userId);
                            messages.addElement(item);
                        }
                    }
                    
                    // Keep only the last 40 messages
                    while (messages.size() > 40) {
                        messages.removeElementAt(0);
                    }
                    loadedCount = messages.size();
                    
                    // The cache is only rewritten when an array arrived, and always holds at most
                    // 40 entries.
                    Storage.saveMessagesCache(chatType, targetId, messages);
                }
                // Selecting the newest message makes paint anchor the view at the bottom.
                scrollToBottom();
                repaint();
            }

            public void onError(String code, String message) {
                loading = false;
                // Existing messages stay on screen; only the status bar reports the failure.
                statusMessage = message != null ? message : "Load failed.";
                repaint();
            }
        });
    }

    public void sendTextMessage(String text, int replyToId) {
        // Blank or whitespace-only text sends nothing.
        if (text == null || text.trim().length() == 0) return;

        MessageItem localMsg = new MessageItem();
        // id 0 marks a message not yet confirmed by the server; paint shows it with a "..." tick.
        localMsg.id = 0;
        localMsg.senderId = Storage.userId;
        localMsg.senderName = Storage.name;
        localMsg.body = text;
        localMsg.isMine = true;
        // Stored in seconds, the same unit formatTime receives.
        localMsg.createdAt = System.currentTimeMillis() / 1000;
        localMsg.replyToId = replyToId;
        // Added before the request so the message appears at once; this path does not apply the
        // 40-message cap.
        messages.addElement(localMsg);
        scrollToBottom();
        repaint();

        statusMessage = "Sending...";
        ApiClient.sendMessage(chatType, targetId, text, replyToId, new ApiCallback() {
            public void onSuccess(JsonValue data, JsonObject raw) {
                statusMessage = "";
                if (data != null && data.isObject()) {
                    JsonObject obj = data.asObject();
                    // The server id is read from "i" if present, otherwise "id"; assigning it
                    // turns the "..." tick into a single tick on the next repaint.
                    localMsg.id = obj.has("i") ? obj.getInt("i", 0) : obj.getInt("id", 0);
                }
                repaint();
            }

            public void onError(String code, String message) {
                // On failure the local message stays in the list with id 0, and the status bar
                // shows the message or, if there is none, the error code.
                statusMessage = "Send failed: " + (message != null ? message : code);
                repaint();
            }
        });
    }
    
    public void scrollToBottom() {
        // With an empty list the selection is left unchanged.
        if (!messages.isEmpty()) {
            selectedMsgIndex = messages.size() - 1;
        }
    }

    /**
     * Draws in this order: background, message list inside a clip, then header, input bar and
     * status bar on top, unclipped.
     */
    protected void paint(Graphics g) {
        int w = getWidth();
        int h = getHeight();
        int inputH = 24;
        int statusH = 20;

        // 1. Background
        g.setColor(0xF5F7FA);
        g.fillRect(0, 0, w, h);

        // 2. Clip messages list
        int messagesTop = headerH + 2;
        // The list area is what remains after the header, input bar, status bar and 4 px of gaps;
        // e.g. h=320 gives 320-28-24-20-4 = 244 px, starting at y=30.
        int messagesH = h - headerH - inputH - statusH - 4;
        
        // The previous clip is saved so it can be restored before the header and bars are drawn
        // outside the list area.
        int prevClipX = g.getClipX();
        int prevClipY = g.getClipY();
        int prevClipW = g.getClipWidth();
        int prevClipH = g.getClipHeight();
        
        g.setClip(0, messagesTop, w, messagesH);

        if (messages.isEmpty()) {
            Font emptyFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
            g.setFont(emptyFont);
            g.setColor(0x718096);
            String emptyMsg = loading ? "Loading messages..." : "No messages yet. Write below!";
            g.drawString(emptyMsg, (w - emptyFont.stringWidth(emptyMsg)) / 2, messagesTop + messagesH / 3, Graphics.LEFT | Graphics.TOP);
        } else {
            Font msgFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
            Font senderFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
            Font sysFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_ITALIC, Font.SIZE_SMALL);
            Font timeFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);

            // Bubbles are four fifths of the screen width, e.g. 192 px on a 240 px screen, leaving
            // 178 px for wrapped text.
            int bubbleW = (w * 4) / 5;
            int padding = 6;
            
            // Layout runs upward from the bottom of the list area, subtracting each block's height
            // and gap from curY.
            int curY = messagesTop + messagesH;

            msgYPositions = new int[messages.size()];
            msgHeights = new int[messages.size()];

            // Only the selected message and older ones are laid out; messages after the selection
            // are not drawn.
            int startIndex = selectedMsgIndex >= 0 ? selectedMsgIndex : messages.size() - 1;
            for (int i = startIndex; i >= 0; i--) {
                MessageItem msg = (MessageItem) messages.elementAt(i);
                
                if (msg.isSystem) {
                    String sysBody = (msg.body != null && msg.body.length() > 0) ? msg.body : "System message";
                    int wrapWidth = w - 40;
                    Vector sysLines = wrapText(sysBody, sysFont, wrapWidth);
                    int sysLineH = sysFont.getHeight() + 1;
                    // One line height plus 1 px per line, plus 8 px of padding for the box.
                    int sysBlockH = sysLines.size() * sysLineH + 8;
                    
                    curY -= (sysBlockH + 4);
                    msgYPositions[i] = curY;
                    msgHeights[i] = sysBlockH;
                    
                    // Stops once a block lies entirely above the list area, because every older
                    // block would be higher still.
                    if (curY < messagesTop - sysBlockH) break;
                    
                    // Only blocks that reach into the visible area are drawn.
                    if (curY + sysBlockH > messagesTop) {
                        int maxLineW = 0;
                        for (int j = 0; j < sysLines.size(); j++) {
                            int lw = sysFont.stringWidth((String) sysLines.elementAt(j));
                            if (lw > maxLineW) maxLineW = lw;
                        }
                        // The box is 20 px wider than the widest wrapped line and is centred
                        // horizontally.
                        int sysBoxW = maxLineW + 20;
                        int sysBoxX = (w - sysBoxW) / 2;
                        
                        g.setColor(0xE8ECF1); // light soft background
                        g.fillRoundRect(sysBoxX, curY, sysBoxW, sysBlockH, 12, 12);
                        g.setColor(0x718096);
                        g.setFont(sysFont);
                        int sLineY = curY + 4;
                        for (int j = 0; j < sysLines.size(); j++) {
                            String sLine = (String) sysLines.elementAt(j);
                            g.drawString(sLine, (w - sysFont.stringWidth(sLine)) / 2, sLineY, Graphics.LEFT | Graphics.TOP);
                            sLineY += sysLineH;
                        }
                    }
                } else {
                    Vector lines = wrapText(msg.body, msgFont, bubbleW - 14);
                    int lineH = msgFont.getHeight() + 2;
                    // Example with a 14 px font: two lines take 2*16 + 12 = 44 px before the
                    // extras below.
                    int textHeight = lines.size() * lineH + (padding * 2);
                    
                    boolean hasImage = (msg.imageUrl != null && msg.imageUrl.length() > 0);
                    if (hasImage) {
                        // Reserves room for the photo placeholder box drawn further down.
                        textHeight += 35;
                    }
                    
                    // Sender names appear only on other people's messages in non-DM chats, and
                    // only when a name is present.
                    boolean showSenderNameInBubble = (!msg.isMine && !"dm".equals(chatType) && msg.senderName.length() > 0);
                    if (showSenderNameInBubble) {
                        textHeight += senderFont.getHeight() + 2;
                    }
                    if (msg.replyToId > 0) {
                        textHeight += msgFont.getHeight() + 2;
                    }
                    // The timestamp row sits under the body text, so its font height is added
                    // last; each block then takes this height plus a 6 px gap.
                    int totalBlockH = textHeight + timeFont.getHeight();
                    
                    curY -= (totalBlockH + 6);
                    msgYPositions[i] = curY;
                    msgHeights[i] = totalBlockH;

                    if (curY < messagesTop - totalBlockH) break;
                    
                    if (curY + totalBlockH > messagesTop) {
                        int bubbleX;
                        if (msg.isMine) {
                            // Own messages sit against the right edge, others against the left,
                            // each with a 6 px margin.
                            bubbleX = w - bubbleW - 6;
                        } else {
                            bubbleX = 6;
                        }
                        
                        // Selected border
                        if (i == selectedMsgIndex) {
                            g.setColor(0xFFF3CD);
                            // Drawn first and 2 px larger on each side so it shows as a frame
                            // around the bubble.
                            g.fillRoundRect(bubbleX - 2, curY - 2, bubbleW + 4, totalBlockH + 4, 12, 12);
                        }
                        
                        // Bubble Fill
                        g.setColor(msg.isMine ? 0x0066FF : 0xe2e8f0);
                        g.fillRoundRect(bubbleX, curY, bubbleW, totalBlockH, 10, 10);

                        // Outline
                        g.setColor(msg.isMine ? 0x0052CC : 0xCBD5E0);
                        g.drawRoundRect(bubbleX, curY, bubbleW - 1, totalBlockH - 1, 10, 10);
                        
                        int textY = curY + 4;
                        
                        if (showSenderNameInBubble) {
                            g.setColor(AppColors.getSenderColor(msg.senderName));
                            g.setFont(senderFont);
                            String senderNameStr = msg.senderName;
                            if (senderFont.stringWidth(senderNameStr) > bubbleW - padding * 2) {
                                // A name too wide for the bubble is cut to at most 15 characters
                                // and followed by "...".
                                senderNameStr = senderNameStr.substring(0, Math.min(15, senderNameStr.length())) + "...";
                            }
                            g.drawString(senderNameStr, bubbleX + padding, textY, Graphics.LEFT | Graphics.TOP);
                            // Underline the sender name
                            int underlineW = senderFont.stringWidth(senderNameStr);
                            // The underline marks the name as tappable; pointerPressed opens a
                            // direct chat for taps in this top band.
                            g.drawLine(bubbleX + padding, textY + senderFont.getHeight(), bubbleX + padding + underlineW, textY + senderFont.getHeight());
                            textY += senderFont.getHeight() + 2;
                        }
                        
                        if (msg.replyToId > 0) {
                            int replyH = msgFont.getHeight() + 4;
                            g.setColor(0xe2e8f0);
                            g.fillRoundRect(bubbleX + padding, textY, bubbleW - padding * 2, replyH, 4, 4);
                            g.setColor(0x0066FF);
                            g.fillRect(bubbleX + padding, textY, 3, replyH);
                            g.setFont(msgFont);
                            g.setColor(0x718096);
                            // Only the id of the replied message is shown, not its text.
                            String replyStr = "↳ Replying to #" + msg.replyToId;
                            g.drawString(replyStr, bubbleX + padding + 7, textY + 2, Graphics.LEFT | Graphics.TOP);
                            textY += replyH + 3;
                        }
                        
                        if (hasImage) {
                            g.setColor(0xDFE9F5);
                            // Only a placeholder is drawn; the image itself is shown by
                            // ImageViewCanvas.
                            g.fillRoundRect(bubbleX + padding, textY, bubbleW - padding * 2, 30, 6, 6);
                            g.setColor(0x4A90D9);
                            g.drawRoundRect(bubbleX + padding, textY, bubbleW - padding * 2 - 1, 29, 6, 6);
                            g.setColor(0x2563EB);
                            g.setFont(senderFont);
                            g.drawString("[Photo] Tap to view", bubbleX + padding + 6, textY + 8, Graphics.LEFT | Graphics.TOP);
                            textY += 34;
                        }
                        
                        g.setColor(msg.isMine ? 0xffffff : 0x1A202C);
                        g.setFont(msgFont);
                        for (int j = 0; j < lines.size(); j++) {
                            String line = (String) lines.elementAt(j);
                            g.drawString(line, bubbleX + padding, textY, Graphics.LEFT | Graphics.TOP);
                            textY += lineH;
                        }
                        
                        // Timestamp or edits
                        g.setFont(timeFont);
                        // The message's own formatted time is preferred; formatTime on createdAt
                        // is used only if it is null or empty.
                        String timeStr = msg.getFormattedTime();
                        if (timeStr == null || timeStr.length() == 0) {
                            timeStr = formatTime(msg.createdAt);
                        }
                        
                        if (msg.isEdited) {
                            timeStr = "(edited) " + timeStr;
                        }
                        
                        if (msg.isMine) {
                            // Delivery status: "..." pending, ✓ sent, ✓✓ read
                            String tick = msg.id == 0 ? "..." : (msg.isRead ? "✓✓" : "✓");
                            g.setColor(msg.isRead ? 0x38A169 : 0xAABBCC);
                            // The tick is drawn even when no time text is available.
                            String timeAndTick = timeStr.length() > 0 ? timeStr + " " + tick : tick;
                            g.drawString(timeAndTick, bubbleX + bubbleW - timeFont.stringWidth(timeAndTick) - padding - 2, textY, Graphics.LEFT | Graphics.TOP);
                        } else {
                            if (timeStr.length() > 0) {
                                g.setColor(0x718096);
                                g.drawString(timeStr, bubbleX + bubbleW - timeFont.stringWidth(timeStr) - padding - 2, textY, Graphics.LEFT | Graphics.TOP);
                            }
                        }
                    }
                }
            }
        }
        
        // Restoring the clip lets the header and bars below cover the full width and height.
        g.setClip(prevClipX, prevClipY, prevClipW, prevClipH);

        // ===== DRAW HEADER =====
        g.setColor(0x0066FF);
        g.fillRect(0, 0, w, headerH);
        g.setColor(0x0052CC);
        g.fillRect(0, headerH - 3, w, 3);
        
        Font headerFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        Font countFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        
        // "group" gets "G: " and any other non-DM type gets "R: ".
        String prefix = "dm".equals(chatType) ? "" : "group".equals(chatType) ? "G: " : "R: ";
        String headerTitle = prefix + title;
        
        int rightPadding = 8;
        if (!"dm".equals(chatType)) {
            // Member count badge
            if (memberCount > 0) {
                String countStr = memberCount + " mem";
                int countW = countFont.stringWidth(countStr) + 8;
                int countH = countFont.getHeight() + 4;
                int cx = w - countW - 6;
                int cy = (headerH - countH) / 2;
                
                g.setColor(0x0E3F88);
                g.fillRoundRect(cx, cy, countW, countH, 6, 6);
                g.setColor(0xCCE0FF);
                g.setFont(countFont);
                g.drawString(countStr, cx + 4, cy + 2, Graphics.LEFT | Graphics.TOP);
                // Reserves the badge width plus margin so the title is shortened before it reaches
                // the badge.
                rightPadding = countW + 12;
            }
        } else {
            if (isOnline) {
                g.setColor(0x38A169);
                // The online dot appears only in direct chats.
                g.fillArc(w - 18, (headerH - 8) / 2, 8, 8, 0, 360);
                g.setColor(0xffffff);
                g.drawArc(w - 18, (headerH - 8) / 2, 8, 8, 0, 360);
                rightPadding = 24;
            }
        }
        
        g.setFont(headerFont);
        g.setColor(0xffffff);
        int maxTitleW = w - rightPadding - 8;
        String dispTitle = headerTitle;
        if (headerFont.stringWidth(dispTitle) > maxTitleW) {
            // Drops one character at a time until the title plus "..." fits, but never goes below
            // 4 characters, so a very narrow screen can still overflow.
            while (dispTitle.length() > 4 && headerFont.stringWidth(dispTitle + "...") > maxTitleW) {
                dispTitle = dispTitle.substring(0, dispTitle.length() - 1);
            }
            dispTitle += "...";
        }
        g.drawString(dispTitle, 8, (headerH - headerFont.getHeight()) / 2 + 1, Graphics.LEFT | Graphics.TOP);
        
        // Input bar
        int inputY = h - statusH - inputH;
        g.setColor(0xffffff);
        g.fillRect(0, inputY, w, inputH);
        g.setColor(0x3182CE);
        g.drawRoundRect(4, inputY + 2, w - 8, inputH - 4, 6, 6);
        Font smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        g.setFont(smallFont);
        g.setColor(0x718096);
        String cueText = "Press 9 to type message...";
        g.drawString(cueText, 10, inputY + (inputH - smallFont.getHeight()) / 2, Graphics.LEFT | Graphics.TOP);
        
        // Status bar
        g.setColor(0xEDF2F7);
        g.fillRect(0, h - statusH, w, statusH);
        g.setColor(0xe2e8f0);
        g.drawLine(0, h - statusH, w, h - statusH);
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        g.setColor(0x718096);
        // Key hints are shown whenever there is no status text.
        String helpStr = statusMessage.length() > 0 ? statusMessage : "0:Refresh  9:Write  5:Reply";
        g.drawString(helpStr, 4, h - statusH + 2, Graphics.LEFT | Graphics.TOP);
    }

    private String formatTime(long timestamp) {
        // Passes null as the second argument for every message.
        return TimeUtil.formatChatMessageTime(timestamp, null);
    }

    /**
     * Breaks text by character, not by word, and starts a new line at each '\n'; e.g. "ab\ncd"
     * gives ["ab", "cd"].
     */
    private Vector wrapText(String txt, Font font, int maxWidth) {
        Vector lines = new Vector();
        if (txt == null || txt.length() == 0) {
            // Null or empty text still yields one empty line, so a bubble always has at least one
            // line of height.
            lines.addElement("");
            return lines;
        }

        StringBuffer currentLine = new StringBuffer();
        int len = txt.length();
        int i = 0;
        
        while (i < len) {
            char c = txt.charAt(i);
            
            if (c == '\n') {
                lines.addElement(currentLine.toString());
                currentLine.setLength(0);
                i++;
                continue;
            }
            
            // The width is measured with the next character added; if that overflows, the current
            // line is closed first and the character starts a new one.
            if (font.stringWidth(currentLine.toString() + c) > maxWidth) {
                lines.addElement(currentLine.toString());
                currentLine.setLength(0);
            }
            
            currentLine.append(c);
            i++;
        }
        
        // A trailing newline does not add a final empty line.
        if (currentLine.length() > 0) {
            lines.addElement(currentLine.toString());
        }
        
        return lines;
    }

    // Keypad: 0/* refresh, 2/8 move selection, 1/# first/last, 9 write, 5 reply, 7 image or sender, 3 image
    public void keyPressed(int keyCode) {
        int gameAction = getGameAction(keyCode);
        
        if (keyCode == Canvas.KEY_NUM0 || keyCode == Canvas.KEY_STAR) {
            // Refresh updates
            int afterId = 0;
            if (loadedCount > 0) {
                MessageItem last = (MessageItem) messages.elementAt(loadedCount - 1);
                // Uses the newest loaded message's id as afterId; before any load succeeds this
                // is a full reload.
                afterId = last.id;
            }
            loadMessages(afterId);
        } else if (keyCode == Canvas.KEY_NUM2 || gameAction == UP) {
            // Scroll Up - select older messages
            if (selectedMsgIndex > 0) {
                selectedMsgIndex--;
                repaint();
            }
        } else if (keyCode == Canvas.KEY_NUM8 || gameAction == DOWN) {
            // Scroll Down - select newer messages
            if (selectedMsgIndex < messages.size() - 1) {
                selectedMsgIndex++;
                repaint();
            }
        } else if (keyCode == Canvas.KEY_NUM1) {
            // Jump to Top
            if (!messages.isEmpty()) {
                selectedMsgIndex = 0;
                repaint();
            }
        } else if (keyCode == Canvas.KEY_POUND) {
            // Jump to Bottom
            scrollToBottom();
            repaint();
        } else if (keyCode == Canvas.KEY_NUM9) {
            // Write message (9 key trigger)
            openCompose(0);
        } else if (keyCode == Canvas.KEY_NUM5 || gameAction == FIRE) {
            // Reply to selected message
            int replyToId = 0;
            if (selectedMsgIndex >= 0 && selectedMsgIndex < messages.size()) {
                MessageItem selected = (MessageItem) messages.elementAt(selectedMsgIndex);
                // A pending message has id 0, so replying to it opens a plain compose without
                // reply context.
                replyToId = selected.id;
            }
            openCompose(replyToId);
        } else if (keyCode == Canvas.KEY_NUM7) {
            // View image or sender profile
            if (selectedMsgIndex >= 0 && selectedMsgIndex < messages.size()) {
                MessageItem selected = (MessageItem) messages.elementAt(selectedMsgIndex);
                // An image takes priority; the sender's direct chat opens only when there is no
                // image.
                if (selected.imageUrl != null && selected.imageUrl.length() > 0) {
                    openImageView(selected.imageUrl);
                } else if (!"dm".equals(chatType) && !selected.isMine && selected.senderId > 0) {
                    midlet.openDmChat(selected.senderId, selected.senderUsername, selected.senderName);
                }
            }
        } else if (keyCode == Canvas.KEY_NUM3) {
            // View selected message image
            if (selectedMsgIndex >= 0 && selectedMsgIndex < messages.size()) {
                MessageItem selected = (MessageItem) messages.elementAt(selectedMsgIndex);
                if (selected.imageUrl != null && selected.imageUrl.length() > 0) {
                    openImageView(selected.imageUrl);
                }
            }
        }
    }

    // Touch Screen Support
    protected void pointerPressed(int x, int y) {
        int h = getHeight();
        int statusH = 20;
        
        // Tap on input field area
        if (y >= h - statusH - 24 && y < h - statusH) {
            openCompose(0);
            return;
        }
        
        // Tap on header to refresh
        if (y < headerH) {
            // A tap on the header always does a full reload, unlike key 0, which loads
            // incrementally.
            loadMessages(0);
            return;
        }
        
        // Null until the first paint with messages, so taps before then go straight to compose.
        if (msgYPositions == null) {
            openCompose(0);
            return;
        }
        
        // Check if clicking message bubble to select/view
        for (int i = 0; i < messages.size(); i++) {
            if (i < msgYPositions.length) {
                // Hit testing uses only the y coordinate and the positions from the last paint; x
                // is ignored.
                if (y >= msgYPositions[i] && y < msgYPositions[i] + msgHeights[i]) {
                    MessageItem msg = (MessageItem) messages.elementAt(i);
                    selectedMsgIndex = i;
                    
                    // Check if clicked on sender name in group
                    if (!"dm".equals(chatType) && !msg.isMine && msg.senderId > 0) {
                        Font senderFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
                        // The top 4 px padding plus the sender-name line height acts as the name's
                        // tap zone.
                        if (y < msgYPositions[i] + 4 + senderFont.getHeight() + 2 && y > msgYPositions[i]) {
                            midlet.openDmChat(msg.senderId, msg.senderUsername, msg.senderName);
                            return;
                        }
                    }
                    
                    // Check if image present
                    if (msg.imageUrl != null && msg.imageUrl.length() > 0) {
                        openImageView(msg.imageUrl);
                        return;
                    }
                    
                    // Otherwise just select the message
                    repaint();
                    return;
                }
            }
        }
        
        // Tap on an empty area opens compose
        openCompose(0);
    }

    private void openCompose(int replyToId) {
        String replyAuthor = null;
        String replySnippet = null;
        
        // Reply context is only filled in when the selected message really is the one being
        // replied to.
        if (replyToId > 0 && selectedMsgIndex >= 0 && selectedMsgIndex < messages.size()) {
            MessageItem selected = (MessageItem) messages.elementAt(selectedMsgIndex);
            if (selected.id == replyToId) {
                // Falls back to senderUsername when senderName is null or empty.
                replyAuthor = (selected.senderName != null && selected.senderName.length() > 0) ? selected.senderName : selected.senderUsername;
                replySnippet = selected.body;
            }
        }
        
        // Passes this canvas along with the reply id, author and snippet to the midlet's compose
        // box.
        midlet.showComposeTextBox(this, replyToId, replyAuthor, replySnippet);
    }

    private void openImageView(String imgUrl) {
        // Passes this canvas to ImageViewCanvas together with the URL.
        Display.getDisplay(midlet).setCurrent(new ImageViewCanvas(midlet, this, imgUrl));
    }

    public void commandAction(Command c, Displayable d) {
        if (c == cmdWrite) {
            openCompose(0);
        } else if (c == cmdBack) {
            midlet.showMainScreen();
        } else if (c == cmdRefresh) {
            // Same incremental rule as key 0: loads messages after the newest one loaded.
            int afterId = 0;
            if (loadedCount > 0) {
                MessageItem last = (MessageItem) messages.elementAt(loadedCount - 1);
                afterId = last.id;
            }
            loadMessages(afterId);
        } else if (c == cmdReply) {
            int replyToId = 0;
            if (selectedMsgIndex >= 0 && selectedMsgIndex < messages.size()) {
                MessageItem selected = (MessageItem) messages.elementAt(selectedMsgIndex);
                replyToId = selected.id;
            }
            openCompose(replyToId);
        } else if (c == cmdSendPhoto) {
            // The photo form receives this canvas and the current chat's type and target id.
            Display.getDisplay(midlet).setCurrent(new SendPhotoForm(midlet, this, chatType, targetId));
        } else if (c == cmdViewImage) {
            if (selectedMsgIndex >= 0 && selectedMsgIndex < messages.size()) {
                MessageItem selected = (MessageItem) messages.elementAt(selectedMsgIndex);
                if (selected.imageUrl != null && selected.imageUrl.length() > 0) {
                    openImageView(selected.imageUrl);
                }
            }
        } else if (c == cmdViewSender) {
            if (selectedMsgIndex >= 0 && selectedMsgIndex < messages.size()) {
                MessageItem selected = (MessageItem) messages.elementAt(selectedMsgIndex);
                // Own messages and messages without a positive sender id are skipped.
                if (!selected.isMine && selected.senderId > 0) {
                    midlet.openDmChat(selected.senderId, selected.senderUsername, selected.senderName);
                }
            }
        }
    }
}
