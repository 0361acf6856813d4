import java.lang.reflect.Field;

import org.microemu.app.Headless;

/**
 * Starts the MIDlet in MicroEmulator's headless host with CardPack.jad, once per test JVM, and
 * presses keys as a player does. Key codes are MicroEmulator's.
 */
final class Phone {

    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int FIRE = -5;
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;

    static MainCanvas canvas;

    static MainCanvas start(String rms) {
        // "memory" keeps the record store within this JVM. StartTest uses "file" so that separate
        // JVMs sharing user.home see one store.
        Headless.main(new String[]{"--rms", rms, "--usesystemclassloader", "CardPack", "--propertiesjad", "CardPack.jad"});
        canvas = MainCanvas.instance;
        return canvas;
    }

    /** Starts and answers the sound prompt with Yes. */
    static MainCanvas toMainMenu() {
        start("memory");
        // State 8 is the sound prompt, whose row 0 is Yes. FIRE takes the preselected row, which
        // is Yes on a fresh memory store.
        waitFor(8);
        press(FIRE);
        waitFor(GameView.MAIN_MENU);
        return canvas;
    }

    static void press(int key) {
        canvas.keyPressed(key);
        // Each press and release is followed by 130 ms, so one press costs about 260 ms. Long menu
        // or cursor moves add up.
        sleep(130);
        canvas.keyReleased(key);
        sleep(130);
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Interruption becomes an unchecked failure, so callers need no throws clause.
            throw new RuntimeException(e);
        }
    }

    static void waitFor(int state) {
        // Waits up to 400 × 50 ms = 20 s, then fails, naming the state seen.
        for (int i = 0; i < 400 && canvas.getState() != state; i++) {
            sleep(50);
        }
        if (canvas.getState() != state) {
            throw new AssertionError("state " + canvas.getState() + ", waited for " + state);
        }
        // The state is set before its screen is built in the same frame.
        sleep(100);
    }

    /** Moves the current menu's selection down to the item with this text and selects it. */
    static void choose(String text) {
        int index = -1;
        // If several items carry the text, the last one wins.
        for (int i = 0; i < canvas.getMenuCount(); i++) {
            if (text.equals(canvas.getMenuText(i))) {
                index = i;
            }
        }
        if (index < 0) {
            throw new AssertionError("no menu item " + text);
        }
        // Only DOWN is pressed, so the selection has to reach index by moving down.
        while (canvas.getSelectedIndex() != index) {
            press(DOWN);
        }
        press(FIRE);
    }

    static GameView scene() {
        try {
            // scene is private in MainCanvas and is read by reflection, so renaming that field
            // breaks this at run time.
            Field field = MainCanvas.class.getDeclaredField("scene");
            field.setAccessible(true);
            return (GameView) field.get(canvas);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static String word(int index) {
        return MainCanvas.getWord(index);
    }

    /** The words of the text screen now shown (About, buy screens), one line each. */
    static String dialogText() {
        return canvas.getDialogData().toString();
    }
}
