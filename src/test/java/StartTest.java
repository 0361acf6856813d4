/*
 * Starts the program in this JVM, checks it passes state 2 before reaching the prompt in state 8,
 * answers No, and checks the main menu's items. A second test runs this class's main in child JVMs
 * that share a temporary user.home and a file record store. It reads the "preselected" line each
 * child prints, to check that the last answer is kept and preselected on the next start.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;

import org.junit.Test;

/** Job: start, loading and splashes, the sound prompt, then the main menu. */
public class StartTest {

    @Test
    public void startsThroughSoundPromptToMainMenu() {
        MainCanvas canvas = Phone.start("memory");
        boolean sawLoadingScreen = false;
        // Polls every 50 ms, at most 200 times, so that a short stay in state 2 is not missed, as
        // it could be by a single waitFor.
        for (int i = 0; i < 200 && canvas.getState() != 8; i++) {
            sawLoadingScreen |= canvas.getState() == 2;
            Phone.sleep(50);
        }
        assertTrue(sawLoadingScreen);
        Phone.waitFor(8);
        assertEquals("Enable sound?", canvas.getMenuTitle());
        assertEquals("Yes", canvas.getMenuText(0));
        assertEquals("No", canvas.getMenuText(1));

        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitFor(GameView.MAIN_MENU);
        assertEquals(false, canvas.isSoundOn());
        assertEquals("Hearts & Spades", canvas.getMenuTitle());
        String[] items = {"Hearts", "Spades", "Sound: off", "About", "Buy", "Exit"};
        assertEquals(items.length, canvas.getMenuCount());
        for (int i = 0; i < items.length; i++) {
            assertEquals(items[i], canvas.getMenuText(i));
        }
    }

    /** Two starts in their own JVMs share a record store on disk: the answer is kept. */
    @Test
    public void soundAnswerIsSavedAndPreselectedNextStart() throws Exception {
        File home = Files.createTempDirectory("phone").toFile();
        // With nothing saved, row 0 is preselected and row 1 (No) is answered; each later start
        // preselects the previous answer: row 1 after No, then row 0 after Yes.
        assertEquals("preselected 0, sound false", startAndAnswer(home, 1));
        assertEquals("preselected 1, sound true", startAndAnswer(home, 0));
        assertEquals("preselected 0, sound true", startAndAnswer(home, 0));
    }

    private static String startAndAnswer(File home, int row) throws Exception {
        // The shared user.home lets the runs share one record store on disk; redirectErrorStream
        // merges stderr into the one stream that the loop drains, so the child cannot stall on a
        // full pipe.
        Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "-Duser.home=" + home, "-cp", System.getProperty("java.class.path"), "StartTest", String.valueOf(row))
                .redirectErrorStream(true).start();
        BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
        String result = null;
        String line;
        while ((line = reader.readLine()) != null) {
            if (line.startsWith("preselected")) {
                result = line;
            }
        }
        assertEquals(0, process.waitFor());
        return result;
    }

    /** One start with a file record store: answers the prompt with the given row. */
    public static void main(String[] args) {
        MainCanvas canvas = Phone.start("file");
        Phone.waitFor(8);
        int preselected = canvas.getSelectedIndex();
        while (canvas.getSelectedIndex() != Integer.parseInt(args[0])) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
        Phone.waitFor(GameView.MAIN_MENU);
        System.out.println("preselected " + preselected + ", sound " + canvas.isSoundOn());
        // The exit ends the child even if emulator threads still run, so the parent's
        // process.waitFor returns 0.
        System.exit(0);
    }
}
