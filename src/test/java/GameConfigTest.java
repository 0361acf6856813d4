/*
 * Writes text into boxal.inf beside the compiled test classes, runs GameConfig.loadConfig on it,
 * and checks its boolean result and the static fields it sets. The cases cover trimmed fields,
 * -999 for a missing field, a last line without a newline being skipped, and failure on bad
 * numbers or no file. The @After method deletes the file after every test, so the no-file case
 * holds in any run order.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Test;

/** Job: the optional /boxal.inf device settings, read by GameConfig as the program starts. */
public class GameConfigTest {

    private static final File FILE = new File("target/test-classes/boxal.inf");

    @After
    public void removeFile() {
        // Without this delete, a file written by one test would still be there for the next, and
        // noFileFailsTheLoad would find it.
        FILE.delete();
    }

    private static boolean load(String text) throws Exception {
        FileOutputStream out = new FileOutputStream(FILE);
        // ISO-8859-1 writes each char as exactly one byte, so the \r and \n bytes reach the file
        // as written.
        out.write(text.getBytes("ISO-8859-1"));
        out.close();
        return GameConfig.loadConfig();
    }

    @Test
    public void programStartsWithTheFile() throws Exception {
        load("21,160,200\n");
        MainCanvas canvas = Phone.toMainMenu();
        assertEquals(160, canvas.getWidth());
        assertEquals(200, canvas.getHeight());
    }

    @Test
    public void fieldsAreReadByPositionAndTrimmed() throws Exception {
        assertTrue(load("21, 240 ,320\r\n74,55\n2\r\n"));
        assertTrue(GameConfig.sizeOverride);
        assertEquals(240, GameConfig.overrideWidth);
        assertEquals(320, GameConfig.overrideHeight);
        assertTrue(GameConfig.volumeEnabled);
        assertEquals(55, GameConfig.volumeLevel);
        // A line with no comma loses a trailing '\r' before the key is read.
        assertTrue(GameConfig.fixedSleep);
    }

    @Test
    public void missingKeyOrFieldGivesMinus999() throws Exception {
        assertTrue(load("2,\n131,1\n"));
        assertTrue(GameConfig.fixedSleep);
        assertEquals(-999, GameConfig.fixedSleepMs);
        assertFalse(GameConfig.sizeOverride);
        assertEquals(-999, GameConfig.overrideWidth);
        assertTrue(GameConfig.portraitOnlyEnabled);
    }

    @Test
    public void lastLineWithoutNewlineIsNotRead() throws Exception {
        assertTrue(load("77,1\n80,1"));
        assertTrue(GameConfig.prefetchEnabled);
        assertFalse(GameConfig.closeEnabled);
    }

    @Test
    public void badKeyOrNumberFailsTheLoad() throws Exception {
        assertFalse(load("abc,1\n"));
        assertFalse(load("2,x\n"));
    }

    @Test
    public void noFileFailsTheLoad() {
        assertFalse(GameConfig.loadConfig());
    }
}
