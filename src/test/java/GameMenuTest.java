/*
 * Opens a Hearts table and uses the right soft key to enter the game menu. It checks that
 * Continue, the sound switch and backing out of Buy all return to the same game object, and that
 * Main menu leaves view.game null.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

/** Job: the in-game menu: Continue returns to the same game, its screens return to it, Main menu leaves. */
public class GameMenuTest {

    @Test
    public void continueReturnsToSameGameAndMainMenuLeavesIt() {
        GameView view = Table.open("Hearts");
        MainCanvas canvas = Phone.canvas;
        CardGameEngine game = view.game;

        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor(GameView.GAME_MENU);
        assertEquals("Game menu", canvas.getMenuTitle());
        Phone.choose("Continue");
        Phone.waitFor(GameView.TABLE);
        assertSame(game, view.game);

        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor(GameView.GAME_MENU);
        Phone.choose("Sound: on");
        Phone.waitFor(GameView.GAME_MENU);
        assertEquals(false, canvas.isSoundOn());
        Phone.choose("Buy");
        // The first right soft key leaves this screen for the game menu, and a second press leaves
        // the game menu for the table.
        Phone.waitFor(14);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor(GameView.GAME_MENU);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor(GameView.TABLE);
        assertSame(game, view.game);

        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor(GameView.GAME_MENU);
        Phone.choose("Main menu");
        Phone.waitFor(GameView.MAIN_MENU);
        assertNull(view.game);
    }
}
