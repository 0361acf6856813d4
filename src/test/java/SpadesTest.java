import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job: a game of Spades from the main menu: the player's bid, a legal card, the demo's limit. */
public class SpadesTest {

    @Test
    public void bidPlayAndDemoLimit() {
        MainCanvas canvas = Phone.toMainMenu();
        Phone.choose("Spades");
        Phone.waitFor(GameView.TABLE);
        GameView view = Phone.scene();
        CardGameEngine game = view.game;
        assertEquals(2, game.getGameType());

        Table.waitForTurn(game);
        assertEquals(2, game.phase);
        assertEquals(-999, game.bidTricks[0]);
        Phone.press(Phone.UP);
        Phone.press(Phone.UP);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.UP);
        assertEquals(Phone.word(102) + " 5", view.status);
        Phone.press(Phone.FIRE);
        assertEquals(5, game.bidTricks[0]);

        Table.waitForTurn(game);
        assertEquals(3, game.phase);
        Table.playLegalCard(view, game);
        while (canvas.getState() == GameView.TABLE) {
            if (game.isWaitingForCard()) {
                Table.playLegalCard(view, game);
            }
            Phone.sleep(20);
        }
        Phone.waitFor(15);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor(GameView.MAIN_MENU);
    }
}
