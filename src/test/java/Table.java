import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Plays the player's seat at the table through keys, for the game tests. */
final class Table {

    /** From the main menu to the table of the chosen game. */
    static GameView open(String name) {
        Phone.toMainMenu();
        Phone.choose(name);
        Phone.waitFor(GameView.TABLE);
        return Phone.scene();
    }

    /**
     * Plays a legal card on each of the player's turns until the demo's limit shows the demo
     * screen, then goes back to the main menu. With refuse, a card the rules refuse is tried
     * first on each turn that has one; returns whether one was.
     */
    static boolean playToDemoLimit(GameView view, CardGameEngine game, boolean refuse) {
        boolean refused = false;
        // The loop ends when the state leaves TABLE. At the demo's limit that is state 15, which
        // waitFor then confirms.
        while (Phone.canvas.getState() == GameView.TABLE) {
            if (game.isWaitingForCard()) {
                // The && keeps tryRefusedCard from running unless refuse is set.
                refused |= refuse && tryRefusedCard(view, game);
                playLegalCard(view, game);
            }
            Phone.sleep(20);
        }
        // State 15 is the demo screen, and RIGHT_SOFT leaves it for the main menu.
        Phone.waitFor(15);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor(GameView.MAIN_MENU);
        return refused;
    }

    static void waitForTurn(CardGameEngine game) {
        // Waits up to 400 × 25 ms = 10 s for the player's turn.
        for (int i = 0; i < 400 && !game.isWaitingForCard(); i++) {
            Phone.sleep(25);
        }
        assertTrue(game.isWaitingForCard());
    }

    static void moveCursor(GameView view, int position) {
        // The cursor moves one position per key, about 260 ms each.
        while (view.cursor < position) {
            Phone.press(Phone.RIGHT);
        }
        while (view.cursor > position) {
            Phone.press(Phone.LEFT);
        }
    }

    /** Fires on a card the rules refuse, if the hand has one: it stays and the status says so. */
    static boolean tryRefusedCard(GameView view, CardGameEngine game) {
        byte[] hand = game.getHand(0);
        // Scanning stops at the first -1, so the hand's cards are taken to run from index 0
        // without gaps.
        for (int i = 0; i < 13 && hand[i] != -1; i++) {
            if (!game.isLegalPlay(0, i)) {
                byte card = hand[i];
                moveCursor(view, i);
                Phone.press(Phone.FIRE);
                assertEquals(card, hand[i]);
                assertEquals(Phone.word(89), view.status);
                return true;
            }
        }
        return false;
    }

    /** Plays the first card the rules allow, checking it follows the led suit when it can. */
    static void playLegalCard(GameView view, CardGameEngine game) {
        byte[] hand = game.getHand(0);
        int lead = game.getLeadSuit();
        boolean holdsLead = false;
        int position = -1;
        // holdsLead looks at the whole hand, not just up to the chosen card, so the suit check
        // below sees every card.
        for (int i = 0; i < 13 && hand[i] != -1; i++) {
            holdsLead |= CardDeck.suitOf(hand[i]) == lead;
            if (position < 0 && game.isLegalPlay(0, i)) {
                position = i;
            }
        }
        // If isLegalPlay refuses every card, position is still -1 and this index throws.
        byte card = hand[position];
        if (holdsLead) {
            assertEquals(lead, CardDeck.suitOf(card));
        }
        moveCursor(view, position);
        Phone.press(Phone.FIRE);
        // Seat 0's played card shows in trickCards[0]. This waits up to 100 × 20 ms for it, or
        // until the table is left.
        for (int i = 0; i < 100 && Phone.canvas.getState() == GameView.TABLE && game.trickCards[0] != card; i++) {
            Phone.sleep(20);
        }
        // At the demo's limit the card is not played: the demo screen comes instead.
        assertTrue(game.trickCards[0] == card || Phone.canvas.getState() == 15);
    }
}
