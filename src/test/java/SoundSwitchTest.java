import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Job: the main menu's sound switch goes through state 11 and back, saved in the record store. */
public class SoundSwitchTest {

    @Test
    public void switchTurnsSoundOffAndOnAndSavesIt() throws Exception {
        MainCanvas canvas = Phone.toMainMenu();
        assertEquals(true, canvas.isSoundOn());

        Phone.choose("Sound: on");
        Phone.waitFor(GameView.MAIN_MENU);
        assertEquals(false, canvas.isSoundOn());
        assertEquals("Sound: off", canvas.getMenuText(2));
        assertArrayEquals(new byte[]{1, 0, 0}, savedSound());

        Phone.choose("Sound: off");
        Phone.waitFor(GameView.MAIN_MENU);
        assertEquals(true, canvas.isSoundOn());
        assertEquals("Sound: on", canvas.getMenuText(2));
        assertArrayEquals(new byte[]{1, 1, 0}, savedSound());
    }

    private static byte[] savedSound() throws Exception {
        RecordStore store = RecordStore.openRecordStore("game.save_0", false);
        byte[] record = store.getRecord(1);
        store.closeRecordStore();
        return record;
    }
}
