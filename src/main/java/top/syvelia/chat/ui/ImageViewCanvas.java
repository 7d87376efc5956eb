/*
 * Shows one remote image full screen. Construction starts a background download, and paint draws
 * whichever of three states is current: loading, error, or the scaled image. The download thread
 * writes image, loading and errorMsg, then calls repaint. Retry is added only after a failure and
 * removed before reloading. Back drops the bitmap and restores the screen that was showing before.
 */
package top.syvelia.chat.ui;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import top.syvelia.chat.OSChatMIDlet;
import top.syvelia.chat.net.HttpUtil;

/**
 * Full-screen image viewer using Canvas for proper event handling.
 * Downloads the image in a background thread and scales it down to fit the screen.
 */
public class ImageViewCanvas extends Canvas implements CommandListener {

    private OSChatMIDlet midlet;
    /**
     * Screen restored when Back is pressed.
     */
    private Displayable previousScreen;
    private String imageUrl;
    private Image image;
    /**
     * paint checks loading first, then errorMsg, then image, so the order in which the thread sets
     * these decides what is drawn.
     */
    private boolean loading = true;
    private String errorMsg = null;

    private Command cmdBack;
    private Command cmdRetry;

    public ImageViewCanvas(OSChatMIDlet midlet, Displayable previousScreen, String imageUrl) {
        this.midlet = midlet;
        this.previousScreen = previousScreen;
        this.imageUrl = imageUrl;

        cmdBack = new Command("Back", Command.BACK, 1);
        cmdRetry = new Command("Retry", Command.OK, 2);
        addCommand(cmdBack);
        setCommandListener(this);

        loadImage();
    }

    /**
     * Clears the old state and repaints before the thread starts, so an earlier error or image
     * disappears at once. Called from the constructor and from Retry.
     */
    private void loadImage() {
        loading = true;
        errorMsg = null;
        image = null;
        repaint();

        final String url = buildFullUrl(imageUrl);

        new Thread(new Runnable() {
            public void run() {
                try {
                    byte[] data = HttpUtil.downloadBytes(url);

                    if (data != null && data.length > 0) {
                        Image img = Image.createImage(data, 0, data.length);
                        // Scale the image to fit the screen
                        int maxW = getWidth();
                        // Example: on a 240x320 screen the image must fit within 240x280.
                        int maxH = getHeight() - 40; // leave room for text
                        image = scaleToFit(img, maxW, maxH);
                        loading = false;
                    } else {
                        loading = false;
                        errorMsg = "Failed to download image.";
                        // Retry appears only after a failure; commandAction removes it again
                        // before reloading, so it is never shown during a download.
                        addCommand(cmdRetry);
                    }
                } catch (OutOfMemoryError oom) {
                    loading = false;
                    errorMsg = "Image too large for memory.";
                    addCommand(cmdRetry);
                } catch (Exception e) {
                    loading = false;
                    errorMsg = "Error: " + (e.getMessage() != null ? e.getMessage() : e.toString());
                    addCommand(cmdRetry);
                }
                repaint();
            }
        }).start();
    }

    /**
     * Null gives an empty string. Anything starting with "http" (which includes https) is used as
     * is. Relative paths are joined to the fixed base, with a slash added only when missing:
     * "img/a.png" and "/img/a.png" give the same result.
     */
    private String buildFullUrl(String url) {
        if (url == null) return "";
        if (url.startsWith("http")) return url;
        return "https://chat.example" + (url.startsWith("/") ? "" : "/") + url;
    }

    /**
     * Scale an Image to fit within max dimensions.
     * Only downscales - never upscales.
     */
    private Image scaleToFit(Image src, int maxW, int maxH) {
        int srcW = src.getWidth();
        int srcH = src.getHeight();

        // If already small enough, return as-is
        if (srcW <= maxW && srcH <= maxH) return src;

        // Calculate scale to fit inside maxW x maxH
        double scaleW = (double) maxW / srcW;
        double scaleH = (double) maxH / srcH;
        // Taking the smaller factor keeps the aspect ratio. For 640x480 into 240x280: scaleW is
        // 0.375 and scaleH is about 0.583, so scale is 0.375 and the result is 240x180.
        double scale = Math.min(scaleW, scaleH);

        int destW = (int) (srcW * scale);
        int destH = (int) (srcH * scale);
        // A very thin source can truncate to zero, which createRGBImage cannot take. For example,
        // 2000x1 into 240x280 gives a scale of 0.12 and a height of 0, raised to 1.
        if (destW <= 0) destW = 1;
        if (destH <= 0) destH = 1;

        // Nearest-neighbor scale down
        int[] srcRGB = new int[srcW * srcH];
        src.getRGB(srcRGB, 0, srcW, 0, 0, srcW, srcH);

        int[] destRGB = new int[destW * destH];
        for (int y = 0; y < destH; y++) {
            // Integer nearest-neighbour mapping. With 480 source rows and 180 destination rows,
            // row 1 reads source row 2 (480/180) and row 179 reads row 477.
            int srcY = y * srcH / destH;
            for (int x = 0; x < destW; x++) {
                int srcX = x * srcW / destW;
                destRGB[y * destW + x] = srcRGB[srcY * srcW + srcX];
            }
        }

        // true keeps the alpha channel from getRGB, so transparent pixels stay transparent.
        return Image.createRGBImage(destRGB, destW, destH, true);
    }

    // ---- Drawing ----

    protected void paint(Graphics g) {
        int w = getWidth();
        int h = getHeight();

        // Dark background
        g.setColor(0x1A1A2E);
        g.fillRect(0, 0, w, h);

        // Header
        int headerH = 28;
        g.setColor(0x0066FF);
        g.fillRect(0, 0, w, headerH);
        Font hf = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        g.setFont(hf);
        g.setColor(0xFFFFFF);
        g.drawString("Image Viewer", 8, (headerH - hf.getHeight()) / 2 + 1, Graphics.TOP | Graphics.LEFT);

        if (loading) {
            // Loading box
            Font lf = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
            g.setFont(lf);
            g.setColor(0xFFFFFF);
            String msg = "Downloading image...";
            int tw = lf.stringWidth(msg);
            g.drawString(msg, (w - tw) / 2, h / 2 - 10, Graphics.TOP | Graphics.LEFT);

            // Progress bar
            g.setColor(0x0066FF);
            int barW = w * 2 / 3;
            int barH = 6;
            int barX = (w - barW) / 2;
            int barY = h / 2 + 20;
            // The filled part is always half of the outlined bar (barW/2); nothing in this class
            // changes it as the download advances.
            g.fillRoundRect(barX, barY, barW / 2, barH, 4, 4);
            g.setColor(0x444466);
            g.drawRoundRect(barX, barY, barW, barH, 4, 4);
        } else if (errorMsg != null) {
            Font ef = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
            g.setFont(ef);
            g.setColor(0xE53E3E);
            int tw = ef.stringWidth(errorMsg);
            g.drawString(errorMsg, (w - tw) / 2, h / 2, Graphics.TOP | Graphics.LEFT);
        } else if (image != null) {
            int imgX = (w - image.getWidth()) / 2;
            // Centres the image in the area below the header. An image taller than that area would
            // start above the header, so it is pinned to the header's bottom edge instead.
            int imgY = headerH + (h - headerH - image.getHeight()) / 2;
            // Don't go above the header
            if (imgY < headerH) imgY = headerH;
            g.drawImage(image, imgX, imgY, Graphics.TOP | Graphics.LEFT);
        }

        // Footer hint
        Font ff = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        g.setFont(ff);
        g.setColor(0x888888);
        String footer = "Press Back to close";
        g.drawString(footer, (w - ff.stringWidth(footer)) / 2, h - 18, Graphics.TOP | Graphics.LEFT);
    }

    // ---- Commands ----

    public void commandAction(Command c, Displayable d) {
        if (c == cmdBack) {
            // Dropping the reference before System.gc() lets the scaled bitmap be collected, since
            // this canvas object may still be referenced elsewhere.
            image = null;
            System.gc();
            Display.getDisplay(midlet).setCurrent(previousScreen);
        } else if (c == cmdRetry) {
            removeCommand(cmdRetry);
            loadImage();
        }
    }

    protected void keyPressed(int keyCode) {
        int action = getGameAction(keyCode);
        if (action != Canvas.FIRE && keyCode == Canvas.KEY_NUM5) {
        }
    }
}
