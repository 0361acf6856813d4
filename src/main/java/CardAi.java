/**
 * Card-tracking helpers for the computer players: remembers the cards each
 * seat has played, keeps per-rank and per-suit counts, and lets a PlayerAi
 * adjust any query result.
 */
public class CardAi extends CardDeck implements CardConstants, HandHolder {

    /**
     * Set once by setOwner. Seat count, game type, trick cards and exchange cards are all read
     * from it, so it must be set before initArrays or any query.
     */
    private CardGameEngine owner = null;
    /**
     * One row per seat of the cards recordCard has stored, in order. Empty slots hold -1, and the
     * row wraps once its write index reaches the end.
     */
    private byte[][] handCards = null;
    /**
     * Index of the next write slot in each seat's handCards row.
     */
    private int[] handCounts = null;
    /**
     * true once a card is recorded
     */
    private boolean[] seenCards = null;
    /**
     * Cards seen per rank across all seats. Slot 13 repeats the ace count, so the ace counts as
     * both low and high.
     */
    private int[] rankCounts = null;
    private int[] suitCounts = null;
    /**
     * card in hand counters per rank
     */
    private int[][] handRankCounts = null;
    /**
     * card in hand counters per suit
     */
    private int[][] handSuitCounts = null;
    private byte[][] unusedCards = null;
    private int[] unusedCounts = null;
    /**
     * Read as a seat index at entries player + 4 by holdsCardAt, and as a bit mask at entry player
     * by isSeatVoid.
     */
    private int[] preferences = null;
    static final int sentinelTable[] = {0, 0, 0, 0, -1, -1, -1, -1};
    static final int zeroTable[] = {0, 0, 0, 0, 0, 0, 0, 0};

    static {
        short filterValues[] = {55, 15, 200, 6, 16, 0, 50, 70, 40, 400, 40, 50, 0, 50, 70, 100};
    }

    protected CardAi() {
        super();
        CardDeck.logInstance(this, "CLASS_ID=CafeCardsAIUtils instantiating");
    }

    protected final void setOwner(CardGameEngine owner) {
        // Only takes effect while no owner is set, so a later call cannot swap the engine.
        if (this.owner == null) {
            this.owner = owner;
        }
    }

    /**
     * Clears all per-deal tracking but keeps preferences. initArrays must have run first, or the
     * tables are null.
     */
    protected final void resetTracking() {
        for (int i = 0; i < owner.seatCount; i++) {
            handCounts[i] = 0;
            for (int j = 0; j < handCards[i].length; j++) {
                handCards[i][j] = -1;
            }
            for (int rank = 0; rank <= 13; rank++) {
                handRankCounts[i][rank] = 0;
            }
            for (int suit = 0; suit < 4; suit++) {
                handSuitCounts[i][suit] = 0;
            }
        }
        for (int j = 0; j < size; j++) {
            seenCards[j] = false;
        }
        for (int suit = 0; suit < 4; suit++) {
            suitCounts[suit] = 0;
        }
        for (int rank = 0; rank <= 13; rank++) {
            rankCounts[rank] = 0;
        }
    }

    protected final void initArrays() {
        switch (owner.getGameType()) {
            // Game type 0 returns before anything is made, so every tracking table stays null.
            case 0:
                return;
            case 1:
                handCards = new byte[4][13];
                handCounts = new int[13];
                break;
            case 2:
                handCards = new byte[4][13];
                handCounts = new int[13];
                break;
            default:
                break;
        }
        rankCounts = new int[14];
        suitCounts = new int[4];
        // Sized by the deck's size, so initDeck must run first.
        seenCards = new boolean[size];
        preferences = new int[10];
        handRankCounts = new int[owner.seatCount][14];
        handSuitCounts = new int[owner.seatCount][4];
    }

    protected final void recordCard(int player, byte card) {
        // Stores the card before the seen check, so a card recorded twice appears twice in the
        // history but is counted once.
        handCards[player][handCounts[player]++] = card;
        // When a seat's write index reaches the array length, it goes back to 0 and the next card
        // overwrites the oldest one.
        if (handCounts[player] >= handCounts.length) {
            handCounts[player] = 0;
        }
        if (!seenCards[card]) {
            seenCards[card] = true;
            byte rank = rankOf(card);
            byte suit = suitOf(card);
            rankCounts[rank]++;
            suitCounts[suit]++;
            handRankCounts[player][rank]++;
            handSuitCounts[player][suit]++;
            // Example: code 39, the ace of suit 3, adds to slot 0 and slot 13 of both the table
            // and the seat's rank counts.
            if (rank == 0) {
                rankCounts[13]++;
                handRankCounts[player][13]++;
            }
        }
    }

    public final boolean isCardSeen(byte card, PlayerAi ai) {
        // In game type 1 the queen of spades is always answered exactly, even when ai would change
        // the answer.
        if (owner.getGameType() == 1
                && (card == CardConstants.queenOfSpades)) {
            return seenCards[card];
        }
        // When ai changes the value 5, the answer becomes a coin flip: nextRandom(10) below 5 is 5
        // of 10 outcomes.
        if (ai != null
                && ai.adjustValue(5, 0, 10) != 5) {
            if (nextRandom(10) < 5) {
                return true;
            }
            return false;
        }
        return seenCards[card];
    }

    public final int seenInSuit(byte suit, PlayerAi ai) {
        if (ai == null) {
            return suitCounts[suit];
        } else {
            return ai.adjustValue(suitCounts[suit], 0, 13);
        }
    }

    public final int countInSuit(int player, byte suit, PlayerAi ai) {
        if (ai == null) {
            return handSuitCounts[player][suit];
        } else {
            return ai.adjustValue(handSuitCounts[player][suit], 0, 13);
        }
    }

    public final byte topRankLeft(byte suit, PlayerAi ai) {
        byte n = -1;
        // Scans upward and keeps the last unseen rank, so the result is the highest unseen card.
        // Rank 13 is the ace. Example: with ace and king seen, the result is 12. It is -1 when
        // every card of the suit is seen.
        for (byte rank = 1; rank <= 13; rank++) {
            if (!seenCards[makeCard(suit, rank)]) {
                n = rank;
            }
        }
        if (ai == null) {
            return n;
        } else {
            return (byte) ai.adjustValue(n, 0, 13);
        }
    }

    public final byte lowestRankLeft(byte suit, PlayerAi ai) {
        byte n = -1;
        // Scans downward and keeps the last unseen rank, so the result is the lowest unseen card,
        // counting up from rank 1. The ace at 13 is only chosen when it is the last unseen card.
        for (byte rank = 13; rank >= 1; rank--) {
            if (!seenCards[makeCard(suit, rank)]) {
                n = rank;
            }
        }
        if (ai == null) {
            return n;
        } else {
            return (byte) ai.adjustValue(n, 0, 13);
        }
    }

    public final int countSeenAbove(byte suit, byte rank, PlayerAi ai) {
        int n = 0;
        // Ranks above the given one go up to 13, the ace. Example: for rank 11, only ranks 12 and
        // 13 are checked, and the bound passed to ai is 13 - 12 + 1 = 2.
        byte r = (byte) (rank + 1); // number of seen cards higher in given suit
        for (byte s = r; s <= 13; s++) {
            if (seenCards[makeCard(suit, s)]) {
                n++;
            }
        }
        if (ai == null) {
            return n;
        } else {
            return (byte) ai.adjustValue(n, 0, 13 - r + 1);
        }
    }

    public final int countSeenSpades(byte s, byte r, PlayerAi ai) {
        int n = 0;
        // Checks suit-0 codes with ranks 0 to 11, which are the ace through the queen; the king
        // code 12 is not counted.
        for (byte rank = 0; rank < 12; rank++) { // number of seen spades
            if (seenCards[makeCard((byte) 0, rank)]) {
                n++;
            }
        }
        if (ai == null) {
            return n;
        } else {
            return (byte) ai.adjustValue(n, 0, 11);
        }
    }

    public final int countSeatAbove(int player, byte s, byte r, PlayerAi ai) {
        // number of recorded cards of this seat in the given suit above the given face value
        int n = 0;
        byte cardVal;
        for (byte i = 0; i < handCards[player].length; i++) {
            // Empty -1 slots are skipped. faceValueOf counts the ace as 13, so an ace beats any r
            // below 13.
            if ((cardVal = handCards[player][i]) > -1) {
                if (suitOf(cardVal) == s) {
                    if (faceValueOf(cardVal) > r) {
                        n++;
                    }
                }
            }
        }
        if (ai == null) {
            return n;
        } else {
            return (byte) ai.adjustValue(n, 0, 13 - r + 1);
        }
    }

    public final int countSeatLow(int player, byte s, byte r, PlayerAi ai) {
        // number of cards with a face value below 7 in given suit
        int n = 0;
        byte cardVal;
        for (byte i = 0; i < handCards[player].length; i++) {
            if ((cardVal = handCards[player][i]) > -1) {
                if (suitOf(cardVal) == s) {
                    // Only face values 1 to 6 count. The ace has face value 13, so it is never
                    // counted here.
                    if (faceValueOf(cardVal) < 7) {
                        n++;
                    }
                }
            }
        }
        if (ai == null) {
            return n;
        } else {
            return (byte) ai.adjustValue(n, 0, 6);
        }
    }

    public final byte winningSuit(byte trumpSuit) {
        int i;
        // A negative seat from the engine means there is no winning card, and the result is then
        // -1.
        if ((i = owner.findWinningSeat(trumpSuit)) < 0) {
            return -1;
        }
        return suitOf(owner.trickCards[i]);
    }

    public final byte winningFaceValue(byte trumpSuit) {
        int i;
        if ((i = owner.findWinningSeat(trumpSuit)) < 0) {
            return -1;
        }
        return faceValueOf(owner.trickCards[i]);
    }

    public final int heartsInTrick(byte suitCode) {
        int numHearts = 0;
        for (int p = 0; p < owner.seatCount; p++) {
            // Counts trick cards in suit 3. Empty -1 slots have suit -1, so they never count.
            if (suitOf(owner.trickCards[p]) == 3) {
                numHearts++;
            }
        }
        return numHearts;
    }

    public final boolean isCardInTrick(byte card) {
        for (int j = 0; j < owner.seatCount; j++) {
            if (owner.trickCards[j] == card) {
                return true;
            }
        }
        return false;
    }

    public final boolean holdsCardAt(byte card, int player, PlayerAi ai) {
        int i;
        // When ai changes the value 5, the answer is always false.
        if (ai != null && ai.adjustValue(5, 0, 10) != 5) {
            return false;
        }
        // preferences[player + 4] names the seat whose trick slot is checked; a negative entry
        // means no seat.
        if ((i = preferences[player + 4]) < 0) {
            return false;
        }
        if (owner.trickCards[i] == -1) {
            return false;
        }
        // Only the first three exchange cards of the player are searched.
        if (indexOfCard(card, owner.exchangeCards[player], 3) >= 0) {
            return true;
        }
        return false;
    }

    public final boolean passedCard(byte card, int player, PlayerAi ai) {
        if (ai != null
                && ai.adjustValue(5, 0, 10) != 5) {
            // When ai changes the value 5, the answer is random: nextRandom(100) below 50 gives
            // false, which is 50 of 100 outcomes.
            if (nextRandom(100) < 50) {
                return false;
            }
            return true;
        }
        if (indexOfCard(card, owner.exchangeCards[player], 3) >= 0) {
            return true;
        }
        return false;
    }

    protected final void copyPrefs(int prefs[]) {
        // prefs can hold at most ten entries, the length of preferences.
        for (int j = 0; j < prefs.length; j++) {
            preferences[j] = prefs[j];
        }
    }

    protected final void setPref(int i, int val) {
        preferences[i] = val;
    }

    protected final int getSeatFor(int i) {
        return preferences[i];
    }

    public final boolean isSeatVoid(byte card, int player, PlayerAi ai) {
        if (ai != null
                && ai.adjustValue(5, 0, 10) != 5) {
            // When ai changes the value 5, the answer is false for 70 of 100 outcomes.
            if (nextRandom(100) < 70) {
                return false;
            }
            return true;
        }
        // The card code is used as a bit position: card 3 tests the bit worth 8 in
        // preferences[player].
        if ((preferences[player] & (1 << card)) != 0) {
            return true;
        }
        return false;
    }
}
