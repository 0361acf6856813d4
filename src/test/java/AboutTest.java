/*
 * Drives the running program from the main menu into About, checks that the listed lines appear in
 * this order in the dialog text, then, while About (state 10) stays up, expects the canvas counter
 * to rise before the program returns to the main menu by itself.
 */
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job: About shows heading, name, version, demo, vendor and rights, scrolls by itself and returns. */
public class AboutTest {

    @Test
    public void aboutScrollsByItselfBackToMainMenu() {
        MainCanvas canvas = Phone.toMainMenu();
        Phone.choose("About");
        Phone.waitFor(10);
        String text = Phone.dialogText();
        String[] expected = {"About", "Hearts and Spades", "v 1.0.0 demo", "Made by", "Example Games", "All rights reserved.", "(c) 2010 Example Games"};
        int from = 0;
        for (int i = 0; i < expected.length; i++) {
            int at = text.indexOf(expected[i], from);
            assertTrue(expected[i] + " in " + text, at >= from);
            from = at;
        }

        int scrolled = -1;
        // At most 600 polls, 50 ms apart, about 30 seconds in all.
        for (int i = 0; i < 600 && canvas.getState() == 10; i++) {
            scrolled = Math.max(scrolled, canvas.getCounter());
            Phone.sleep(50);
        }
        assertTrue(scrolled > 0);
        Phone.waitFor(GameView.MAIN_MENU);
    }
}
