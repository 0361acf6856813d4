/*
 * Switches the main menu's sound item off and back on, reading record 1 of the game.save_0 record
 * store after each switch. It then calls SoundPlayer.run directly with a proxy Player in slot 2
 * that logs each method name called on it, to check that close is called first when closeEnabled
 * is set.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.microedition.media.Player;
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
        // Only the middle byte differs between the two saves: 0 after switching off here, 1 after
        // switching on below.
        assertArrayEquals(new byte[]{1, 0, 0}, savedSound());

        Phone.choose("Sound: off");
        Phone.waitFor(GameView.MAIN_MENU);
        assertEquals(true, canvas.isSoundOn());
        assertEquals("Sound: on", canvas.getMenuText(2));
        assertArrayEquals(new byte[]{1, 1, 0}, savedSound());

        // With close mode (key 80 of boxal.inf), a clip played again while its player still plays
        // closes that player before a new one is made.
        GameConfig.closeEnabled = true;
        final StringBuffer calls = new StringBuffer();
        SoundPlayer sound = new SoundPlayer();
        sound.players[2] = (Player) Proxy.newProxyInstance(Player.class.getClassLoader(), new Class[]{Player.class},
                new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        calls.append(method.getName()).append(' ');
                        return null;
                    }
                });
        sound.pendingSlot = 2;
        // run is called on this thread rather than started, so every call is logged before the
        // assertion reads the buffer.
        sound.run();
        // closeEnabled is static, so it is reset before the assertion to keep it out of later
        // tests in this JVM.
        GameConfig.closeEnabled = false;
        assertTrue(calls.toString(), calls.toString().startsWith("close "));
    }

    private static byte[] savedSound() throws Exception {
        RecordStore store = RecordStore.openRecordStore("game.save_0", false);
        byte[] record = store.getRecord(1);
        store.closeRecordStore();
        return record;
    }
}
