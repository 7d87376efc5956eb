package top.syvelia.chat;

import static org.junit.Assert.fail;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Supplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.j2se.J2SEDisplayGraphics;
import org.microemu.device.ui.CommandUI;

import chatserver.ChatServer;

/**
 * Runs the real MIDlet in MicroEmulator, in-process and headless, against the chat server
 * stand-in, and presses what a user presses. The MIDlet's classes are loaded by the emulator's
 * own class loader on every start, as on a phone, so a second start is a restart with only the
 * record stores kept.
 */
public abstract class PhoneTest {
    protected static final File HOME = new File("target/phone-home").getAbsoluteFile();
    /** The y at which the last screen() drew each text of a Canvas. */
    protected static final Map<String, Integer> drawnAt = new HashMap<>();
    /** MicroEmulator's device that start() opens: its default one unless a test picks another. */
    protected String device = "org/microemu/device/default/device.xml";
    protected ChatServer server;
    protected String serverUrl;

    @BeforeClass
    public static void phoneHome() {
        System.setProperty("user.home", HOME.getPath());
    }

    @Before
    public void startServer() throws Exception {
        deleteTree(new File(HOME, ".microemulator"));
        server = new ChatServer(new File("stubs"));
        serverUrl = "http://127.0.0.1:" + server.start(0);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    protected void start() {
        Headless.main(new String[] {"--quiet", "--device", device, "--rms", "file", "--impl", "org.microemu.cldc.file.FileSystem",
                "--appclassloader", "relaxed", "--appclasspath", "target/classes", "top.syvelia.chat.OSChatMIDlet"});
    }

    /** Skips past the unreachable default server and points App Settings at the stand-in. */
    protected void useStandIn() {
        start();
        press("Skip");
        press("Settings");
        type("Server URL", serverUrl);
        press("Save");
        waitFor("LoginForm");
    }

    protected void signIn(String username, String password) {
        useStandIn();
        logIn(username, password);
    }

    protected static void logIn(String username, String password) {
        type("Username or Email", username);
        type("Password", password);
        press("Login");
        waitFor("MainCanvas");
    }

    /** The MIDlet's display access, or null while no MIDlet is up (between Exit and the Launcher). */
    protected static DisplayAccess display() {
        MIDletAccess a = MIDletBridge.getMIDletAccess();
        return a == null ? null : a.getDisplayAccess();
    }

    protected static Displayable current() {
        DisplayAccess d = display();
        return d == null ? null : d.getCurrent();
    }

    /** Waits until the current screen has no load running and its class name or text holds each text. */
    protected static void waitFor(String... texts) {
        poll(() -> {
            if (loading()) return null;
            String seen = screen();
            for (String t : texts) if (!seen.contains(t)) return null;
            return seen;
        }, String.join(", ", texts));
    }

    /** Whether a loading flag of the current screen (loading, loadingThreads, ...) is set. */
    private static boolean loading() {
        Displayable d = current();
        for (Class<?> k = d == null ? Object.class : d.getClass(); k != Object.class; k = k.getSuperclass()) {
            for (Field f : k.getDeclaredFields()) {
                if (f.getName().startsWith("loading") && f.getType() == boolean.class && (Boolean) read(f, d)) return true;
            }
        }
        return false;
    }

    /** The screen's class, title and text: a Form's items, a TextBox's text, what a Canvas paints. */
    protected static String screen() {
        Displayable d = current();
        if (d == null) return "";
        StringBuilder sb = new StringBuilder(d.getClass().getSimpleName()).append('\n');
        if (d.getTitle() != null) sb.append(d.getTitle()).append('\n');
        if (d instanceof Form) {
            Form f = (Form) d;
            for (int i = 0; i < f.size(); i++) {
                Item item = f.get(i);
                if (item.getLabel() != null) sb.append(item.getLabel()).append(": ");
                if (item instanceof StringItem) sb.append(((StringItem) item).getText());
                if (item instanceof TextField) sb.append(((TextField) item).getString());
                if (item instanceof ChoiceGroup) {
                    ChoiceGroup c = (ChoiceGroup) item;
                    for (int j = 0; j < c.size(); j++) sb.append(c.isSelected(j) ? "[x] " : "[ ] ").append(c.getString(j)).append('\n');
                }
                sb.append('\n');
            }
        } else if (d instanceof TextBox) {
            sb.append(((TextBox) d).getString());
        } else if (d instanceof Canvas) {
            Canvas c = (Canvas) d;
            drawnAt.clear();
            Graphics2D awt = new BufferedImage(c.getWidth(), c.getHeight(), BufferedImage.TYPE_INT_RGB).createGraphics();
            awt.setClip(0, 0, c.getWidth(), c.getHeight());
            J2SEDisplayGraphics g = new J2SEDisplayGraphics(awt, null) {
                public void drawString(String s, int x, int y, int anchor) {
                    sb.append(s).append('\n');
                    drawnAt.put(s, y);
                }

                public void drawImage(Image img, int x, int y, int anchor) {
                    sb.append("[image ").append(img.getWidth()).append('x').append(img.getHeight()).append("]\n");
                }
            };
            serially(() -> method(d.getClass(), "paint").invoke(d, g));
        }
        return sb.toString();
    }

    /** Fires the command with this label on the current screen, waiting for it to be offered. */
    protected static void press(String label) {
        Command c = waitForCommand(label);
        display().commandAction(c, current());
    }

    /** Waits until the current screen offers the command with this label. */
    protected static Command waitForCommand(String label) {
        return poll(() -> command(label), "command " + label);
    }

    protected static boolean offers(String label) {
        return command(label) != null;
    }

    private static Command command(String label) {
        DisplayAccess d = display();
        if (d == null || d.getCurrentUI() == null) return null;
        for (Object o : d.getCurrentUI().getCommandsUI()) {
            Command c = ((CommandUI) o).getCommand();
            if (c.getLabel().equals(label)) return c;
        }
        return null;
    }

    /** Types into the text field with this label on the current Form. */
    protected static void type(String label, String text) {
        poll(() -> {
            for (Item it : items()) {
                if (it instanceof TextField && label.equals(it.getLabel())) return (TextField) it;
            }
            return null;
        }, "field " + label).setString(text);
    }

    /** Ticks, or clears, the entry with this text in a ChoiceGroup of the current Form. */
    protected static void check(String entry, boolean on) {
        poll(() -> {
            for (Item it : items()) {
                for (int j = 0; it instanceof ChoiceGroup && j < ((ChoiceGroup) it).size(); j++) {
                    if (((ChoiceGroup) it).getString(j).equals(entry)) {
                        ((ChoiceGroup) it).setSelectedIndex(j, on);
                        return it;
                    }
                }
            }
            return null;
        }, "choice " + entry);
    }

    private static Item[] items() {
        if (!(current() instanceof Form)) return new Item[0];
        Form f = (Form) current();
        Item[] items = new Item[f.size()];
        for (int i = 0; i < items.length; i++) items[i] = f.get(i);
        return items;
    }

    /** Polls for up to twenty seconds until the supplier gives something. */
    protected static <T> T poll(Supplier<T> s, String what) {
        for (int i = 0; i < 200; i++) {
            T t = s.get();
            if (t != null) return t;
            sleep(100);
        }
        fail("Never found " + what + " on\n" + screen());
        return null;
    }

    protected static void tap(int x, int y) {
        display().pointerPressed(x, y);
    }

    protected static void key(char c) {
        display().keyPressed(c);
    }

    /** A field of the current screen, read the way the screen itself reads it. */
    protected static Object state(String name) {
        Displayable d = current();
        for (Class<?> k = d.getClass(); k != null; k = k.getSuperclass()) {
            for (Field f : k.getDeclaredFields()) {
                if (f.getName().equals(name)) return serially(() -> read(f, d));
            }
        }
        throw new IllegalArgumentException("No field " + name + " in " + d);
    }

    /**
     * Runs on the emulator's event thread, where the phone runs paint, keys and taps, after the
     * keys and taps already sent, so a test's paint or read never lands inside one of them. With
     * no MIDlet up, or one being destroyed and so with no event thread left, it runs here.
     */
    private static <T> T serially(Callable<T> c) {
        DisplayAccess a = display();
        FutureTask<T> task = new FutureTask<>(c);
        try {
            if (a != null) {
                a.getDisplay().callSerially(task);
                try {
                    return task.get(2, TimeUnit.SECONDS);
                } catch (TimeoutException e) {
                    // The event thread is gone or slow: run it below, unless it has started.
                }
            }
            task.run();
            return task.get();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static Object read(Field f, Object o) {
        f.setAccessible(true);
        try {
            return f.get(o);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    /** A static field of AvatarCache, read through the class loader that runs the MIDlet. */
    protected static Object avatarCache(String name) {
        try {
            return read(current().getClass().getClassLoader().loadClass("top.syvelia.chat.ui.AvatarCache").getDeclaredField(name), null);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    protected static int count(String name) {
        return ((Vector<?>) state(name)).size();
    }

    private static Method method(Class<?> k, String name) {
        for (; k != null; k = k.getSuperclass()) {
            for (Method m : k.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == 1) {
                    m.setAccessible(true);
                    return m;
                }
            }
        }
        throw new IllegalArgumentException(name);
    }

    protected static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    private static void deleteTree(File f) {
        File[] children = f.listFiles();
        if (children != null) for (File c : children) deleteTree(c);
        f.delete();
    }
}
