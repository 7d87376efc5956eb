/*
 * Acts as the application's entry point and screen switcher: it owns the single Display, and every
 * screen it creates receives this MIDlet so it can call back into the show and open methods to
 * move on. Startup loads Storage before the splash screen appears, and later navigation replaces
 * the current screen through setCurrent. Only the main screen is kept and reused; the login,
 * registration, chat, compose, search, profile and settings screens are built fresh on every call.
 */
package top.syvelia.chat;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import top.syvelia.chat.model.ThreadItem;
import top.syvelia.chat.storage.Storage;
import top.syvelia.chat.ui.ChatCanvas;
import top.syvelia.chat.ui.ComposeTextBox;
import top.syvelia.chat.ui.ForgotPasswordForm;
import top.syvelia.chat.ui.LoginForm;
import top.syvelia.chat.ui.MainCanvas;
import top.syvelia.chat.ui.RegisterForm;
import top.syvelia.chat.ui.SearchUsersForm;
import top.syvelia.chat.ui.SettingsForm;
import top.syvelia.chat.ui.SplashCanvas;
import top.syvelia.chat.ui.UserProfileCanvas;

public class OSChatMIDlet extends MIDlet {

    private Display display;
    private SplashCanvas splashCanvas;
    private MainCanvas mainCanvas;

    protected void startApp() {
        // The null check makes startup run once, so if the platform calls startApp again after
        // pauseApp, the current screen stays and Storage is not reloaded.
        if (display == null) {
            display = Display.getDisplay(this);
            Storage.load();
            splashCanvas = new SplashCanvas(this);
            display.setCurrent(splashCanvas);
            splashCanvas.start();
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    public void exitApp() {
        // destroyApp is empty here, so exiting comes down to notifyDestroyed telling the platform
        // the MIDlet has finished.
        destroyApp(true);
        notifyDestroyed();
    }

    public void showLoginScreen() {
        mainCanvas = null;
        display.setCurrent(new LoginForm(this));
    }

    public void showRegisterScreen() {
        display.setCurrent(new RegisterForm(this));
    }

    public void showForgotPasswordScreen() {
        display.setCurrent(new ForgotPasswordForm(this));
    }

    public void showMainScreen() {
        // Created once and cached, so returning to the main screen reuses the same canvas; onShow
        // still runs on every display.
        if (mainCanvas == null) {
            mainCanvas = new MainCanvas(this);
        }
        display.setCurrent(mainCanvas);
        mainCanvas.onShow();
    }

    public void openChat(ThreadItem thread) {
        // A thread with no chat type is treated as a direct message. For "dm" the id passed on is
        // the other user's id, otherwise the thread's own chat id, e.g. a non-dm thread with
        // chatId 7 opens chat 7.
        String chatType = thread.chatType != null ? thread.chatType : "dm";
        int targetId;
        if ("dm".equals(chatType)) {
            targetId = thread.otherUserId;
        } else {
            targetId = thread.chatId;
        }
        ChatCanvas chat = new ChatCanvas(this, chatType, targetId, thread.getDisplayName(),
                thread.isOnline, thread.memberCount);
        display.setCurrent(chat);
        chat.onOpen();
    }

    public void openDmChat(int otherUserId, String otherUsername, String otherDisplayName) {
        // Falls back to "@" plus the username when the display name is null or empty, e.g.
        // username ann gives @ann. The online flag is always passed as false.
        String name = otherDisplayName != null && otherDisplayName.length() > 0
                ? otherDisplayName : "@" + otherUsername;
        ChatCanvas chat = new ChatCanvas(this, "dm", otherUserId, name, false);
        display.setCurrent(chat);
        chat.onOpen();
    }

    public void showComposeTextBox(ChatCanvas chatCanvas, int replyToId) {
        showComposeTextBox(chatCanvas, replyToId, null, null);
    }

    public void showComposeTextBox(ChatCanvas chatCanvas, int replyToId,
                                   String replyAuthor, String replySnippet) {
        display.setCurrent(new ComposeTextBox(this, chatCanvas, replyToId,
                replyAuthor, replySnippet));
    }

    public void showSearchUsersForm() {
        display.setCurrent(new SearchUsersForm(this));
    }

    public void showUserProfile(String username) {
        display.setCurrent(new UserProfileCanvas(this, username));
    }

    public void showSettingsScreen(boolean fromLogin) {
        display.setCurrent(new SettingsForm(this, fromLogin));
    }
}
