package top.syvelia.chat;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import org.junit.Test;

import chatserver.ChatServer;

/** Job 11: an image message's picture is downloaded and scaled to the screen; a failure offers Retry. */
public class ImageViewTest extends PhoneTest {

    @Test
    public void showsTheScaledImageAndRetriesAfterAFailure() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(400, 200, BufferedImage.TYPE_INT_RGB), "png", png);
        ChatServer.Message m = server.addMessage(server.dmKey(1, 2), 2, "Look", png.toByteArray(), 0);

        signIn("ann", "annpass");
        waitFor("Bob Stone");
        key('5');
        waitFor("[Photo] Tap to view");
        press("View Image");
        // 400x200 fits a 176x136 area at 176x88.
        waitFor("ImageViewCanvas", "Image Viewer", "[image 176x88]");
        press("Back");

        server.files.remove(m.image);
        key('3');
        waitFor("ImageViewCanvas", "Failed to download image.");
        server.files.put(m.image, png.toByteArray());
        press("Retry");
        waitFor("[image 176x88]");
    }
}
