import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job: a game of Hearts from the main menu to the demo's limit, keys pressed as a player does. */
public class HeartsTest {

    @Test
    public void passFollowSuitAndDemoLimit() {
        GameView view = Table.open("Hearts");
        CardGameEngine game = view.game;
        // Hearts opens as game type 1; SpadesTest sees 2 for Spades.
        assertEquals(1, game.getGameType());

        Table.waitForTurn(game);
        assertEquals(2, game.phase);
        assertEquals(Phone.word(85), view.status);
        byte[] before = game.getHand(0).clone();
        // FIRE marks the card under the cursor and RIGHT moves on, so positions 0, 1 and 2 are
        // marked: marks = 1 + 2 + 4 = 7.
        Phone.press(Phone.FIRE);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        assertEquals(7, view.marks);
        // Left command 69 appears once three cards are marked. Pressing it ends phase 2, which is
        // waited for up to 100 × 20 ms.
        assertEquals(69, Phone.canvas.getLeftCmd());
        Phone.press(Phone.LEFT_SOFT);
        for (int i = 0; i < 100 && game.phase == 2; i++) {
            Phone.sleep(20);
        }

        // The three marked cards leave; three others arrive (the 2 of clubs may go straight out).
        byte[] after = game.getHand(0);
        for (int i = 0; i < 3; i++) {
            assertEquals(-1, CardDeck.indexOfCard(before[i], after, 13));
        }
        int arrived = 0;
        for (int i = 0; i < 13; i++) {
            if (after[i] != -1 && CardDeck.indexOfCard(after[i], before, 13) < 0) {
                arrived++;
            }
        }
        // The 2 of clubs, if it arrived and was led at once, is no longer in the hand. It is
        // counted from trickCards[0] instead.
        arrived += game.trickCards[0] == 27 ? 1 : 0;
        assertEquals(3, arrived);

        // The 2 of clubs (card 27) opens by itself.
        for (int i = 0; i < 100 && game.phase < 4; i++) {
            Phone.sleep(20);
        }
        assertEquals(2, game.getLeadSuit());
        assertTrue(CardDeck.indexOfCard((byte) 27, game.trickCards, 4) >= 0);

        assertTrue(Table.playToDemoLimit(view, game, true));
        // After the demo limit the view no longer holds this game.
        assertFalse(view.game == game);
    }
}
