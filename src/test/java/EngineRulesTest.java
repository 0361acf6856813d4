/*
 * Checks the card rules of CardGameEngine and PlayerAi directly, with the MIDlet started once
 * through Phone.start because the engine asks it whether this is the demo build. Helpers build
 * either a dealt game with the player in seat 0 or a table of computer seats, and can overwrite
 * the player's hand. Tests then set engine fields such as phase, trickCards, suitBroken,
 * totalScores and bidTricks by hand and call the rule methods or one runStep, reading the results
 * from return values, fields and the message queue. Cards are numbered suit * 13 + rank, with
 * spades 0, diamonds 1, clubs 2 and hearts 3.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the table rests on, through CardGameEngine and PlayerAi as the demo build runs them
 * (the engine asks the running MIDlet whether it is the demo).
 */
public class EngineRulesTest {

    /**
     * Rank 0 is the ace, so the club jack is 26 + 10 = 36 and the spade two is 1.
     */
    private static final byte CLUB_JACK = 2 * 13 + 10;
    private static final byte CLUB_SIX = 2 * 13 + 5;
    private static final byte CLUB_ACE = 2 * 13;
    private static final byte CLUB_KING = 2 * 13 + 12;
    private static final byte DIAMOND_FOUR = 13 + 3;
    private static final byte HEART_ACE = 3 * 13;
    private static final byte HEART_TWO = 3 * 13 + 1;
    private static final byte SPADE_TWO = 1;
    private static final byte SPADE_THREE = 2;

    @BeforeClass
    public static void startMidlet() {
        Phone.start("memory");
    }

    /** A game with the player at seat 0, dealt; dealer 0, so seat 1 leads. */
    private static CardGameEngine dealt(int type) {
        // After one runStep the trick is emptied, so any card that step placed does not count and
        // each test fills the trick itself.
        CardGameEngine game = new CardGameEngine(type, 5);
        game.setBid(0, -1);
        for (int seat = 1; seat < 4; seat++) {
            game.setBid(seat, 0);
        }
        game.startRound();
        game.runStep();
        for (int seat = 0; seat < 4; seat++) {
            game.trickCards[seat] = -1;
        }
        return game;
    }

    /** A game with a computer player in every seat, started. */
    private static CardGameEngine computerTable(int type) {
        // Bid 0 in every seat gives four computer players, so runStep alone plays the whole game.
        CardGameEngine game = new CardGameEngine(type, 5);
        for (int seat = 0; seat < 4; seat++) {
            game.setBid(seat, 0);
        }
        game.startRound();
        return game;
    }

    /**
     * The player's 13 slots get the given cards first and -1 in every remaining slot.
     */
    private static void hold(CardGameEngine game, byte[] cards) {
        byte[] hand = game.getHand(0);
        for (int i = 0; i < 13; i++) {
            hand[i] = i < cards.length ? cards[i] : -1;
        }
    }

    @Test
    public void followSuitWhenHeld() {
        // Phase 5 is Hearts card play. With a club led only the club is legal; slot 3 is empty
        // (-1) and never legal; with no club held, any held card is legal.
        CardGameEngine game = dealt(1);
        game.phase = 5;
        game.trickCards[1] = CLUB_JACK;
        assertEquals(2, game.getLeadSuit());
        hold(game, new byte[]{HEART_ACE, CLUB_SIX, DIAMOND_FOUR});
        assertFalse(game.isLegalPlay(0, 0));
        assertTrue(game.isLegalPlay(0, 1));
        assertFalse(game.isLegalPlay(0, 2));
        assertFalse(game.isLegalPlay(0, 3));
        hold(game, new byte[]{HEART_ACE, DIAMOND_FOUR});
        assertTrue(game.isLegalPlay(0, 0));
        assertTrue(game.isLegalPlay(0, 1));
    }

    @Test
    public void heartsAndSpadesNotLedBeforeBroken() {
        // Leading a heart in Hearts is refused while another suit is held, unless only hearts are
        // left or suitBroken is set; spades in Spades (phase 3) follow the same rule.
        CardGameEngine hearts = dealt(1);
        hearts.phase = 5;
        hold(hearts, new byte[]{HEART_ACE, CLUB_SIX});
        assertFalse(hearts.isLegalPlay(0, 0));
        assertTrue(hearts.isLegalPlay(0, 1));
        hold(hearts, new byte[]{HEART_ACE, HEART_TWO});
        assertTrue(hearts.isLegalPlay(0, 0));
        hold(hearts, new byte[]{HEART_ACE, CLUB_SIX});
        hearts.suitBroken = true;
        assertTrue(hearts.isLegalPlay(0, 0));

        CardGameEngine spades = dealt(2);
        spades.phase = 3;
        hold(spades, new byte[]{CLUB_SIX, SPADE_TWO});
        assertFalse(spades.isLegalPlay(0, 1));
        assertTrue(spades.isLegalPlay(0, 0));
        spades.suitBroken = true;
        assertTrue(spades.isLegalPlay(0, 1));
    }

    @Test
    public void trickWinnerWithAndWithoutTrumps() {
        // Trumps -1 means none and 0 means spades. The club ace beats the king, so seat 3 wins the
        // club trick; the spade two takes it only with spades as trumps, and the spade three then
        // beats the two.
        CardGameEngine game = dealt(2);
        byte[] trick = game.trickCards;
        trick[1] = CLUB_SIX;
        trick[2] = CLUB_KING;
        trick[3] = CLUB_ACE;
        trick[0] = HEART_ACE;
        assertEquals(3, game.findWinningSeat(-1));
        assertEquals(3, game.findWinningSeat(0));
        trick[0] = SPADE_TWO;
        assertEquals(3, game.findWinningSeat(-1));
        assertEquals(0, game.findWinningSeat(0));
        trick[2] = SPADE_THREE;
        assertEquals(2, game.findWinningSeat(0));
    }

    @Test
    public void passDirectionByDealer() {
        // Dealer 0 passes each seat's cards to the next seat, dealer 1 three seats on, dealer 2
        // across, and dealer 3 keeps them.
        CardGameEngine game = dealt(1);
        int[][] targets = {{1, 2, 3, 0}, {3, 0, 1, 2}, {2, 3, 0, 1}, {0, 1, 2, 3}};
        for (int dealer = 0; dealer < 4; dealer++) {
            game.dealer = dealer;
            for (int seat = 0; seat < 4; seat++) {
                assertEquals(targets[dealer][seat], game.rotateSeat(seat));
            }
        }
    }

    @Test
    public void messagesLeaveInOrderAndQueueHoldsTwentyFour() {
        // After 60 steps of an all-computer Hearts game, exactly 24 messages are polled, the first
        // eight in the listed order, and the last one is type 7, the demo's limit.
        CardGameEngine game = computerTable(1);
        for (int i = 0; i < 60; i++) {
            game.runStep();
        }
        int[] message = new int[3];
        int[] first = {1, 200, 201, 201, 201, 201, 202, 50};
        int count = 0;
        while (game.pollMessage(message)) {
            if (count < first.length) {
                assertEquals(first[count], message[0]);
            }
            count++;
        }
        assertEquals(24, count);
        assertEquals(7, message[0]);
    }

    /** Every card a computer seat plays is one the rules allow from the hand it held. */
    @Test
    public void computerPlayersGiveLegalCards() {
        // 120 games alternating Hearts and Spades. The hand, lead suit and broken flag are copied
        // before each step, so the check sees the state the card was chosen in; message 50 carries
        // the card in data1 and the seat in data2.
        for (int round = 0; round < 120; round++) {
            int type = 1 + round % 2;
            CardGameEngine game = computerTable(type);
            int[] message = new int[3];
            boolean limit = false;
            for (int step = 0; step < 80 && !limit; step++) {
                boolean playing = game.phase == (type == 1 ? 5 : 3);
                int seat = game.currentSeat;
                byte[] hand = game.getHand(seat).clone();
                int lead = game.getLeadSuit();
                boolean broken = game.suitBroken;
                game.runStep();
                while (game.pollMessage(message)) {
                    limit |= message[0] == 7;
                    if (message[0] == 50 && playing && message[2] == seat) {
                        assertLegal(type, (byte) message[1], hand, lead, broken);
                    }
                }
            }
            assertTrue(limit);
        }
    }

    /**
     * The card must have been held, the lead suit must be followed when held, and the restricted
     * suit (hearts in Hearts, spades in Spades) may lead before being broken only when nothing
     * else is held.
     */
    private static void assertLegal(int type, byte card, byte[] hand, int lead, boolean broken) {
        assertTrue(CardDeck.indexOfCard(card, hand, 13) >= 0);
        int restricted = type == 1 ? 3 : 0;
        boolean holdsLead = false;
        boolean onlyRestricted = true;
        for (int i = 0; i < 13; i++) {
            if (hand[i] != -1) {
                holdsLead |= CardDeck.suitOf(hand[i]) == lead;
                onlyRestricted &= CardDeck.suitOf(hand[i]) == restricted;
            }
        }
        if (lead >= 0 && holdsLead) {
            assertEquals(lead, CardDeck.suitOf(card));
        }
        if (lead < 0 && !broken && CardDeck.suitOf(card) == restricted) {
            assertTrue(onlyRestricted);
        }
    }

    @Test
    public void computerPassIsThreeCardMaskAndBidIsZeroToThirteen() {
        // Every stage from 1 to 12 and every seat is tried ten times: a pass must mark exactly
        // three of the 13 hand positions, and a bid must lie between 0 and 13.
        CardGameEngine hearts = dealt(1);
        CardGameEngine spades = dealt(2);
        for (int stage = 1; stage <= 12; stage++) {
            for (int seat = 0; seat < 4; seat++) {
                for (int repeat = 0; repeat < 10; repeat++) {
                    PlayerAi passer = new PlayerAi(hearts, 1, seat);
                    passer.setup(stage, 5);
                    passer.copyHand(hearts.getHand(seat), 13);
                    int mask = passer.chooseDiscard();
                    assertEquals(3, Integer.bitCount(mask));
                    assertEquals(0, mask >> 13);

                    PlayerAi bidder = new PlayerAi(spades, 2, seat);
                    bidder.setup(stage, 5);
                    bidder.copyHand(spades.getHand(seat), 13);
                    int bid = bidder.estimateTricks();
                    assertTrue("bid " + bid, bid >= 0 && bid <= 13);
                }
            }
        }
    }

    /** A new deal forgets the cards each seat played in the one before. */
    @Test
    public void newDealClearsSeatCounts() {
        // After 40 steps at least one card is counted for some seat and suit, and after startRound
        // every count is 0.
        CardGameEngine game = computerTable(1);
        for (int step = 0; step < 40; step++) {
            game.runStep();
        }
        int counted = 0;
        for (int seat = 0; seat < 4; seat++) {
            for (byte suit = 0; suit < 4; suit++) {
                counted += game.countInSuit(seat, suit, null);
            }
        }
        assertTrue(counted > 0);
        game.startRound();
        for (int seat = 0; seat < 4; seat++) {
            for (byte suit = 0; suit < 4; suit++) {
                assertEquals(0, game.countInSuit(seat, suit, null));
            }
        }
    }

    /**
     * A computer seat's own hand keeps a played card's slot empty while the engine's hand closes
     * up: the playable top rank of the led suit is still read from the card itself.
     */
    @Test
    public void playableTopRankFollowsTheCardNotTheSlot() throws Exception {
        // The engine's hand holds the club six in slot 0 while the computer seat's own copy has it
        // in slot 1 with slot 0 empty; reflection reaches the private highestRank, which must
        // still return the six's face value for clubs (suit 2).
        CardGameEngine game = dealt(1);
        game.trickCards[1] = CLUB_JACK;
        byte[] engineHand = game.getHand(2);
        byte[] ownHand = new byte[13];
        for (int i = 0; i < 13; i++) {
            engineHand[i] = -1;
            ownHand[i] = -1;
        }
        engineHand[0] = CLUB_SIX;
        engineHand[1] = HEART_ACE;
        ownHand[1] = CLUB_SIX;
        ownHand[2] = HEART_ACE;
        PlayerAi ai = new PlayerAi(game, 1, 2);
        ai.copyHand(ownHand, 13);
        Method highestRank = PlayerAi.class.getDeclaredMethod("highestRank", byte.class, boolean.class, boolean.class);
        highestRank.setAccessible(true);
        assertEquals(CardDeck.faceValueOf(CLUB_SIX), highestRank.invoke(ai, (byte) 2, true, true));
    }

    /** Hearts: past the target the lowest total wins the match; a tie for lowest plays on. */
    @Test
    public void heartsMatchGoesToLowestTotalUnlessTied() {
        // Seats 1 and 2 tie on 30 for lowest, so play goes on (3); with seat 3 alone on 20 the
        // match ends (4) and seat 3 is settled.
        CardGameEngine game = dealt(1);
        assertEquals(3, heartsMatchEnd(game, new int[]{110, 30, 30, 50}));
        assertEquals(4, heartsMatchEnd(game, new int[]{110, 30, 30, 20}));
        assertTrue(game.isSeatSettled(3));
    }

    /** Event 3 (game done, play on) or 4 (match done) after a game with these totals. */
    private static int heartsMatchEnd(CardGameEngine game, int[] totals) {
        // Sets phase 7 with the given totals, runs one step, and returns the last 3 or 4 among the
        // messages it posted, or -1 if neither came.
        game.phase = 7;
        System.arraycopy(totals, 0, game.totalScores, 0, 4);
        game.runStep();
        int[] message = new int[3];
        int end = -1;
        while (game.pollMessage(message)) {
            if (message[0] == 3 || message[0] == 4) {
                end = message[0];
            }
        }
        return end;
    }

    /** Spades: bags carried over a set contract still reach the bag penalty later. */
    @Test
    public void setContractKeepsCarriedBags() {
        CardGameEngine game = dealt(2);
        // Seats 0 and 2 are a pair: 8 bags, then a set contract, then 2 more bags make 10.
        scoreSpadesRound(game, new int[]{2, 1, 2, 1}, new int[]{6, 1, 6, 1});
        assertEquals(48, game.totalScores[0]);
        scoreSpadesRound(game, new int[]{5, 1, 5, 1}, new int[]{1, 1, 0, 1});
        assertEquals(-52, game.totalScores[0]);
        scoreSpadesRound(game, new int[]{1, 1, 1, 1}, new int[]{2, 1, 2, 1});
        assertEquals(-52 + 22 - 100, game.totalScores[0]);
    }

    private static void scoreSpadesRound(CardGameEngine game, int[] bids, int[] tricks) {
        // Sets phase 4 on trick 12 with the given bids and tricks, then one runStep; the tests
        // read the result from totalScores.
        game.phase = 4;
        game.trickNumber = 12;
        System.arraycopy(bids, 0, game.bidTricks, 0, 4);
        System.arraycopy(tricks, 0, game.trickPoints, 0, 4);
        game.runStep();
    }
}
