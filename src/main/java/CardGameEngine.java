/**
 * Runs four-seat trick-taking card games as a state machine that moves one step per call. gameType
 * 1 has a passing round and point-card scoring; gameType 2 has bids, two partnerships and bags.
 * After the constructor and a setBid call for each seat, startRound sets phase 1. Each runStep
 * call then does one action (a deal, an AI decision through PlayerAi, or a human choice stored
 * earlier by setPendingCard) and moves currentSeat, phase and the scores. Hands, trickCards,
 * leadSeat and the score arrays are shared by all steps, and changes are reported as typed
 * messages that callers drain with pollMessage.
 */
public final class CardGameEngine extends CardAi implements HandHolder {
    /**
     * Counts completed runs of the public constructor across all engines; each branch of it
     * increments this, including gameType 0.
     */
    private static int instanceCount = 0;
    /**
     * The constructor sets this to 0 before reading it. Creating the deck, exchange buffers,
     * players array and message queues all depends on it not being 1.
     */
    private int restoring = 0;
    public int matchCount = 0;
    /**
     * Game type 1 ends the match once any seat's total reaches this. getTargetScore returns it.
     */
    protected int targetScore = 100;
    /**
     * When one seat takes every point in a round, this amount is added to each of the other three
     * seats instead of their own points.
     */
    protected int moonPoints = 26;
    /**
     * Round count after which game type 1 picks the seat with the highest total as winner, even
     * though no one has reached targetScore; compared against stallCount.
     */
    private int stallLimit = 9999;
    /**
     * Extra points given to the winner of the trick that holds CardConstants.queenOfSpades, on top
     * of that card's own point if it is of suit 3.
     */
    protected int queenPoints = 13;
    /**
     * Game type 2 team total at or above which that team can win. At or below the negative of this
     * value, the team loses.
     */
    private int bidThreshold = 500;
    /**
     * Added to a team's round score for each member who bid 0 and took no tricks. Subtracted when
     * such a member took any trick.
     */
    private int passPenalty = 100;
    /**
     * Subtracted from a team's round score each time its carried bags reach bagLimit.
     */
    private int bagPenalty = 100;
    /**
     * Factor for each trick taken over the bid, and for each trick taken by a zero bidder, when
     * counting bags.
     */
    private int pointMultiplier = 1;
    /**
     * Bag count that triggers one bagPenalty; the excess carries over in teamBags.
     */
    private int bagLimit = 10;
    /**
     * Round count after which game type 2 gives the match to the team with the higher total,
     * provided the totals differ.
     */
    private int spadesStallLimit = 9999;
    /**
     * 1 and 2 select the rule sets in runStep. 0 leaves every per-seat array unallocated, so the
     * methods that index them cannot be used.
     */
    protected int gameType = 0;
    /**
     * AI strength passed to each PlayerAi; randomBid clamps it to 0..10 before using it.
     */
    private int aiLevel = 5;
    /**
     * Four for both game types; sizes the per-seat arrays and bounds seat rotation.
     */
    public int seatCount;
    /**
     * Incremented by every setBid call.
     */
    private int moveCount;
    /**
     * Cards per hand, 13 for both game types, used for dealing and hand copies.
     */
    private int cardCount;
    /**
     * Current state; the numbers match the positions in the phase-name lists of the static
     * initializer.
     */
    public int phase;
    /**
     * Seat whose action the next runStep performs.
     */
    int currentSeat;
    /**
     * Dealer seat, 0..3. In game type 1 it also selects the passing direction through rotateSeat.
     */
    int dealer;
    /**
     * Completed tricks in the round; at 13 the round is scored.
     */
    int trickNumber;
    /**
     * Phase that the consolidate step jumps to: the match-done phase, or the phase after game
     * done.
     */
    private int resumePhase;
    /**
     * Seat that led the current trick. advanceSeat treats the return to it as the end of a pass
     * round.
     */
    private int leadSeat;
    /**
     * Card each seat put into the current trick, indexed by seat. -1 means the seat has not played
     * yet.
     */
    byte[] trickCards;
    /**
     * Cards in the current trick so far. Playing a card with this above 1 means the player was not
     * the leader.
     */
    int cardsPlayed;
    /**
     * Set once a card of the restricted suit (3 in game type 1, 0 in game type 2) has been played
     * this round. Until then that suit cannot be led while other suits are held.
     */
    boolean suitBroken;
    /**
     * Rounds scored since resetRound. It moves the dealer in startRound and feeds both
     * forced-winner limits.
     */
    private int stallCount = 0;
    /**
     * Incremented by every playCard call; no method here resets it.
     */
    private int actionCounter = 0;
    /**
     * AI per seat, or null for a seat set up with a negative bid.
     */
    private PlayerAi[] players = null;
    /**
     * Per-seat value from setBid: -1 marks a seat driven by setPendingCard, and positive values
     * are the AI setup strength.
     */
    int[] bids = null;
    /**
     * Thirteen card slots per seat, with -1 for an empty slot. Hands are re-sorted after each
     * removal, so a slot index is only valid until the next change.
     */
    private byte[][] hands = null;
    /**
     * The three cards each seat hands over during the passing phase of game type 1.
     */
    byte[][] exchangeCards = null;
    /**
     * Points taken this round in game type 1; tricks won this round in game type 2.
     */
    int[] trickPoints = null;
    /**
     * Match totals per seat. In game type 2, both partners receive the same amount each round.
     */
    int[] totalScores = null;
    /**
     * Per-seat choice: a hand index for a card play, a 13-bit position mask during passing, or a
     * trick count during bidding.
     */
    private int[] selectedCard = null;
    /**
     * Per-seat status code: 1 pass chosen, 2 cards received, 3 card chosen, 13 bid chosen, 4/5
     * match won/lost in game type 1, 14/15 the same in game type 2.
     */
    private int[] cardStatus = null;
    private byte[][] placedCards = null;
    /**
     * Trick bid per seat in game type 2. startRound sets -999 until the seat bids.
     */
    int[] bidTricks = null;
    /**
     * Match total of each partnership, copied from a member's totalScores entry; decides the game
     * type 2 winner.
     */
    private int[] teamTotals = null;
    /**
     * Overtricks carried between rounds per partnership, kept below bagLimit after each made
     * contract.
     */
    private int[] teamBags = null;
    /**
     * Points each partnership gained or lost in the last scored round.
     */
    int[] teamRoundPoints = null;
    /**
     * Kind of the waiting human input: 1 for a pass mask or bid, 2 for a card play, 0 for none.
     */
    private int pendingKind = 0;
    private int pendingValue = 0;
    /**
     * Three parallel arrays form a FIFO message queue of capacity 24: type, first data value and
     * second data value. queueSize is the count in use.
     */
    private int[] queueType = null;
    private int[] queueData1 = null;
    private int[] queueData2 = null;
    private int queueSize = 0;
    static final String[] codeTable = {"7701991", "7702992", "7703993", "7704994", "5522901", "5522902", "8081771", "8082772", "8083773", "8084774", "1844405", "2844405", "1836403", "2836403"};

    static {
        byte[][] passTables = {{0, 13, 26, 39, 1, 14, 27, 40, 2, 15, 28, 41, 3, 16, 29, 42, 4, 17, 30, 43, 5, 18, 31, 44, 6, 19, 32, 45, 7, 20, 33, 46, 8, 21, 34, 47, 9, 22, 35, 48, 10, 23, 36, 49, 11, 24, 37, 50, 12, 25, 38, 51}, {0, 13, 26, 39, 1, 14, 27, 11, 2, 15, 28, 41, 3, 16, 29, 42, 4, 17, 30, 43, 5, 18, 31, 44, 6, 19, 32, 45, 7, 20, 33, 46, 8, 21, 34, 47, 9, 22, 35, 48, 10, 23, 36, 49, 40, 24, 37, 50, 12, 25, 38, 51}, {13, 0, 26, 14, 39, 1, 51, 40, 50, 48, 2, 41, 38, 47, 49, 42, 35, 46, 44, 31, 5, 45, 43, 30, 6, 19, 32, 18, 21, 20, 33, 17, 22, 7, 34, 16, 9, 8, 4, 15, 10, 23, 36, 29, 11, 24, 37, 28, 25, 23, 3, 27}, {38, 13, 36, 39, 37, 14, 27, 40, 12, 10, 34, 41, 3, 16, 29, 42, 4, 17, 30, 43, 9, 18, 31, 44, 6, 19, 32, 45, 7, 20, 33, 46, 8, 21, 28, 47, 5, 22, 35, 48, 15, 23, 26, 49, 11, 24, 1, 50, 2, 25, 0, 51}, {38, 37, 8, 35, 34, 46, 33, 36, 2, 15, 28, 4, 12, 11, 10, 9, 4, 17, 30, 43, 5, 18, 31, 44, 6, 19, 32, 45, 41, 40, 27, 14, 20, 21, 1, 47, 42, 22, 39, 48, 29, 23, 26, 49, 16, 24, 13, 50, 3, 25, 0, 51}};
        // Phase names in index order. For game type 1, the numbers runStep switches on match this
        // list, so 2 is pass selection, 5 card play, 6 end of trick, 7 reveal, 8 consolidate and
        // 10 match done.
        String[] heartsStates = {"GAMESTATE_NONE", "GAMESTATE_HEARTS_DEAL", "GAMESTATE_HEARTS_CARDCHANGE_SELECT", "GAMESTATE_HEARTS_CARDCHANGE_EXECUTE", "GAMESTATE_HEARTS_OPENWITH_2CLUBS", "GAMESTATE_HEARTS_CARDPLAY", "GAMESTATE_HEARTS_ENDTRICK", "GAMESTATE_HEARTS_REVEAL", "GAMESTATE_HEARTS_CONSOLIDATE", "GAMESTATE_HEARTS_GAMEDONE", "GAMESTATE_HEARTS_MATCHDONE"};
        String[] ginStates = {"GAMESTATE_NONE", "GAMESTATE_GIN_DEAL", "GAMESTATE_GIN_FIRSTDISCARD", "GAMESTATE_GIN_TAKECARD", "GAMESTATE_GIN_DISCARD_KNOCK", "GAMESTATE_GIN_MELD_IDENTIFY", "GAMESTATE_GIN_LAYOFF", "GAMESTATE_GIN_REVEAL", "GAMESTATE_GIN_CONSOLIDATE", "GAMESTATE_GIN_GAMEDONE", "GAMESTATE_GIN_MATCHDONE"};
        // Same index match for game type 2: 2 bidding, 3 card play, 4 end of trick, 5 reveal, 6
        // consolidate, 8 match done.
        String[] spadesStates = {"GAMESTATE_NONE", "GAMESTATE_SPDS_DEAL", "GAMESTATE_SPDS_BIDDING", "GAMESTATE_SPDS_CARDPLAY", "GAMESTATE_SPDS_ENDTRICK", "GAMESTATE_SPDS_REVEAL", "GAMESTATE_SPDS_CONSOLIDATE", "GAMESTATE_SPDS_GAMEDONE", "GAMESTATE_SPDS_MATCHDONE"};
        // Event names pair by position with eventIds and name the message types queued here, e.g.
        // 1 deal, 2 results, 3 game done, 4 match done, 50 card played, 51 end of trick, 52 trump
        // broken and 300 bid made.
        String[] events = {"EVENT_NONE", "EVENT_DEAL", "EVENT_RESULTS", "EVENT_GAMEDONE", "EVENT_MATCHDONE", "EVENT_PAUSE_UNTIL_RDY", "EVENT_HINT", "EVENT_CARDPLAYED", "EVENT_ENDTRICK", "EVENT_TRUMPBROKEN", "EVENT_MELDSUBMITILLEGAL", "EVENT_MELDSUBMITFAIL", "EVENT_MELDSUBMITFAIL_ALLDEAD", "EVENT_DEADLOCKED", "EVENT_GINTAKECARD", "EVENT_GINDISCARD", "EVENT_KNOCK", "EVENT_SHOWMELDS", "EVENT_MELDSUBMITOK", "EVENT_UNDERCUT", "EVENT_GINRUMMY", "EVENT_FORCETAKESTOCK", "EVENT_HRTSRDYSWAP", "EVENT_HRTSSWAPSEL", "EVENT_HRTSSWAP", "EVENT_SHOOTMOON", "EVENT_BIDMADE", "EVENT_NILBIDFAIL", "EVENT_NILBIDMADE", "EVENT_BAGGINGPENALTY", "EVENT_EMOTICON", "EVENT_MP_SEND", "EVENT_PLAYER_LEAVE", "EVENT_PLAYER_JOIN ", "EVENT_MATCHDONE_QUITCONNECT"};
        int[] eventIds = {0, 1, 2, 3, 4, 5, 6, 50, 51, 52, 100, 101, 102, 103, 104, 105, 106, 107, 108, 109, 110, 111, 200, 201, 202, 205, 300, 301, 302, 303, 998};
        // Message command names, paired by position with the numeric ids in commandIds.
        String[] commandNames = {"CC_GAMEMSG_UNKNOWN", "CC_GAMEMSG_SVR_INIT_MATCH", "CC_GAMEMSG_SVR_GIN_STATECHANGE", "CC_GAMEMSG_SVR_HEARTS_STATECHANGE", "CC_GAMEMSG_SVR_SPADES_STATECHANGE", "CC_GAMEMSG_CL_PLAYERREADY", "CC_GAMEMSG_CL_GIN_PLAYER_MOVE", "CC_GAMEMSG_CL_GIN_SUBMITMELDS", "CC_GAMEMSG_CL_HEARTS_PLAYER_MOVE", "CC_GAMEMSG_CL_SPADES_PLAYER_MOVE", "CC_SYSMSG_SVR_AVATAR", "CC_SYSMSG_SVR_ERR", "CC_SYSMSG_SVR_AVATARLIST", "CC_SYSMSG_SVR_STATSDATA", "CC_SYSMSG_SVR_BOTSWAP", "CC_SYSMSG_CL_GETAVATARIMGS", "CC_SYSMSG_CL_REQAVATAR", "CC_SYSMSG_CL_REQAVATARLIST", "CC_SYSMSG_CL_AVATARCONFIRM", "CC_SYSMSG_CL_REQSTATS", "CC_SYSMSG_CL_GAMETYPES", "CC_SYSMSG_CL_REQNEWS"};
        int[] commandIds = {0, 1, 3, 4, 5, 100, 102, 103, 104, 105, 1000, 1001, 1002, 1003, 1004, 1100, 1101, 1102, 1103, 1104, 1105, 1106};
    }

    /**
     * Returns the engine's own array for the seat, so writes by the caller change the live hand.
     */
    public final byte[] getHand(int seat) {
        return hands[seat];
    }

    public final byte[] getHandView(int seat) {
        return null;
    }

    /**
     * Leaves every array null and gameType 0, and does not count toward instanceCount.
     */
    protected CardGameEngine() {
    }

    public CardGameEngine(int gameType, int aiLevel) {
        CardDeck.logInstance(this, "CLASS_ID=CafeCardsEngine instantiating");
        this.gameType = gameType;
        this.aiLevel = aiLevel;
        this.restoring = 0;
        this.setOwner(this);
        // Game type 0 only resets and returns early, leaving seatCount at 0 and all arrays null.
        switch (this.gameType) {
            case 0:
                this.resetRound();
                ++instanceCount;
                return;
            case 1:
                if (this.restoring != 1) {
                    this.initDeck(0);
                }

                // One slot per seat for the trick in play.
                this.trickCards = new byte[4];
                this.seatCount = 4;
                this.cardCount = 13;
                if (this.restoring != 1) {
                    // Three passed cards per seat, used only by the passing phase of game type 1.
                    this.exchangeCards = new byte[this.seatCount][3];
                }
                break;
            case 2:
                if (this.restoring != 1) {
                    this.initDeck(0);
                }

                this.trickCards = new byte[4];
                this.seatCount = 4;
                this.cardCount = 13;
                // Game type 2 adds per-seat bids and per-partnership totals, bags and round
                // points.
                this.bidTricks = new int[this.seatCount];
                this.teamTotals = new int[2];
                this.teamBags = new int[2];
                this.teamRoundPoints = new int[2];
        }

        this.trickPoints = new int[this.seatCount];
        this.totalScores = new int[this.seatCount];
        this.selectedCard = new int[this.seatCount];
        this.cardStatus = new int[this.seatCount];
        this.hands = new byte[this.seatCount][this.cardCount];
        this.moveCount = 0;
        this.bids = new int[this.seatCount];
        if (this.restoring != 1) {
            // Each seat starts with no AI. setBid must run for every seat before runStep, because
            // a seat whose bids entry is not -1 is asked through players[seat].
            this.players = new PlayerAi[this.seatCount];

            for (int i = 0; i < this.seatCount; ++i) {
                this.bids[i] = 0;
            }

            // Capacity 24 must match the full-queue check in pushMessage.
            this.queueType = new int[24];
            this.queueData1 = new int[24];
            this.queueData2 = new int[24];
            this.initArrays();
        }

        // Zeroes scores and sets phase 0, so runStep does nothing until startRound sets phase 1.
        this.resetRound();
        ++instanceCount;
    }

    public final boolean runStep() {
        // Once MainCanvas reports the full version and seven cards have been played, each call
        // only queues a type 7 message and returns true, leaving the phase unchanged.
        if (MainCanvas.instance.isFullVersion() && this.actionCounter >= 7) {
            this.pushMessage(7, -1, -1);
            return true;
        } else {
            // The first switch performs the current seat's action. The second switch changes phase
            // and seat only if that action took place. The method returns false only for an
            // unknown game type, and true even when it waited.
            boolean proceed = true;
            switch (this.gameType) {
                case 1:
                    switch (this.phase) {
                        case 0:
                            proceed = false;
                            break;
                        case 1:
                            // Deals 13 cards to each seat, sorts hands, makes the seat after the
                            // dealer both leader and current seat, and gives each AI its copy of
                            // the hand.
                            this.dealCards(this.cardCount);
                            this.shuffleHands();
                            this.resetLead();
                            this.updatePlayers(-1);
                            break;
                        case 2:
                            if (this.bids[this.currentSeat] == -1) {
                                // a human seat only accepts a pending card selection here
                                if (this.pendingKind == 1) {
                                    this.selectedCard[this.currentSeat] = this.pendingValue;
                                    this.cardStatus[this.currentSeat] = 1;
                                    this.clearPending();
                                } else {
                                    proceed = false;
                                }
                            } else {
                                // The AI returns a position mask, which the extraction loop below
                                // reads one bit per hand slot.
                                this.selectedCard[this.currentSeat] = this.players[this.currentSeat].chooseDiscard();
                                this.cardStatus[this.currentSeat] = 1;
                            }

                            if (proceed) {
                                // Queues event 201 after each seat's pass choice.
                                this.pushMessage(201, -1, -1);
                            }
                            break;
                        case 5:
                            if (this.bids[this.currentSeat] == -1) {
                                // A human seat waits here, with proceed false, until
                                // setPendingCard has stored a choice.
                                if (!this.applyPendingCard()) {
                                    proceed = false;
                                }
                            } else {
                                // The AI returns a hand index, and playCard moves that card into
                                // the trick.
                                this.selectedCard[this.currentSeat] = this.players[this.currentSeat].chooseCard();
                                this.cardStatus[this.currentSeat] = 3;
                            }

                            if (proceed) {
                                this.playCard(this.selectedCard[this.currentSeat]);
                            }
                            break;
                        case 9:
                        // Game done and match done: nothing happens until startRound restarts the
                        // round.
                        case 10:
                            proceed = false;
                    }

                    if (proceed) {
                        int i;
                        int j;
                        switch (this.phase) {
                            case 1:
                                // With dealer 3, rotateSeat returns each seat unchanged, so
                                // passing is skipped. The holder of the opening card plays it, the
                                // turn moves to the next seat and phase 4 leads on to play.
                                if (this.dealer == 3) {
                                    this.beginTrick();
                                    this.findOpeningCard();
                                    this.advanceSeat();
                                    this.phase = 4;
                                } else {
                                    // Other dealers enter pass selection and queue event 200.
                                    ++this.phase;
                                    this.pushMessage(200, -1, -1);
                                }
                                break;
                            case 2:
                                // Once the turn wraps back to the lead seat, all four seats have
                                // chosen, and the exchange runs in one step.
                                if (!this.advanceSeat()) {
                                    ++this.phase;
                                    this.beginTrick();

                                    // take the three selected cards (bit mask) out of each hand
                                    for (int pos = 0; pos < 4; ++pos) {
                                        i = 0;

                                        // Example: mask bits 0, 10 and 12 move hand slots 0, 10
                                        // and 12 into exchangeCards. Scanning stops after three
                                        // cards even if more bits are set.
                                        for (j = 0; j < 13 && i < 3; ++j) {
                                            int cardBit = 1 << j;
                                            if ((cardBit & this.selectedCard[pos]) > 0) {
                                                this.exchangeCards[pos][i++] = this.hands[pos][j];
                                                this.hands[pos][j] = -1;
                                            }
                                        }
                                    }

                                    // The three cards each seat receives go into slots 12, 11 and
                                    // 10. This depends on this sort having moved the three emptied
                                    // -1 slots to those positions.
                                    this.shuffleHands();
                                    for (int pos = 0; pos < 4; ++pos) {
                                        int target = this.rotateSeat(pos);
                                        // Stores the receiving seat in preference slot pos + 4.
                                        // This keeps slots 4–7 apart from slots 0–3, which
                                        // playCard writes per seat.
                                        this.setPref(pos + 4, target);
                                        j = 12;

                                        for (i = 0; i < 3; ++i) {
                                            this.hands[target][j--] = this.exchangeCards[pos][i];
                                        }
                                    }

                                    // Sorts again so the received cards settle into place before
                                    // their new positions are looked up.
                                    this.shuffleHands();

                                    // mark the received cards in the receiver's selection mask
                                    for (int pos = 0; pos < 4; ++pos) {
                                        int target = this.rotateSeat(pos);
                                        this.selectedCard[target] = 0;
                                        this.cardStatus[target] = 2;

                                        for (i = 0; i < 3; ++i) {
                                            // The receiver's mask is rebuilt from scratch to mark
                                            // where its three new cards now sit, and status 2
                                            // records the receipt.
                                            j = CardDeck.indexOfCard(this.exchangeCards[pos][i], this.hands[target], 13);
                                            this.selectedCard[target] |= 1 << j;
                                        }
                                    }

                                    this.updatePlayers(-1);
                                    this.pushMessage(202, -1, -1);
                                    // Type 5 messages never enter the queue, so only event 202
                                    // reaches pollMessage from this pair.
                                    this.pushMessage(5, 5, -1);
                                }
                                break;
                            case 3:
                                ++this.phase;
                                // After the exchange, the holder of the card made from face 2 and
                                // suit 1 leads with it, and the turn moves to the next seat.
                                this.findOpeningCard();
                                this.advanceSeat();
                                break;
                            case 4:
                                ++this.phase;
                                break;
                            case 5:
                                // The trick ends when the turn returns to the leader.
                                if (!this.advanceSeat()) {
                                    ++this.phase;

                                    // Passing -1 means no suit is trump, so only higher cards of
                                    // the lead suit can win.
                                    int pos = this.findWinningSeat(-1);

                                    for (i = 0; i < 4; ++i) {
                                        if (CardDeck.suitOf(this.trickCards[i]) == 3) {
                                            ++this.trickPoints[pos];
                                        }

                                        // Besides one point per card of suit 3, the queen of
                                        // spades adds queenPoints to the trick winner and queues
                                        // event 206.
                                        if (this.trickCards[i] == CardConstants.queenOfSpades) {
                                            this.trickPoints[pos] += this.queenPoints;
                                            this.pushMessage(206, pos, -1);
                                        }
                                    }

                                    // The trick winner leads next. Event 51 carries that seat.
                                    this.leadSeat = pos;
                                    this.pushMessage(51, this.leadSeat, -1);
                                    this.pushMessage(5, 6, -1);
                                }
                                break;
                            case 6:
                                ++this.trickNumber;
                                if (this.trickNumber >= 13) {
                                    // After 13 tricks the round is scored and the phase moves to
                                    // reveal.
                                    this.phase = 7;

                                    int shooter = -1;

                                    for (i = 0; i < 4; ++i) {
                                        // A shot needs exactly 13 one-point cards plus the queen.
                                        // With queenPoints 13 that is 26. Setting moonPoints
                                        // to 0 turns the rule off.
                                        if (this.trickPoints[i] == 13 + this.queenPoints && this.moonPoints > 0) {
                                            shooter = i;
                                            this.pushMessage(205, shooter, -1);
                                        }
                                    }

                                    // No moon shot: each seat's round points are added to its
                                    // total.
                                    if (shooter < 0) {
                                        for (i = 0; i < 4; ++i) {
                                            this.totalScores[i] += this.trickPoints[i];
                                        }
                                    } else {
                                        // Moon shot: the shooter's round points become 0 and its
                                        // total stays as it was. Each other seat's round points
                                        // become moonPoints and are added, e.g. +26 for each of
                                        // the three with moonPoints 26.
                                        for (i = 0; i < 4; ++i) {
                                            if (i == shooter) {
                                                this.trickPoints[i] = 0;
                                            } else {
                                                this.trickPoints[i] = this.moonPoints;
                                                this.totalScores[i] += this.trickPoints[i];
                                            }
                                        }
                                    }

                                    // Event 2 announces the round results.
                                    this.pushMessage(2, -1, -1);
                                    this.pushMessage(5, 4, -1);
                                } else {
                                    // Otherwise the next trick starts with the last winner
                                    // leading.
                                    this.beginTrick();
                                    this.phase = 5;
                                }
                                break;
                            case 7:
                                ++this.phase;
                                // stallCount counts scored rounds for the stallLimit fallback.
                                ++this.stallCount;

                                int winner = -1;
                                i = -1;
                                int maxScore = 0;

                                // winner ends as the highest-numbered seat at or above
                                // targetScore. i tracks the first seat with the strictly highest
                                // total. Example totals 80, 105, 60, 102 with target 100: winner
                                // 3, i 1.
                                for (j = 0; j < 4; ++j) {
                                    if (this.totalScores[j] >= this.targetScore) {
                                        winner = j;
                                    }

                                    if (this.totalScores[j] > maxScore) {
                                        maxScore = this.totalScores[j];
                                        i = j;
                                    }
                                }

                                // If no one reached the target but stallLimit rounds have been
                                // scored, the highest total forces the match to end.
                                if (winner < 0 && this.stallCount >= this.stallLimit) {
                                    winner = i;
                                }

                                // once the match is over the lowest score wins, unless it is tied
                                boolean tiedAtTarget = false;
                                int lowScore;
                                int loser;
                                if (winner >= 0) {
                                    // A seat equal to the running low marks a tie, and a later,
                                    // lower seat clears it. Example: totals 40, 30, 30, 50 tie and
                                    // the match continues; 40, 30, 30, 20 go to seat 3.
                                    lowScore = 99999;

                                    for (loser = 0; loser < 4; ++loser) {
                                        if (this.totalScores[loser] == lowScore) {
                                            tiedAtTarget = true;
                                        }

                                        if (this.totalScores[loser] < lowScore) {
                                            winner = loser;
                                            lowScore = this.totalScores[loser];
                                            tiedAtTarget = false;
                                        }
                                    }
                                }

                                // The match ends only with a single winner, who gets status 4
                                // while the others get 5.
                                if (!tiedAtTarget && winner >= 0) {
                                    for (lowScore = 0; lowScore < 4; ++lowScore) {
                                        if (lowScore == winner) {
                                            this.cardStatus[lowScore] = 4;
                                        } else {
                                            this.cardStatus[lowScore] = 5;
                                        }
                                    }
                                    proceed = true;
                                } else {
                                    proceed = false;
                                }

                                if (proceed) {
                                    // Match over: event 4, and phase 10 follows the consolidate
                                    // step.
                                    this.resumePhase = 10;
                                    this.pushMessage(4, -1, -1);
                                } else {
                                    // Game over: event 3, and phase 9 follows (current phase 8
                                    // plus one), which waits for startRound.
                                    this.pushMessage(3, -1, -1);
                                    this.resumePhase = this.phase + 1;
                                }

                                this.pushMessage(5, 4, -1);
                                break;
                            case 8:
                                // The consolidate step only moves on to the phase chosen in the
                                // previous step.
                                this.phase = this.resumePhase;
                        }
                    }
                    break;
                case 2:
                    switch (this.phase) {
                        case 1:
                            // Same deal as game type 1: 13 cards each, sorted hands, the seat
                            // after the dealer leads, AI copies refreshed.
                            this.dealCards(this.cardCount);
                            this.shuffleHands();
                            this.resetLead();
                            this.updatePlayers(-1);
                            break;
                        case 2:
                            if (this.bids[this.currentSeat] == -1) {
                                if (!this.applyPendingCard()) {
                                    proceed = false;
                                }
                            } else {
                                // The AI's trick estimate becomes the bid. Status 13 matches what
                                // applyPendingCard sets for a human bid.
                                this.selectedCard[this.currentSeat] = this.players[this.currentSeat].estimateTricks();
                                this.cardStatus[this.currentSeat] = 13;
                            }

                            if (proceed) {
                                // Records the bid and queues event 300 with seat and bid.
                                this.bidTricks[this.currentSeat] = this.selectedCard[this.currentSeat];
                                this.pushMessage(300, this.currentSeat, this.bidTricks[this.currentSeat]);
                            }
                            break;
                        case 3:
                            if (this.bids[this.currentSeat] == -1) {
                                if (!this.applyPendingCard()) {
                                    proceed = false;
                                }
                            } else {
                                // The AI picks a card to play under the game type 2 rules.
                                this.selectedCard[this.currentSeat] = this.players[this.currentSeat].chooseSpadesCard();
                                this.cardStatus[this.currentSeat] = 3;
                            }

                            if (proceed) {
                                this.playCard(this.selectedCard[this.currentSeat]);
                            }
                            break;
                        case 7:
                        // Game done and match done wait for startRound.
                        case 8:
                            proceed = false;
                    }

                    if (proceed) {
                        switch (this.phase) {
                            case 1:
                                // After the deal, bidding starts at the lead seat set during the
                                // deal.
                                ++this.phase;
                                break;
                            case 2:
                                if (!this.advanceSeat()) {
                                    ++this.phase;
                                    // When all four have bid, play starts with the lead seat.
                                    this.beginTrick();
                                }
                                break;
                            case 3:
                                if (!this.advanceSeat()) {
                                    ++this.phase;

                                    // Suit 0 is trump here. trickPoints counts tricks won rather
                                    // than card points.
                                    int pos = this.findWinningSeat(0);

                                    ++this.trickPoints[pos];
                                    this.leadSeat = pos;
                                    this.pushMessage(51, this.leadSeat, -1);
                                    this.pushMessage(5, 6, -1);
                                }
                                break;
                            case 4:
                                ++this.trickNumber;

                                if (this.trickNumber >= 13) {
                                    // After 13 tricks each partnership's round is scored.
                                    this.phase = 5;

                                    // nil bids score a fixed bonus or penalty; tricks over the bid count as bags
                                    for (int pair = 0; pair < 2; ++pair) {
                                        int overtricks = 0;
                                        int bonus = 0;
                                        int teamBid = 0;
                                        int teamTricks = 0;

                                        for (int member = 0; member < 2; ++member) {
                                            // pairTable maps each partnership to its two seats.
                                            int teamIdx = CardConstants.pairTable[pair][member];
                                            teamBid += this.bidTricks[teamIdx];
                                            if (this.bidTricks[teamIdx] == 0) {
                                                if (this.trickPoints[teamIdx] == 0) {
                                                    bonus += this.passPenalty;
                                                    this.pushMessage(302, teamIdx, -1);
                                                } else {
                                                    // Example: a zero bidder who took 2 tricks adds 2 ×
                                                    // pointMultiplier to overtricks and loses
                                                    // passPenalty. Those tricks never count toward
                                                    // teamTricks.
                                                    overtricks += this.trickPoints[teamIdx] * this.pointMultiplier;
                                                    bonus -= this.passPenalty;
                                                    this.pushMessage(301, teamIdx, -1);
                                                }
                                            } else {
                                                teamTricks += this.trickPoints[teamIdx];
                                                // One partner's shortfall offsets the other's extra
                                                // tricks. Example: bids 5 and 3 taking 3 and 6 give
                                                // -2 + 3 = 1 overtrick.
                                                overtricks += (this.trickPoints[teamIdx] - this.bidTricks[teamIdx]) * this.pointMultiplier;
                                            }
                                        }

                                        // Clamped so a net shortfall adds no negative bags.
                                        if (overtricks < 0) {
                                            overtricks = 0;
                                        }

                                        int roundPoints;
                                        if (teamTricks >= teamBid) {
                                            // Example: team bid 7 with 9 tricks and 2 overtricks
                                            // scores 72. With 9 bags carried, the total of 11
                                            // costs one bagPenalty and leaves 1 bag.
                                            roundPoints = teamBid * 10 + overtricks;
                                            overtricks += this.teamBags[pair];

                                            while (overtricks >= this.bagLimit) {
                                                overtricks -= this.bagLimit;
                                                bonus -= this.bagPenalty;
                                                this.pushMessage(303, pair, -1);
                                            }
                                        } else {
                                            // A set contract loses ten points per bid trick, and
                                            // no bags are counted; carried bags stay.
                                            roundPoints = teamBid * -10;
                                            overtricks = this.teamBags[pair];
                                        }

                                        // Both members get the same amount, so their totals stay
                                        // equal and teamTotals can copy either one.
                                        int pairPoints = roundPoints + bonus;

                                        for (int member = 0; member < 2; ++member) {
                                            int teamIdx = CardConstants.pairTable[pair][member];
                                            this.totalScores[teamIdx] += pairPoints;
                                            this.teamRoundPoints[pair] = pairPoints;
                                            this.teamTotals[pair] = this.totalScores[teamIdx];
                                        }

                                        // Carries the leftover bags into the next round.
                                        this.teamBags[pair] = overtricks;
                                    }

                                    this.pushMessage(2, -1, -1);
                                    this.pushMessage(5, 4, -1);
                                } else {
                                    this.beginTrick();
                                    this.phase = 3;
                                }
                                break;
                            case 5: {
                                ++this.phase;
                                // stallCount counts scored rounds for the spadesStallLimit
                                // fallback.
                                ++this.stallCount;

                                int pair = -1;
                                int teamIdx;
                                // Equal team totals never decide the match, not even at the stall
                                // limit.
                                if (this.teamTotals[0] != this.teamTotals[1]) {
                                    for (teamIdx = 0; teamIdx < 2; ++teamIdx) {
                                        // Example with bidThreshold 500: totals 510 and 480 give
                                        // team 0. Totals -510 and 200 give team 1, because the
                                        // team at or below -500 is behind.
                                        if (this.teamTotals[teamIdx] >= this.bidThreshold) {
                                            if (this.teamTotals[teamIdx] > this.teamTotals[teamIdx == 0 ? 1 : 0]) {
                                                pair = teamIdx;
                                            }
                                        } else if (this.teamTotals[teamIdx] <= -this.bidThreshold && this.teamTotals[teamIdx] < this.teamTotals[teamIdx == 0 ? 1 : 0]) {
                                            pair = teamIdx == 0 ? 1 : 0;
                                        }
                                    }

                                    // After the stall limit, the higher total wins as long as the
                                    // totals differ.
                                    if (pair < 0 && this.stallCount >= this.spadesStallLimit) {
                                        if (this.teamTotals[0] > this.teamTotals[1]) {
                                            pair = 0;
                                        } else {
                                            pair = 1;
                                        }
                                    }
                                }

                                boolean gameOver;
                                if (pair >= 0) {
                                    // Both seats of the winning partnership get status 14, the
                                    // others 15.
                                    for (teamIdx = 0; teamIdx < 2; ++teamIdx) {
                                        for (int i = 0; i < 2; ++i) {
                                            int seatId = CardConstants.pairTable[teamIdx][i];
                                            if (teamIdx == pair) {
                                                this.cardStatus[seatId] = 14;
                                            } else {
                                                this.cardStatus[seatId] = 15;
                                            }
                                        }
                                    }

                                    gameOver = true;
                                } else {
                                    gameOver = false;
                                }

                                if (gameOver) {
                                    // Match over resumes at phase 8. Otherwise phase 7 follows (6
                                    // plus one), and it waits for startRound.
                                    this.resumePhase = 8;
                                    this.pushMessage(4, -1, -1);
                                } else {
                                    this.pushMessage(3, -1, -1);
                                    this.resumePhase = this.phase + 1;
                                }

                                this.pushMessage(5, 4, -1);
                                break;
                            }
                            case 6:
                                // The consolidate step jumps to the phase chosen in the previous
                                // step.
                                this.phase = this.resumePhase;
                        }
                    }
                    break;
                default:
                    return false;
            }

            return true;
        }
    }

    /**
     * Returns true only once the match-done phase is reached: 10 for game types 1 and 3, 8 for
     * game type 2.
     */
    public final boolean isRoundOver() {
        switch (this.gameType) {
            case 1:
                if (this.phase == 10) {
                    return true;
                }
                break;
            case 2:
                if (this.phase == 8) {
                    return true;
                }
                break;
            case 3:
                if (this.phase == 10) {
                    return true;
                }
        }

        return false;
    }

    public final void startRound() {
        this.trickNumber = 0;
        this.cardsPlayed = 0;
        // The dealer advances only after a round has been scored, so the first deal after
        // resetRound keeps dealer 0, and it wraps from 3 to 0. In game type 1 this cycles the
        // passing direction.
        if (this.stallCount > 0) {
            ++this.dealer;
        }

        if (this.dealer == this.seatCount) {
            this.dealer = 0;
        }

        this.phase = 1;

        // Clears this round's points and the trick slots before phase 1 deals.
        for (int pos = 0; pos < this.seatCount; ++pos) {
            this.trickPoints[pos] = 0;
        }

        for (int pos = 0; pos < this.trickCards.length; ++pos) {
            this.trickCards[pos] = -1;
        }

        this.resetTracking();
        switch (this.gameType) {
            case 1:
                if (this.phase != 10) {
                    this.phase = 1;
                }

                // Each round starts with the restricted suit unplayed.
                this.suitBroken = false;
                this.copyPrefs(sentinelTable);
                break;
            case 2:
                if (this.phase != 8) {
                    this.phase = 1;
                }

                this.suitBroken = false;

                for (int pos = 0; pos < 4; ++pos) {
                    // -999 marks that a seat has not bid this round.
                    this.bidTricks[pos] = -999;
                }

                this.copyPrefs(zeroTable);
        }

    }

    public final void setBid(int seat, int bid) {
        // 0 asks for a random AI strength that no seat currently has, so the result is positive
        // and creates an AI.
        if (bid == 0) {
            bid = this.randomBid();
        }

        // A positive value creates a fresh AI configured with that strength. A negative value
        // removes any AI, but runStep only treats exactly -1 as a human seat.
        if (bid > 0) {
            this.players[seat] = new PlayerAi(this, this.gameType, seat);
            this.players[seat].setup(bid, this.aiLevel);
        } else if (bid < 0) {
            this.players[seat] = null;
        }

        this.bids[seat] = bid;
        ++this.moveCount;
    }

    /**
     * Draws three random values and combines them, then repeats until the result differs from
     * every seat's current bids entry, including this seat's previous one.
     */
    public final int randomBid() {
        if (this.aiLevel > 10) {
            this.aiLevel = 10;
        }

        if (this.aiLevel < 0) {
            this.aiLevel = 0;
        }

        int bid = 0;
        boolean allowed;

        // draw values until one is not already used by another seat
        do {
            int generated = this.nextRandom(12);
            // A higher aiLevel narrows this range and widens the next, which pushes results toward
            // 12.
            int evenImpact = this.nextRandom(10 + (10 - this.aiLevel) * 6);
            int positiveImpact = this.nextRandom(10 + this.aiLevel * 6);
            int impactDampening = generated * 3 + 0 + positiveImpact * 12;
            // Example: generated 6, evenImpact 20, positiveImpact 30 give 378 / 53 = 7, so the bid
            // is 8. The result is then clamped to 0..12.
            bid = impactDampening / (evenImpact + 3 + positiveImpact) + 1;
            if (bid < 0) {
                bid = 0;
            }

            if (bid > 12) {
                bid = 12;
            }

            allowed = true;

            for (int i = 0; i < this.seatCount; ++i) {
                allowed &= this.bids[i] != bid;
            }
        } while (!allowed);

        return bid;
    }

    public final void resetRound() {
        // Game type 0 has no arrays, so there is nothing to reset.
        if (this.gameType != 0) {
            for (int pos = 0; pos < this.seatCount; ++pos) {
                this.totalScores[pos] = 0;
                this.trickPoints[pos] = 0;
            }

            // Phase 0 keeps runStep idle until startRound. Dealer 0 and stallCount 0 mean the
            // first round is dealt by seat 0.
            this.phase = 0;
            this.stallCount = 0;
            this.queueSize = 0;
            this.dealer = 0;
            if (this.gameType == 3) {
                this.dealer = 1;
            }

            if (this.gameType == 2) {
                // Game type 2 also clears partnership totals and carried bags.
                this.teamTotals[1] = 0;
                this.teamTotals[0] = 0;
                this.teamBags[1] = 0;
                this.teamBags[0] = 0;
            }

        }
    }

    public final boolean isLegalPlay(int seat, int position) {
        switch (this.gameType) {
            case 1:
                // Outside the card-play phase any position is accepted.
                if (this.phase != 5) {
                    return true;
                }

                // Before the restricted suit is broken, leading it is checked by followsSuit.
                // Afterwards -1 removes that restriction.
                return this.followsSuit(position, this.hands[seat], 13, this.suitBroken ? -1 : 3);
            case 2:
                if (this.phase != 3) {
                    return true;
                }

                return this.followsSuit(position, this.hands[seat], 13, this.suitBroken ? -1 : 0);
            case 3:
                return true;
            default:
                return false;
        }
    }

    public final int getGameType() {
        return this.gameType;
    }

    /**
     * Keeps the value only while the current seat is a human seat in an input phase. Otherwise it
     * is discarded and false is returned, so runStep never sees stale input.
     */
    public final boolean setPendingCard(int type, int value) {
        this.pendingKind = type;
        this.pendingValue = value;
        if (!this.isWaitingForCard()) {
            this.clearPending();
            return false;
        } else {
            return true;
        }
    }

    private void clearPending() {
        this.pendingKind = 0;
        this.pendingValue = 0;
    }

    public final boolean isWaitingForCard() {
        boolean awaitingPlay = false;
        switch (this.gameType) {
            case 1:
                // Game type 1 takes human input in pass selection and card play; game type 2 takes
                // it in bidding and card play.
                awaitingPlay |= this.phase == 2;
                awaitingPlay |= this.phase == 5;
                break;
            case 2:
                awaitingPlay |= this.phase == 2;
                awaitingPlay |= this.phase == 3;
        }

        return awaitingPlay && this.bids[this.currentSeat] == -1;
    }

    /**
     * True for status 4 or 14, the match-win codes set by runStep, and for status 10.
     */
    public final boolean isSeatSettled(int seat) {
        if (this.cardStatus[seat] == 4) {
            return true;
        } else if (this.cardStatus[seat] == 14) {
            return true;
        } else {
            return this.cardStatus[seat] == 10;
        }
    }

    public final int getTargetScore() {
        return this.targetScore;
    }

    /**
     * Copies the oldest message into out[0..2], which must hold at least three ints, then shifts
     * the rest down by one. Returns false when the queue is empty.
     */
    public final boolean pollMessage(int[] out) {
        if (this.queueSize != 0 && this.queueType != null) {
            out[0] = this.queueType[0];
            out[1] = this.queueData1[0];
            out[2] = this.queueData2[0];

            for (int pos = 1; pos < this.queueSize; ++pos) {
                this.queueType[pos - 1] = this.queueType[pos];
                this.queueData1[pos - 1] = this.queueData1[pos];
                this.queueData2[pos - 1] = this.queueData2[pos];
            }

            --this.queueSize;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Every call is logged. When 24 messages are waiting, the queue contents are logged and the
     * new message is dropped. Type 5 messages are logged but never stored.
     */
    private void pushMessage(int type, int data1, int data2) {
        CardDeck.logInstance(this, (new StringBuffer()).append("PUSH MESSAGE type , data1 , data2 ").append(type).append(":").append(data1).append(":").append(data2).toString());
        if (this.queueSize == 24) {
            CardDeck.logClassId(this, "PushMessage: queue full");

            for (int pos = 0; pos < 24; ++pos) {
                CardDeck.logInstance(this, (new StringBuffer()).append("type , data1 , data2 ").append(this.queueType[pos]).append(":").append(this.queueData1[pos]).append(":").append(this.queueData2[pos]).toString());
            }

        } else if (type != 5) {
            this.queueType[this.queueSize] = type;
            this.queueData1[this.queueSize] = data1;
            this.queueData2[this.queueSize] = data2;
            ++this.queueSize;
        }
    }

    public final boolean hasMessageOfType(int type) {
        // Linear scan of the waiting messages; they stay in the queue.
        for (int pos = 0; pos < this.queueSize; ++pos) {
            if (this.queueType[pos] == type) {
                return true;
            }
        }

        return false;
    }

    private void dealCards(int numCards) {
        int pos;
        // Clears every slot before dealing so unused positions stay -1.
        for (pos = 0; pos < this.cardCount; ++pos) {
            for (int i = 0; i < this.seatCount; ++i) {
                this.hands[i][pos] = -1;
            }
        }

        // Under the full-version flag, the inherited generator is reseeded before each deal with a
        // fixed value chosen by game type.
        if (MainCanvas.instance.isFullVersion()) {
            if (this.gameType == 1) {
                this.seedRandom(1182164513318L);
            } else if (this.gameType == 2) {
                this.seedRandom(1182164607193L);
            } else {
                this.seedRandom(1182164366302L);
            }
        }

        this.resetDeck();
        // pos now holds the deck size used by the scrambling passes.
        pos = this.size;
        this.scrambleSegment(1, pos / 2, pos);
        this.reverseSome(pos);
        this.scrambleSegment(100, 13, pos);
        this.scrambleSegment(1, pos / 2, pos);

        // Deals round-robin: each pass gives one card to seats 0 to 3 in turn, until every hand
        // has numCards cards.
        for (int i = 0; i < numCards; ++i) {
            for (int i2 = 0; i2 < this.seatCount; ++i2) {
                this.hands[i2][i] = this.dealCard();
            }
        }

        // Event 1 carries the game type and the cards dealt per seat.
        this.pushMessage(1, this.gameType, numCards);
    }

    /**
     * Moves the turn to the next seat, wrapping 3 to 0. Returns false when the turn lands back on
     * the leader; e.g. with leader 2 it yields true for 3, 0 and 1, then false for 2.
     */
    private boolean advanceSeat() {
        ++this.currentSeat;
        if (this.currentSeat == this.seatCount) {
            this.currentSeat = 0;
        }

        return this.currentSeat != this.leadSeat;
    }

    /**
     * Sorts each seat's 13 slots through CardDeck.sortHand.
     */
    private void shuffleHands() {
        for (int pos = 0; pos < this.seatCount; ++pos) {
            CardDeck.sortHand(this.hands[pos], 13, false);
        }
    }

    /**
     * Returns false for an empty slot. If a lead exists, the card must match its suit unless the
     * hand holds none of that suit. Example: lead suit 2, card suit 1 and a suit-2 card in hand
     * gives false.
     */
    protected final boolean followsSuit(int index, byte[] cards, int len, int leadSuitOverride) {
        byte lastCard;
        if ((lastCard = cards[index]) == -1) {
            return false;
        } else {
            byte leadSuit;
            // A lead suit of -1 means no card has been led yet, so this card would lead the trick.
            if ((leadSuit = this.getLeadSuit()) == -1) {
                // the restricted suit may only be led when nothing else is left in the hand
                if (leadSuitOverride >= 0 && CardDeck.suitOf(lastCard) == leadSuitOverride) {
                    int hasOtherSuit = 0;

                    for (int pos = 0; pos < len; ++pos) {
                        if (cards[pos] > -1) {
                            hasOtherSuit |= CardDeck.suitOf(cards[pos]) != leadSuitOverride ? 1 : 0;
                        }
                    }

                    return hasOtherSuit == 0;
                }

                return true;
            } else if (CardDeck.suitOf(lastCard) == leadSuit) {
                return true;
            } else {
                int hasLeadSuit = 0;

                for (int pos = 0; pos < len; ++pos) {
                    hasLeadSuit |= CardDeck.suitOf(cards[pos]) == leadSuit ? 1 : 0;
                }

                return hasLeadSuit == 0;
            }
        }
    }

    public final byte getLeadSuit() {
        return CardDeck.suitOf(this.trickCards[this.leadSeat]);
    }

    /**
     * The lead card starts as best. Another card takes over if it is a higher card of the
     * currently winning suit, or the first trump while trump is not yet winning. Example with
     * trump 0: lead suit 2 rank 10, then suit 0 rank 3 wins, suit 0 rank 5 wins, suit 2 rank 12
     * does not.
     */
    protected final int findWinningSeat(int trumpSuit) {
        byte leadSuit = this.getLeadSuit();
        byte topRank;
        topRank = CardDeck.faceValueOf(this.trickCards[this.leadSeat]);
        if (leadSuit == -1) {
            // An empty lead slot gives -1, so this must be called only after the leader has
            // played.
            return -1;
        } else {
            int winner = this.leadSeat;

            for (int pos = 0; pos < this.seatCount; ++pos) {
                if (pos != this.leadSeat && this.trickCards[pos] != -1) {
                    byte faceValue = CardDeck.faceValueOf(this.trickCards[pos]);
                    byte suit = CardDeck.suitOf(this.trickCards[pos]);
                    if (suit == leadSuit && faceValue > topRank || suit == trumpSuit && leadSuit != trumpSuit) {
                        winner = pos;
                        topRank = faceValue;
                        // Once a trump wins, the winning suit becomes trump, so later trumps must
                        // be higher to take over.
                        leadSuit = suit;
                    }
                }
            }

            return winner;
        }
    }

    /**
     * True when the seat after this one is the leader, i.e. this seat plays last in the trick;
     * assumes four seats.
     */
    public final boolean isLastSeat(int seat) {
        if (++seat == 4) {
            seat = 0;
        }

        return this.leadSeat == seat;
    }

    /**
     * The seat after the dealer leads and acts first, wrapping at seatCount.
     */
    private void resetLead() {
        this.leadSeat = this.dealer + 1;
        if (this.leadSeat == this.seatCount) {
            this.leadSeat = 0;
        }

        this.currentSeat = this.leadSeat;
    }

    private void updatePlayers(int deckSize) {
        for (int pos = 0; pos < this.seatCount; ++pos) {
            // Only AI seats get a copy of their sorted hand.
            if (this.players[pos] != null) {
                this.players[pos].copyHand(this.hands[pos], this.cardCount);
            }
        }

    }

    /**
     * Passing direction per dealer: dealer 0 passes to seat + 1, dealer 1 to seat - 1, dealer 2
     * across (+2), dealer 3 to the same seat. Example: dealer 1, seat 0 gives -1, wrapped to 3.
     */
    public final int rotateSeat(int seat) {
        int result = seat;
        switch (this.dealer) {
            case 0:
                result = seat + 1;
                break;
            case 1:
                result = seat - 1;
                break;
            case 2:
                result = seat + 2;
        }

        if (result >= this.seatCount) {
            result -= 4;
        }

        if (result < 0) {
            result += 4;
        }

        return result;
    }

    private void findOpeningCard() {
        // Searches seats 0 to 3 for this card. Its holder becomes leader and current seat and
        // plays it at once. If no seat holds it, leader and turn are left unchanged.
        byte targetCard = CardDeck.makeCard((byte) 2, (byte) 1);

        for (int pos = 0; pos < 4; ++pos) {
            int idx;
            if ((idx = CardDeck.indexOfCard(targetCard, this.hands[pos], 13)) >= 0) {
                this.leadSeat = pos;
                this.currentSeat = pos;
                this.selectedCard[this.currentSeat] = idx;
                this.cardStatus[this.currentSeat] = 3;
                this.playCard(idx);
                return;
            }
        }

    }

    private void playCard(int pos) {
        byte cardValue = this.hands[this.currentSeat][pos];
        // Event 50 carries the card value and the seat.
        this.pushMessage(50, cardValue, this.currentSeat);
        // The first restricted-suit card of the round (suit 3 in game type 1, suit 0 in game type
        // 2) queues event 52 once, then sets suitBroken.
        if (this.gameType == 1 && CardDeck.suitOf(cardValue) == 3 || this.gameType == 2 && CardDeck.suitOf(cardValue) == 0) {
            if (!this.suitBroken) {
                this.pushMessage(52, this.currentSeat, -1);
            }

            this.suitBroken = true;
        }

        this.trickCards[this.currentSeat] = cardValue;
        ++this.cardsPlayed;
        // The slot is emptied and the hand re-sorted, so hand indices held elsewhere may now point
        // at different cards.
        this.hands[this.currentSeat][pos] = -1;
        CardDeck.sortHand(this.hands[this.currentSeat], 13, false);
        if (this.players[this.currentSeat] != null) {
            this.players[this.currentSeat].removeCard(cardValue);
        }

        byte leadSuit = this.getLeadSuit();
        // A non-leader playing off the lead suit stores a bit for that lead suit in preference
        // slot 0..3 of its seat.
        if (this.cardsPlayed > 1 && CardDeck.suitOf(cardValue) != leadSuit) {
            this.setPref(0 + this.currentSeat, 1 << leadSuit);
        }

        this.recordCard(this.currentSeat, this.trickCards[this.currentSeat]);
        ++this.actionCounter;
    }

    /**
     * Gives the turn to the leader and empties all trick slots for the next trick.
     */
    private void beginTrick() {
        this.currentSeat = this.leadSeat;
        this.cardsPlayed = 0;

        for (int pos = 0; pos < this.seatCount; ++pos) {
            this.trickCards[pos] = -1;
        }

    }

    /**
     * Kind 1 stores the value with status 13 and kind 2 with status 3. Pending input is cleared in
     * every case, so an unrecognized kind is dropped and false is returned.
     */
    private boolean applyPendingCard() {
        boolean ok = false;
        if (this.pendingKind == 1) {
            this.selectedCard[this.currentSeat] = this.pendingValue;
            this.cardStatus[this.currentSeat] = 13;
            ok = true;
        } else if (this.pendingKind == 2) {
            this.selectedCard[this.currentSeat] = this.pendingValue;
            this.cardStatus[this.currentSeat] = 3;
            ok = true;
        }

        this.clearPending();
        return ok;
    }
}
