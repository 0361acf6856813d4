import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Job: hideNotify shows "Game Suspended"; a key resumes where it was. */
public class PauseTest {

    @Test
    public void pauseShowsSuspendedAndKeyResumes() {
        MainCanvas canvas = Phone.toMainMenu();
        Phone.press(Phone.DOWN);
        // The selection moved to index 1 must survive the pause.
        assertEquals(1, canvas.getSelectedIndex());

        canvas.hideNotify();
        // The suspended screen paints white and none of the menu colour 0x2080C0.
        assertTrue(painted(canvas, 0xFFFFFF) > 0);
        assertEquals(0, painted(canvas, 0x2080C0));

        // The first key after the pause only resumes: the state stays MAIN_MENU and the selection
        // stays at 1. The next DOWN moves it to 2.
        Phone.press(Phone.DOWN);
        assertEquals(GameView.MAIN_MENU, canvas.getState());
        assertEquals(1, canvas.getSelectedIndex());
        // Gives the frame thread time to repaint the menu before its colour is counted.
        Phone.sleep(200);
        assertTrue(painted(canvas, 0x2080C0) > 0);
        Phone.press(Phone.DOWN);
        assertEquals(2, canvas.getSelectedIndex());
    }

    /**
     * Pixels of this colour in the screen painted into an image. The frame thread paints through
     * the same context, so the most of three paints is taken.
     */
    private static int painted(MainCanvas canvas, int rgb) {
        int most = 0;
        for (int i = 0; i < 3; i++) {
            most = Math.max(most, count(paint(canvas), rgb));
        }
        return most;
    }

    private static int[] paint(MainCanvas canvas) {
        Image image = Image.createImage(canvas.getWidth(), canvas.getHeight());
        canvas.markDirty();
        canvas.paint(image.getGraphics());
        int[] pixels = new int[canvas.getWidth() * canvas.getHeight()];
        image.getRGB(pixels, 0, canvas.getWidth(), 0, 0, canvas.getWidth(), canvas.getHeight());
        return pixels;
    }

    private static int count(int[] pixels, int rgb) {
        int count = 0;
        for (int i = 0; i < pixels.length; i++) {
            // getRGB returns ARGB, so alpha is masked off and only RGB is compared.
            count += (pixels[i] & 0xFFFFFF) == rgb ? 1 : 0;
        }
        return count;
    }
}
