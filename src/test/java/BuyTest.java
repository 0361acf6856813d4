/*
 * Opens the Buy entry twice from the main menu. The first time it checks that the left soft key is
 * command 15, which shows word 25 by the +10 rule, and backs out with the right soft key. The
 * second time it presses the left key and expects the buy URL request printed and
 * MainCanvas.instance cleared as the program exits.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/** Job: the demo's buy entry shows the demo text; BUY hands the JAD's URL over as the program exits. */
public class BuyTest {

    @Test
    public void buyScreenGoesBackOrToTheShop() {
        MainCanvas canvas = Phone.toMainMenu();
        Phone.choose("Buy");
        Phone.waitFor(15);
        assertEquals(25 - 10, canvas.getLeftCmd());
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor(GameView.MAIN_MENU);

        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        PrintStream out = System.out;
        // The URL request appears only as printed output, so System.out is captured here and
        // restored in finally even if a wait fails.
        System.setOut(new PrintStream(printed, true));
        try {
            Phone.choose("Buy");
            Phone.waitFor(15);
            Phone.press(Phone.LEFT_SOFT);
            for (int i = 0; i < 100 && !printed.toString().contains("http://localhost:8080/buy"); i++) {
                Phone.sleep(50);
            }
        } finally {
            System.setOut(out);
        }
        assertTrue(printed.toString(), printed.toString().contains(
                "MIDlet requests that the device handle the following URL: http://localhost:8080/buy"));
        assertNull(MainCanvas.instance);
    }
}
