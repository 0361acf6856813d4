/*
 * Holds a deck of card codes 0 to 51, where a code is suit * 13 + rank and rank 0 is the ace.
 * Static helpers turn codes into rank, suit or a face value that ranks the ace as 13, build codes
 * back, and count, search and sort hands. An instance must run initDeck before resetDeck, which
 * lays the cards out in order with the top at the last index. reverseSome and scrambleSegment then
 * reorder them, and dealCard takes cards from the top. One Random feeds every draw, so seedRandom
 * makes a whole shuffle and deal sequence repeat.
 */
import java.util.Random;

/**
 * Base playing-card deck. Owns a 52-card {@code byte} array and the operations
 * that manage it (initialize, reset, riffle, shuffle, deal one card), all
 * sharing a single internal random generator.
 */
public abstract class CardDeck {

    static {
        char suitMarks[] = {'S', 'D', 'C', 'H'}; // spades, diams, clubs, hearts
        char rankMarks[] = {'A', '2', '3', '4', '5', '6', '7', '8', '9', 'T', 'J', 'Q', 'K'};
    }

    private byte[] cards = null;
    /**
     * Cards at indexes above this one have already been dealt, so -1 means the deck is empty.
     */
    private int topIndex = -1; // index pointing to top card
    /**
     * Stays -1 until initDeck runs, so arrays sized from it before then cannot be created.
     */
    protected int size = -1;
    private Random random = new Random();
    private boolean initialized = false;

    CardDeck() {
        CardDeck.logInstance(this, "CLASS_ID=CardsUtils instantiating");
    }

    static final byte rankOf(byte card) {
        // Example: code 24 is 24 % 13 = 11, a queen, and code 39 gives rank 0, the ace.
        return card == -1 ? (byte) -1 : (byte) (card % 13);
    }

    // Face value with the ace (rank 0) counted as 13.
    static final byte faceValueOf(byte card) {
        if (card <= -1) {
            return (byte) -1;
        } else {
            byte faceValue;
            // Example: code 39 has remainder 0, so it gets face value 13 and sorts above the king
            // at 12.
            if ((faceValue = (byte) (card % 13)) == 0)
                faceValue = 13;
            return faceValue;
        }
    }

    static final byte suitOf(byte card) {
        // Example: code 39 / 13 = 3; a -1 empty slot keeps -1 as its suit.
        return (card <= -1) ? (byte) -1 : (byte) (card / 13);
    }

    static final byte makeCard(byte suit, byte rank) {
        // Ranks 13 and 0 both give the ace, so loops over ranks 1 to 13 can treat the ace as the
        // highest card.
        if (rank == 13)
            rank = 0;
        return (byte) (suit * 13 + rank);
    }

    /**
     * rankCounts needs 14 slots. Exactly the first 13 entries of cards are read, so cards must hold at
     * least 13 and n is ignored.
     */
    static final void countRanksAndSuits(byte cards[], int n, int[] rankCounts, int[] suitCounts) {
        for (int i = 0; i <= 13; i++)
            rankCounts[i] = 0;
        for (int i = 0; i < 4; i++)
            suitCounts[i] = 0;
        // Slots holding -1 are skipped, so a partly played hand only counts the cards it still
        // has.
        for (int i = 0; i < 13; i++)
            if (cards[i] > -1) {
                rankCounts[rankOf(cards[i])]++;
                suitCounts[suitOf(cards[i])]++;
            }
        rankCounts[13] = rankCounts[0]; // aces also counted as high
    }

    static final int indexOfCard(byte card, byte cards[], int size) {
        // Returns the first match, so a code held twice is found at its lower index.
        for (int j = 0; j < size; j++)
            if (cards[j] == card)
                return j;

        return -1;
    }

    static final void sortHand(byte hand[], int sz, boolean natural) {
        // sorts by descending suit, then descending face value
        int swapped;
        byte suit;
        byte nextSuit;
        byte t;

        do {
            swapped = 0;

            // Always compares the first 13 slots, so hand must hold at least 13 entries. Empty -1
            // slots have suit -1, fall below every real suit and end up at the back.
            for (int i = 0; i < 12; i++) {
                suit = suitOf(hand[i]);
                nextSuit = suitOf(hand[i + 1]);
                // Within one suit the higher face value moves forward, so an ace (13) goes ahead
                // of a king (12).
                boolean lower = suit == nextSuit && faceValueOf(hand[i]) < faceValueOf(hand[i + 1]);
                if (suit < nextSuit || lower) {
                    swapped = 1;
                    t = hand[i];
                    hand[i] = hand[i + 1];
                    hand[i + 1] = t;
                }
            }
        } while (swapped != 0);
    }

    final void initDeck(int size) {
        // The deck always has 52 cards, whatever size is passed in.
        this.size = 52;
        cards = new byte[this.size];
    }

    final void resetDeck() {
        for (int j = 0; j < 52; j++) {
            cards[j] = (byte) j;
        }
        // Puts the top at the last index, so the first dealCard returns code 51.
        topIndex = this.size - 1;
    }

    final byte dealCard() {
        if (topIndex < 0)
            return -1;
        return cards[topIndex--];
    }

    final void reverseSome(int num) {
        // Draws 50 to 99 out of 0 to 99, so half of all calls do the reversal.
        if (nextRandom(100) > 49) {
            int k = num - 1;
            byte o;
            // Swaps the outer pairs inward, which reverses the first num cards: for num 6, slots 0
            // to 5 end up in reverse order.
            for (int j = 0; j < num / 2; k--) {
                o = cards[j];
                cards[j] = cards[k];
                cards[k] = o;
                j++;
            }
        }
    }

    final void scrambleSegment(int repeats, int magnitude, int cardsdealt) {
        // Keeps a block no longer than half the dealt cards minus one: for 52 cards magnitude is
        // at most 25.
        if (magnitude > cardsdealt / 2 - 1)
            magnitude = cardsdealt / 2 - 1;
        for (int j = 0; j < repeats; j++) {
            // Picks a block start in the second half: for 52 cards, 26 to 51.
            int rnd_from_last_half = nextRandom(cardsdealt / 2) + cardsdealt / 2; // 3rd to 4th q
            int p_times_magnitude = nextRandom(magnitude - 1) + 1;
            // Shortens the block so it ends at or before cardsdealt.
            if (rnd_from_last_half + p_times_magnitude > cardsdealt)
                p_times_magnitude = cardsdealt - rnd_from_last_half;

            int p0start = nextRandom(cardsdealt / 2);
            // A single pass uses a block from the middle that is at least halfway to magnitude and
            // swaps it with the front of the deck.
            if (repeats == 1) {
                p_times_magnitude = (p_times_magnitude + magnitude) / 2;
                int newmax = cardsdealt / 2 - p_times_magnitude - 2;
                if (newmax < 1)
                    newmax = 1;
                rnd_from_last_half = cardsdealt / 2 - 1 + nextRandom(newmax);
                p0start = 0; // 1st half
            }
            int p0end = rnd_from_last_half + p_times_magnitude;
            // Swaps the block card by card with an equally long run that starts at p0start.
            for (int l = rnd_from_last_half; l < p0end; p0start++, l++) {
                byte o = cards[l];
                cards[l] = cards[p0start];
                cards[p0start] = o;
            }
        }
    }

    /**
     * range must be positive, since the remainder by zero throws ArithmeticException.
     */
    public final int nextRandom(int range) {
        int r = random.nextInt();
        if (r < 0) {
            r = -r;
        }
        // Integer.MIN_VALUE stays negative after negation
        if (r < 0) {
            r = 0;
        }
        // r is zero or positive here, so the result lies in 0 to range - 1.
        return r % range;
    }

    public final void seedRandom(long seed) {
        random.setSeed(seed);
    }

    public static void logClassId(Object current, String log) {
        String className = current.toString();
        String msg = className + ": " + log;
    }

    public static void logInstance(Object o, String s) {
        String msg = o.toString() + ": " + s;
    }
}
