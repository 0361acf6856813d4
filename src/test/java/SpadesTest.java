import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job: a game of Spades from the main menu: the player's bid, a legal card, the demo's limit. */
public class SpadesTest {

    @Test
    public void bidPlayAndDemoLimit() {
        GameView view = Table.open("Spades");
        CardGameEngine game = view.game;
        assertEquals(2, game.getGameType());

        Table.waitForTurn(game);
        assertEquals(2, game.phase);
        // -999 marks a bid not yet made.
        assertEquals(-999, game.bidTricks[0]);
        // UP, UP, DOWN, UP leave the shown bid at 5 (word 102 plus the number). FIRE commits it.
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
        // No refused card is tried, so the result is not checked.
        Table.playToDemoLimit(view, game, false);
    }
}
