import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** Job: Exit asks "Are you sure?"; NO returns, YES shows the demo screen, then the program exits. */
public class ExitTest {

    @Test
    public void exitAsksThenShowsDemoScreenAndExits() {
        MainCanvas canvas = Phone.toMainMenu();
        Phone.choose("Exit");
        Phone.waitFor(12);
        // Left command 3 and right command 4 are the prompt's soft keys. RIGHT_SOFT is the one
        // that goes back to the main menu.
        assertEquals(3, canvas.getLeftCmd());
        assertEquals(4, canvas.getRightCmd());
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor(GameView.MAIN_MENU);

        Phone.choose("Exit");
        Phone.waitFor(12);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor(18);
        // MainCanvas.instance is cleared some time after the demo screen, so it is polled for up
        // to 200 × 50 ms = 10 s.
        for (int i = 0; i < 200 && MainCanvas.instance != null; i++) {
            Phone.sleep(50);
        }
        assertNull(MainCanvas.instance);
    }
}
