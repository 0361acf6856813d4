/**
 * The cafe version of the AI player.
 */
public final class PlayerAi implements CardConstants, HandHolder {
  /**
   * Read by the constructor, which allocates hand, cardScores and seatCards only for role 1 or 2,
   * and by refreshState, which asks the engine about the trick filtered by suit 0 when role is 2.
   * The card-choosing methods read those arrays, so they rely on one of those two roles.
   */
  private int role = 0;
  /**
   * Difficulty stage set by setup; every choose method and estimateTricks switches on it to pick
   * which scorers run and with what skill. A stage outside 1..12 runs no scorer, leaving play on
   * the random seed scores and estimateTricks at zero.
   */
  private int stage = 0;
  /**
   * Skill in 0..10 after the clamp in setup; computeScores divides its seed noise by it, and many
   * scorer skill arguments are built from it.
   */
  private int strength = 5;
  /**
   * Clamped to 0..10 by setup; scorePlay and decideFollow read it as a scaling term.
   */
  private int bidTarget = 5;

  /*
   * Instance fields
   */
  private CardGameEngine game = null;

  /**
   * Engine seat index; computeSeats derives partnerSeat, rightSeat and leftSeat from it, and the
   * engine arrays such as trickPoints and totalScores are indexed by it.
   */
  private int seat = -1;

  /**
   * The array getHand returned for this seat; cards are looked up in it to get the seat index that
   * followsSuit tests and that chooseCard and chooseSpadesCard return.
   */
  private byte[] seatCards;

  /**
   * Local copy of the 13 cards. A played card becomes -1 in place instead of being removed, so
   * slot numbers, cardMask bits and cardScores indexes stay aligned all hand.
   */
  private byte[] hand;

  /**
   * Set to 13 by the constructor; per-slot loops run over every slot and skip -1 entries
   * themselves.
   */
  private int handSize;

  /**
   * One score per hand slot, kept in -1000..1000 by blendScore; the best legal score wins. Values
   * above 7999 take a slot out of bestIndex: 99999 for empty slots, 9999 added for cards already
   * tried or taken. estimateTricks reuses slot 0 as its running estimate in hundredths of a trick.
   */
  private int[] cardScores;

  /**
   * Mode shared by the scorers within one call and kept between calls: 0 after chooseDiscard or
   * chooseSpadesCard reset it, then 1 or 2 from decideFollow, scoreOpen and other scorers.
   * chooseCard never resets it, so a mode chosen during the discard carries into play.
   */
  private int phaseState;

  /**
   * Bit 1 records that scoreRecover attempted on its previous call; bit 2, once set by
   * scoreRecover, keeps its branch active until estimateTricks zeroes the flags.
   */
  private int flags;

  /**
   * Per-rank tally of the live hand, indexes 0..13, filled together with suitCounts by
   * CardDeck.countRanksAndSuits.
   */
  private int[] rankCounts = new int[14];

  /**
   * Live cards per suit 0..3, recounted at the start of each choose method and estimateTricks; the
   * scorers read these counts instead of recounting.
   */
  private int[] suitCounts = new int[4];

  /**
   * Starts at 10 and setup caps it at 10; adjustValue adds noise only when a draw below 100 comes
   * under 11 - riskLevel, so a lower level means noise more often.
   */
  private int riskLevel = 10;

  /**
   * Whether the hand holds CardConstants.queenOfSpades, set in chooseCard and chooseDiscard before
   * the scorers run.
   */
  private boolean holdsQueen;
  /**
   * leadSuit, winningRank and winningSuit are the trick snapshot taken by refreshState.
   */
  private byte leadSuit;
  private byte winningRank;
  private byte winningSuit;
  /**
   * Play situation from refreshState: 0 when leading, 1 when the hand holds the lead suit, 2 when
   * void in it.
   */
  private int strategy;
  /**
   * Seat currently winning the trick, from findWinningSeat.
   */
  private int leader;
  /**
   * scoreDiff, pairDiff and otherDiff are tricks taken minus tricks bid for this seat, this seat
   * with partnerSeat, and rightSeat with leftSeat; chooseSpadesCard sets them and positive means
   * over the bid.
   */
  private int scoreDiff;
  private int pairDiff;
  private int otherDiff;
  /**
   * True when this seat bid zero tricks; scoreOpen can choose its ascending spread only when it is
   * false.
   */
  private boolean noTricks;
  /**
   * partnerSeat is seat + 2, rightSeat seat + 1 and leftSeat seat - 1, each wrapped into 0..3 by
   * computeSeats.
   */
  private int partnerSeat;
  private int rightSeat;
  private int leftSeat;

  static {
    short[] firstWeights = { 46, 1, 182, 26, 33, -1, 30, 216, 32, 265, 9, 44, 3, 17,
        33, 120 };
    short[] secondWeights = { 49, -5, 159, 18, 40, -1, 60, 217, 44, 245, 21, 56, 29, 79,
        28, 100 };
    short[] thirdWeights = { 50, 15, 190, 20, 17, -2, 50, 80, 40, 250, 20, 35, 0, 30,
        50, 100 };
    short[] fourthWeights = { 56, 14, 242, 12, 27, 1, 35, 51, 39, 359, 47, 56, 11, 64,
        68, 81 };
    short[] fifthWeights = { 18, 34, 153, 54, 33, 1, 43, 87, 30, 161, 16, 26, 42, 66,
        80, 69 };
    short[] sixthWeights = { 34, 21, 96, 35, 32, 5, 40, 125, 46, 301, 45, 101, 41, 93,
        83, 110 };
    short[] seventhWeights = { 50, 15, 190, 20, 17, -2, 50, 80, 40, 250, 45, 50, 0, 50,
        50, 100 };
    short[] eighthWeights = { 31, 18, 108, 35, 31, 3, 44, 96, 42, 290, 44, 83, 40, 92,
        81, 119 };
    byte[][] firstMatrix = {
      { 10, 3, 3, 10, 3, 15, 10, 20 },
      { 5, 5, 0, 0, 10, 30, 15, 10 },
      { 0, 0, 0, 0, 0, 5, 0, 15 },
      { 0, 5, 0, 0, 5, 10, 30, 0 },
      { 0, 10, 20, 0, 5, 40, 40, 0 },
      { 0, 0, 50, 0, 0, 60, 80, 0 },
      { 20, 5, 10, 30, 5, 5, 0, 10 },
      { 20, 0, 20, 20, 0, 0, 0, 20 },
      { 30, 0, 10, 25, 20, 0, 0, 10 },
      { 0, 15, 0, 0, 10, 15, 30, 0 },
      { 0, 15, 15, 0, 5, 25, 50, 0 },
      { 30, 20, 15, 50, 20, 0, 0, 10 },
      { 0, 50, 20, 0, 10, 30, 20, 5 },
      { 10, 5, 0, 5, 0, 10, 0, 40 },
      { 0, 10, 0, 0, 0, 10, 0, 15 },
      { 5, 5, 0, 5, 5, 10, 5, 15 },
      { 5, 0, 0, 0, 5, 10, 5, 15 },
      { 15, 5, 10, 30, 5, 0, 0, 5 }, };
    byte[][] secondMatrix = {
        { 10, 3, 3, 10, 3, 15, 10, 20 },
        { 0, 5, 0, 10, 0, 10, 10, 15 },
        { 0, 10, 0, 10, 10, 20, 5, 30 },
        { 0, 5, 10, 30, 5, 20, 0, 10 },
        { 0, 5, 10, 30, 10, 20, 0, 10 },
        { 5, 5, 20, 50, 5, 30, 5, 0 },
        { 10, 0, 0, 20, 20, 20, 20, 20 },
        { 0, 0, 0, 0, 15, 30, 20, 0 },
        { 0, 10, 10, 10, 10, 0, 15, 10 },
        { 0, 40, 40, 25, 20, 10, 0, 0 },
        { 30, 10, 20, 20, 0, 10, 0, 20 },
        { 0, 15, 10, 5, 10, 30, 20, 10 },
        { 20, 50, 20, 30, 20, 50, 5, 10 },
        { 10, 10, 0, 10, 0, 15, 10, 50 },
        { 0, 10, 0, 0, 0, 10, 0, 15 },
        { 5, 5, 0, 5, 5, 10, 5, 15 },
        { 5, 0, 5, 5, 5, 5, 5, 15 },
        { 0, 0, 0, 0, 5, 10, 5, 5 }, };
    byte[][] thirdMatrix = {
        { -20, -10, -80, -50, -100, 30, 50, 20 },
        { 0, 0, 0, 10, -50, 10, 0, 0 },
        { 0, 0, 40, 30, 20, 20, 10, 0 },
        { 20, -50, -70, 20, -80, -20, -70, 20 },
        { -20, -30, -30, -30, -30, -30, -30, -50 },
        { 20, 20, 40, 20, 50, -10, 20, -30 },
        { 0, 30, 10, -20, -40, 0, 90, 0 },
        { -10, 50, 20, 20, 30, -30, 0, -20 },
        { -20, -10, -30, -10, -80, -20, -10, 50 },
        { -40, -40, -90, -40, -100, 40, -40, 80 },
        { -50, 0, 20, -30, -60, 20, 70, 0 },
        { -70, -30, -30, -10, -40, 50, 20, 0 }, };
  }

  private PlayerAi() {
  }

  public PlayerAi(CardGameEngine game, int role, int seat) {
    this.role = role;
    this.game = game;
    this.seat = seat;
    CardDeck.logInstance(this, "CLASS_ID=CafeCardsPlayer instantiating");
    // hand starts as 13 zero bytes, as Java initialises arrays, until copyHand fills it; seatCards
    // is held as getHand returned it.
    if (this.role == 1 || this.role == 2) {
      this.seatCards = this.game.getHand(this.seat);
      this.hand = new byte[13];
      this.cardScores = new int[13];
      this.handSize = 13;
    }
  }

  /**
   * Derives strength, riskLevel and bidTarget for a stage: strength is skill shifted by the
   * difference of two nextRandom(1) draws and clamped to 0..10, then each stage band sets
   * riskLevel and bidTarget by its own formula, after which riskLevel is capped at 10 and
   * bidTarget kept in 0..10.
   */
  public final void setup(int newStage, int skill) {
    this.stage = newStage;
    this.strength = skill + this.nextRandom(1) - this.nextRandom(1);
    if (this.strength > 10) {
      this.strength = 10;
    }

    if (this.strength < 0) {
      this.strength = 0;
    }

    this.bidTarget = this.strength - 2;
    switch (this.stage) {
    case 1:
    case 2:
    case 3:
    case 4:
      // Shift binds looser than addition, so this is (draw + stage) >> 1: stage 4 with a draw of 8
      // gives 6.
      this.riskLevel = this.nextRandom(9) + this.stage >> 1;
      this.bidTarget = this.stage + (this.strength >> 3) - 1;
      break;
    case 5:
    case 6:
    case 7:
    case 8:
      // Parses as (3 + draw + 3*stage) >> 2; stage 8 with a draw of 12 gives 39 >> 2 = 9.
      this.riskLevel = 3 + this.nextRandom(13) + this.stage * 3 >> 2;
      // Parses as ((stage >> 1) + strength + 2) >> 1; stage 6 with strength 8 gives (3 + 10) >> 1
      // = 6.
      this.bidTarget = (this.stage >> 1) + (this.strength + 2) >> 1;
      break;
    case 9:
    case 10:
    case 11:
      // Parses as (10 + draw + 6*stage) >> 3; stage 11 with a draw of 12 gives 88 >> 3 = 11, cut
      // to 10 below.
      this.riskLevel = 10 + this.nextRandom(13) + this.stage * 6 >> 3;
      this.bidTarget = this.stage + this.strength + 18 >> 2;
      break;
    case 12:
      this.riskLevel = 10 + this.nextRandom(13) + this.stage * 6 >> 3;
      // Only strength counts here: (strength + 70) >> 3 runs from 8 at strength 0 to 10 at
      // strength 10.
      this.bidTarget = this.strength + 70 >> 3;
      break;
    // Other stages keep the previous riskLevel and leave bidTarget at strength - 2.
    default:
      break;
    }

    if (this.riskLevel > 10) {
      this.riskLevel = 10;
    }

    if (this.bidTarget > 10) {
      this.bidTarget = 10;
    }

    if (this.bidTarget < 0) {
      this.bidTarget = 0;
    }

  }

  /**
   * Copies the first count cards into slots 0..count-1; later slots and cardScores are left as
   * they were.
   */
  public final void copyHand(byte[] cards, int count) {
    for (int index = 0; index < count; ++index) {
      this.hand[index] = cards[index];
    }

  }

  /**
   * Marks the card's slot -1 rather than shifting later cards, so slot numbers stay stable; a card
   * not in the hand changes nothing.
   */
  public final void removeCard(byte card) {
    int index;
    if ((index = CardDeck.indexOfCard(card, this.hand, this.hand.length)) >= 0) {
      this.hand[index] = -1;
    }
  }

  private int nextRandom(int bound) {
    return this.game.nextRandom(bound);
  }

  /**
   * Seeds every slot: empty ones get 99999 so bestIndex never picks them, live ones a random
   * difference divided by skill + 1, so strength 10 seeds eleven times less noise than strength 0.
   * Every choose method starts here, discarding the previous call's scores.
   */
  private void computeScores(int skill) {
    for (int index = 0; index < this.handSize; ++index) {
      if (this.hand[index] == -1) {
        this.cardScores[index] = 99999;
      } else {
        this.cardScores[index] = (this.nextRandom(76) - this.nextRandom(76))
            / (skill + 1);
      }
    }

  }

  /**
   * Re-randomises live scores: each moves 90% of the way toward itself plus the difference of two
   * draws below noise, so a larger noise lets luck reorder close cards.
   */
  private void adjustScores(int noise) {
    for (int index = 0; index < this.handSize; ++index) {
      if (this.hand[index] != -1) {
        this.blendScore(index, this.cardScores[index] + this.nextRandom(noise)
            - this.nextRandom(noise), 900);
      }
    }

  }

  /**
   * Adds the difference of two draws below noise; estimateTricks applies it to its running total.
   */
  private int noisy(int value, int noise) {
    return value + this.nextRandom(noise) - this.nextRandom(noise);
  }

  // Bit mask of the hand slots holding a card of the suit (any suit if negative) within the rank range.
  private int cardMask(int suit, int minRank, int maxRank, boolean unused) {
    int mask = 0;
    int bit = 1;

    for (int index = 0; index < this.handSize; ++index) {
      if (this.hand[index] != -1) {
        byte cardSuit = CardDeck.suitOf(this.hand[index]);
        byte rank = CardDeck.faceValueOf(this.hand[index]);
        // A negative suit matches every suit and both rank bounds are inclusive, so cardMask(0,
        // 11, 11, ...) selects only a rank-11 card of suit 0.
        if ((suit < 0 || suit == cardSuit) && rank >= minRank && rank <= maxRank) {
          mask |= bit;
        }
      }

      // The bit advances for empty slots too, so bit i always stands for slot i.
      bit <<= 1;
    }

    return mask;
  }

  // Pulls the masked cards towards values spread between high and low by rank.
  private void spreadScores(int high, int low, int mask, boolean unused,
      boolean ascending, int resetWeight, int spreadWeight) {
    // A range whose high is not above low is folded: low becomes the midpoint and high moves by
    // (low - high) >> 12, which is 0 for any gap under 4096, so spreadScores(0, 0, ...) targets 0
    // for every rank.
    if (high <= low) {
      int offset = low - high >> 12;
      low = high + low >> 1;
      high += offset;
    }

    // Extremes start outside the ±1000 score range so the first masked card sets both; they are
    // read before that card's reset blend, so they describe the scores as they came in.
    int maxScore = -1000;
    int minScore = 1000;
    int bit = 1;

    for (int index = 0; index < this.handSize; ++index) {
      if ((bit & mask) != 0) {
        if (this.cardScores[index] > maxScore) {
          maxScore = this.cardScores[index];
        }

        if (this.cardScores[index] < minScore) {
          minScore = this.cardScores[index];
        }

        // Pulls the card toward 0 by resetWeight; a resetWeight of 0 is raised to 1 by blendScore,
        // which leaves the score nearly unchanged.
        this.blendScore(index, 0, resetWeight);
      }

      bit <<= 1;
    }

    // With one masked card, or all masked scores equal, the old range has no spread, so the new
    // range is taken almost wholly from high and low.
    if (maxScore == minScore) {
      spreadWeight = 990;
    }

    // spreadWeight mixes the requested range with the range the masked cards already had: high
    // 900, low -900, weight 500 and old scores 100 and -100 give top 500, bottom -500 and noise
    // 1000/29 = 34.
    int top = (high * spreadWeight + maxScore * (1000 - spreadWeight)) / 1000;
    int bottom = (low * spreadWeight + minScore * (1000 - spreadWeight)) / 1000;
    int noise;
    if ((noise = (top - bottom) / 29) < 2) {
      noise = 2;
    }

    int cardBit = 1;

    for (int index = 0; index < this.handSize; ++index) {
      if ((cardBit & mask) != 0) {
        byte rank = CardDeck.faceValueOf(this.hand[index]);
        int target;
        // Ascending puts rank 13 at top and lower ranks proportionally below it; descending
        // reverses that. Because the final blend uses weight 950, a later spread largely overrides
        // what earlier scorers set for the same cards.
        if (ascending) {
          target = bottom + (top - bottom) * rank / 13;
        } else {
          target = top - (top - bottom) * rank / 13;
        }

        this.blendScore(index, target + (this.nextRandom(noise)
            - this.nextRandom(noise)), 950);
      }

      cardBit <<= 1;
    }

  }

  /**
   * Blends every masked slot toward one target with one weight, so the cards' order among
   * themselves is kept while the whole group moves.
   */
  private void nudgeScores(int target, int mask, int weight) {
    int bit = 1;

    for (int index = 0; index < this.handSize; ++index) {
      if ((bit & mask) != 0) {
        this.blendScore(index, target, weight);
      }

      bit <<= 1;
    }

  }

  /**
   * Weighted average in thousandths with weight clamped to 1..999, so neither the old score nor
   * the target is ever ignored entirely; old 200, target 1000, weight 500 gives 600. The result is
   * clamped to ±1000.
   */
  private void blendScore(int index, int target, int weight) {
    if (weight < 1) {
      weight = 1;
    }

    if (weight > 999) {
      weight = 999;
    }

    this.cardScores[index] = this.cardScores[index] * (1000 - weight) + target * weight;
    this.cardScores[index] /= 1000;
    if (this.cardScores[index] > 1000) {
      this.cardScores[index] = 1000;
    }

    if (this.cardScores[index] < -1000) {
      this.cardScores[index] = -1000;
    }

  }

  /**
   * Returns the slot with the highest score under 7999, the first one on ties, or -1 when every
   * slot is marked; starting at -1001 lets a card at the -1000 floor still be chosen.
   */
  private int bestIndex() {
    int best = -1;
    int bestScore = -1001;

    for (int index = 0; index < this.handSize; ++index) {
      if (this.cardScores[index] > bestScore && this.cardScores[index] < 7999) {
        bestScore = this.cardScores[index];
        best = index;
      }
    }

    return best;
  }

  /**
   * Returns the highest or, with highest false, the lowest rank among live cards of the suit (-1
   * meaning any suit). With playableOnly a card must also pass followsSuit for its seat-array
   * index. When nothing qualifies the result stays -1 for highest and 14 for lowest.
   */
  private byte highestRank(byte suit, boolean playableOnly, boolean highest) {
    byte result = -1;
    if (!highest) {
      result = 14;
    }

    for (byte index = 0; index < this.handSize; ++index) {
      if (this.hand[index] != -1
          && (suit == -1 || CardDeck.suitOf(this.hand[index]) == suit)
          && (!playableOnly || this.game.followsSuit(CardDeck.indexOfCard(this.hand[index], this.seatCards, 13),
              this.seatCards, this.handSize, this.game.suitBroken ? -1 : 3))) {
        byte rank = CardDeck.faceValueOf(this.hand[index]);
        if (highest) {
          if (rank > result) {
            result = rank;
          }
        } else if (rank < result) {
          result = rank;
        }
      }
    }

    return result;
  }

  /**
   * Counts live cards of the suit ranked strictly above rank; callers subtract it and
   * countSeenAbove from 13 - rank to get the higher ranks still out.
   */
  private int countAbove(byte suit, byte rank) {
    int count = 0;

    for (byte index = 0; index < this.handSize; ++index) {
      if (this.hand[index] != -1
          && CardDeck.suitOf(this.hand[index]) == suit
          && CardDeck.faceValueOf(this.hand[index]) > rank) {
        ++count;
      }
    }

    return count;
  }

  /**
   * Usually returns value untouched; when a draw below 100 comes under 11 - riskLevel it adds
   * noise sized by value and max, divided by 10 + riskLevel, and clamps the result to 0..max.
   */
  final int adjustValue(int value, int unused, int max) {
    if (this.nextRandom(100) < 11 - this.riskLevel) {
      int noise = 8 + value * 3 + max;
      if ((value += (this.nextRandom(noise) - this.nextRandom(noise)) / (10 + this.riskLevel)) > max) {
        value = max;
      }

      if (value < 0) {
        value = 0;
      }
    }

    return value;
  }

  /**
   * Returns the best legal card. Live scores are first clamped to ±1125, empty slots set to 99999,
   * then candidates are tried best first, each marked as tried, until followsSuit accepts one, and
   * the marks are removed. Scorers pass false to peek at the current choice as a hand slot without
   * changing any score.
   */
  private int pickCard(boolean returnSeatIndex, boolean unused, byte leadSuit) {
    for (int index = 0; index < 13; ++index) {
      if (this.hand[index] > -1) {
        if (this.cardScores[index] > 1125) {
          this.cardScores[index] = 1125;
        }

        if (this.cardScores[index] < -1125) {
          this.cardScores[index] = -1125;
        }
      } else {
        this.cardScores[index] = 99999;
      }
    }

    int best;
    int seatIndex;
    do {
      best = this.bestIndex();
      seatIndex = CardDeck.indexOfCard(this.hand[best], this.seatCards, 13);
      // 1125 + 9999 exceeds 7999, so a rejected card drops out of the next bestIndex call.
      this.cardScores[best] += 9999;
    } while (!this.game.followsSuit(seatIndex, this.seatCards, 13,
        this.game.suitBroken ? -1 : leadSuit));

    // Undo the marks left on the rejected cards.
    for (int index = 0; index < 13; ++index) {
      // 8874 is 9999 - 1125, the lowest a marked live score can be, so only marked slots match;
      // the accepted card was marked too and is restored here.
      while (this.hand[index] > -1 && this.cardScores[index] >= 8874) {
        this.cardScores[index] -= 9999;
      }
    }

    // chooseCard and chooseSpadesCard need the seat-array index. The scorers that pass false need
    // the hand slot.
    if (returnSeatIndex) {
      return seatIndex;
    }
    return best;
  }

  /**
   * Must run before the play scorers, which read leadSuit, winningRank, winningSuit, leader and
   * strategy. Role 2 filters by suit 0; other roles pass -1.
   */
  private void refreshState() {
    CardDeck.countRanksAndSuits(this.hand, 13, this.rankCounts, this.suitCounts);
    this.leadSuit = this.game.getLeadSuit();
    int suitFilter = -1;
    if (this.role == 2) {
      suitFilter = 0;
    }

    this.winningRank = this.game.winningFaceValue((byte) suitFilter);
    this.winningSuit = this.game.winningSuit((byte) suitFilter);
    this.leader = this.game.findWinningSeat(suitFilter);
    // cardsPlayed is tested first, so suitCounts is indexed by leadSuit only once the trick has a
    // lead card.
    if (this.game.cardsPlayed == 0) {
      this.strategy = 0;
    } else if (this.suitCounts[this.leadSuit] != 0) {
      this.strategy = 1;
    } else {
      this.strategy = 2;
    }

  }

  /**
   * Scores one play: random seeds, a fresh trick snapshot, then the stage's chain of scorers, and
   * returns the seat-array index of the best card followsSuit accepts. Order matters: spreads
   * blend at 950, so later scorers largely decide the cards they touch, and the phaseState
   * decideFollow leaves selects scoreEndgame or the normal scorers.
   */
  public final int chooseCard() {
    this.computeScores(this.strength);
    this.refreshState();
    this.holdsQueen = CardDeck.indexOfCard(CardConstants.queenOfSpades, this.hand, 13) >= 0;
    switch (this.stage) {
    case 1:
      this.decideFollow(4, -50);
      this.adjustScores(300);
      if (this.phaseState == 2) {
        this.scoreEndgame(1 + this.strength / 3);
        if (this.nextRandom(11) < this.strength) {
          this.scorePlay(0);
        }
      } else {
        this.scoreLead(5);
        this.scorePlay(1 + this.strength / 3);
      }
      break;
    // Stages 2 and 4 never call decideFollow, so phaseState keeps whatever earlier calls left.
    case 2:
      this.scorePlay(4 + this.strength / 3);
      this.scoreSingle(2);
      this.adjustScores(50);
      break;
    case 3:
      this.decideFollow(0, -100);
      if (this.phaseState == 2) {
        this.scoreEndgame(1 + this.strength / 3);
      } else {
        this.scorePlay(2 + this.strength / 3);
        this.scorePair(10);
        this.adjustScores(50);
      }
      break;
    case 4:
      this.scoreLead(6 + this.strength / 4);
      this.scoreSingle(10);
      this.scorePair(8);
      this.scoreSupport(7);
      this.scoreDefense(3);
      break;
    case 5:
      this.scoreLead(10);
      // In stage 5 decideFollow runs only when phaseState is already 2, so here it can keep or
      // leave that mode but never enter it; entering depends on the value chooseDiscard or an
      // earlier play left.
      if (this.phaseState == 2) {
        this.decideFollow(7, 100);
      }

      if (this.phaseState == 2) {
        this.scoreEndgame(5 + this.strength / 4);
      } else {
        this.scorePlay(8);
        this.scoreSingle(7);
        this.scoreLast(7 + this.strength / 4);
        this.scoreSupport(1);
      }
      break;
    case 6:
      this.decideFollow(7, -120);
      if (this.phaseState == 2) {
        this.scoreEndgame(6 + this.strength / 4);
      } else {
        this.scorePlay(7);
        this.scorePair(8);
        this.scoreLast(5 + this.strength / 3);
        this.scoreSupport(4);
      }
      break;
    case 7:
      boolean wasEndgame = this.phaseState == 2;
      this.decideFollow(5, 50);
      // A switch into mode 2 made on this very call is undone on a 4-in-10 draw, so entering often
      // waits for a later trick; a mode already held is unaffected.
      if (!wasEndgame && this.phaseState == 2 && this.nextRandom(10) < 4) {
        this.phaseState = 1;
      }

      if (this.phaseState == 2) {
        this.scoreEndgame(5 + this.strength / 4);
      } else {
        this.scorePlay(8);
        this.scoreSupport(0);
        this.scorePair(7);
        this.scoreSingle(7);
        this.scoreLast(3);
      }
      break;
    case 8:
      this.decideFollow(7, 0);
      if (this.phaseState == 2) {
        this.scoreEndgame(8);
      } else {
        this.scorePlay(8 + this.strength / 4);
        this.scorePair(0);
        this.scoreDefense(2);
        this.scoreSupport(6);
      }
      break;
    case 9:
      this.decideFollow(7, -10);
      if (this.phaseState == 2) {
        this.scoreEndgame(7);
      } else {
        this.scorePlay(4 + this.strength / 4);
        this.scoreSingle(6);
        this.scorePair(1);
        this.scoreDefense(3);
        this.scoreSupport(7);
        this.scoreLast(8);
      }
      break;
    case 10:
      this.decideFollow(8, 60);
      if (this.phaseState == 2) {
        this.scoreEndgame(6);
      } else {
        this.scorePlay(4 + this.strength / 4);
        this.scorePair(0);
        this.scoreSingle(7);
        this.scoreDefense(7);
        this.scoreSupport(9);
        this.scoreLast(7 + this.strength / 4);
      }
      break;
    case 11:
      this.scorePlay(10);
      this.scorePair(5);
      this.scoreSingle(7);
      this.decideFollow(9, -20);
      if (this.phaseState == 2) {
        this.scoreEndgame(10);
      } else {
        this.scoreDefense(8 + this.strength / 4);
        this.scoreLast(8);
        this.scoreSupport(6);
      }
      break;
    case 12:
      this.scorePlay(10);
      this.decideFollow(10, -40);
      if (this.phaseState == 2) {
        this.scoreEndgame(10);
      } else {
        this.scorePair(5);
        this.scoreSingle(6);
        this.scoreDefense(10);
        this.scoreSupport(6);
        this.scoreLast(10);
      }
      break;
    default:
      break;
    }

    // true asks for the seat-array index; 3 is the lead filter followsSuit gets while suitBroken
    // is false.
    return this.pickCard(true, true, (byte) 3);
  }

  /**
   * Resets phaseState to 0. It counts suits without refreshState, which is enough because the
   * discard scorers read neither strategy nor winningRank.
   */
  public final int chooseDiscard() {
    this.computeScores(this.strength);
    this.phaseState = 0;
    CardDeck.countRanksAndSuits(this.hand, 13, this.rankCounts, this.suitCounts);
    this.holdsQueen = CardDeck.indexOfCard(CardConstants.queenOfSpades, this.hand, 13) >= 0;
    switch (this.stage) {
    case 1:
      this.decideFollow(4, -80);
      if (this.phaseState == 2) {
        this.scoreTrump(1 + this.strength / 3);
      } else {
        this.scoreHand(1 + this.strength / 3);
      }

      this.adjustScores(200);
      break;
    case 2:
      this.scoreHand(3 + this.strength / 2);
      this.adjustScores(150);
      break;
    case 3:
      this.scoreHand(0 + this.strength / 3);
      this.adjustScores(300);
      break;
    case 4:
      this.scoreHand(5 + this.strength / 3);
      this.scoreSafe(1);
      break;
    case 5:
      this.scoreHand(7 + this.strength / 5);
      this.scoreSafe(6 + this.strength / 3);
      // Here decideFollow runs after the hand scorers, so scoreTrump, when mode 2 is chosen,
      // blends on top of their result.
      this.decideFollow(8, 120);
      if (this.phaseState == 2) {
        this.scoreTrump(4 + this.strength / 3);
      }
      break;
    case 6:
      this.decideFollow(5, -350);
      if (this.phaseState == 2) {
        this.scoreTrump(1 + this.strength / 3);
      } else {
        this.scoreHand(5 + this.strength / 5);
        this.scoreSafe(5 + this.strength / 4);
      }

      this.adjustScores(90);
      break;
    case 7:
      this.scoreHand(7);
      this.scoreSafe(3);
      this.decideFollow(7 + this.strength / 3, -30);
      if (this.phaseState == 2) {
        this.scoreTrump(6 + this.strength / 3);
      }
      break;
    case 8:
      this.scoreHand(5 + this.strength / 3);
      this.decideFollow(7, -50);
      if (this.phaseState == 2) {
        this.scoreTrump(9);
      }
      break;
    case 9:
      this.decideFollow(7, 0);
      if (this.phaseState == 2) {
        this.scoreTrump(7 + this.strength / 3);
      } else {
        this.scoreHand(6 + this.strength / 5);
        this.scoreSafe(9);
      }
      break;
    case 10:
      this.scoreHand(9 + this.strength / 5);
      this.scoreSafe(9);
      break;
    case 11:
      this.scoreHand(9);
      this.decideFollow(8, 0);
      if (this.phaseState == 2) {
        this.scoreTrump(9);
      } else {
        this.scoreSafe(8);
      }
      break;
    case 12:
      this.scoreHand(10);
      this.scoreSafe(10);
      this.decideFollow(10, -50);
      if (this.phaseState == 2) {
        this.scoreTrump(10);
      }
      break;
    default:
      break;
    }

    // Bit mask of the three hand slots to pass.
    int chosen = 0;
    int count = 0;
    // Each pick sets the chosen slot to 9999, above the 7999 cut in bestIndex, so the next pick
    // lands on a different slot.
    while (count < 3) {
      int best = this.bestIndex();
      int bit;
      if (((bit = 1 << best) & chosen) == 0) {
        chosen |= bit;
        ++count;
        this.cardScores[best] = 9999;
      }
    }
    return chosen;
  }

  /**
   * Discard scorer: first looks for a suit of exactly three cards worth passing whole, then sets
   * each card's target by suit and rank and blends toward it with weight 100 + 70*skill.
   */
  private void scoreHand(int skill) {
    int weight = 100 + skill * 70;
    byte passSuit = -1;
    // A three-card suit must beat this random floor, skill times a draw below 5, to be chosen.
    int bestValue = skill * this.nextRandom(5);

    for (byte suit = 0; suit < 4; ++suit) {
      // Suit value is ten times its top rank plus noise plus the sum of its ranks, with 15 more
      // for suit 3 and 5 for suit 2; suit 0 valued under 80 is forced down to -10*skill.
      if (this.suitCounts[suit] == 3) {
        int value = this.highestRank(suit, false, true) * 10
            + (this.nextRandom(30) - 15);
        if (suit == 0 && value < 80) {
          value = -skill * 10;
        }

        if (suit == 3) {
          value += 15;
        }

        if (suit == 2) {
          value += 5;
        }

        for (int index = 0; index < this.handSize; ++index) {
          byte card = this.hand[index];
          if (suit == CardDeck.suitOf(card)) {
            value += CardDeck.faceValueOf(card);
          }
        }

        if (value > bestValue) {
          bestValue = value;
          passSuit = suit;
        }
      }
    }

    for (int index = 0; index < this.handSize; ++index) {
      byte card;
      if ((card = this.hand[index]) != -1) {
        byte rank = CardDeck.faceValueOf(card);
        byte suit = CardDeck.suitOf(card);
        if (card == CardConstants.queenOfSpades) {
          this.blendScore(index, 1000, weight + 1000 >> 1);
        } else {
          int target;
          if (suit == 3) {
            // By precedence this is (3*(rank*1000/13) + 1000) >> 2, running from 250 at rank 0 to
            // 1000 at rank 13.
            target = (rank * 1000 / 13) * 3 + 1000 >> 2;
          } else if (suit == 0) {
            if (rank > 11) {
              // Ranks 12 and 13 get 1000 and 1100; lower ranks fall by (skill + 5)*1000/15 per
              // step under 11, so at skill 5 rank 10 gets 800 - 666 = 134.
              target = 900 + 100 * (rank - 11);
            } else {
              target = 800 - (skill + 5) * 1000 / 15 * (11 - rank);
            }
          } else {
            // Other suits: at skill 10 rank 13 gets 9*875/9 = 875, and lower skill moves every
            // rank down by (10 - skill)/2 steps.
            target = (rank - 4 - (10 - skill >> 1)) * 875 / 9;
          }

          // Once a suit is chosen, its cards are averaged with 1000 and every other card with
          // -1000.
          if (passSuit > -1) {
            if (passSuit == suit) {
              target = target + 1000 >> 1;
            } else {
              target = target - 1000 >> 1;
            }
          } else if (this.nextRandom(9) < skill && this.suitCounts[suit] <= 3
              && !this.holdsQueen && suit != 0) {
            // Without a chosen suit, short suits other than suit 0 are sometimes pulled toward a
            // void when the queen is not held: with one card missing is 3 and the target becomes
            // (target + 3000 + 76*rank)/5.
            int missing = 4 - this.suitCounts[suit];
            target = (target + missing * 1000 + rank * 76) / (missing + 2);
            if (suit == 2 && skill > 6) {
              // Parses as (1000 + 7*target) >> 3.
              target = 1000 + target * 7 >> 3;
            }
          }

          this.blendScore(index, target, weight);
        }
      }
    }

  }

  /**
   * Main play scorer. It first spreads scores by rank according to strategy, then adjusts single
   * cards: when leading by how each suit and the queen stand, when void by shortness and dangerous
   * cards, when following by whether the card wins and what the trick holds.
   */
  private void scorePlay(int skill) {
    int weight = 100 + skill * 80;
    boolean holdsInitial = this.game.isCardSeen(CardConstants.queenOfSpades, this);
    int allMask = this.cardMask(-1, 0, 13, true);
    if (this.strategy == 0) {
      for (byte suit = 0; suit < 4; ++suit) {
        int suitMask = this.cardMask(suit, 0, 13, true);
        int seen = this.game.seenInSuit(suit, this);
        // Leading: each suit is spread on its own; ranks ascend while trickNumber is under 5 and
        // fewer than 6 cards of the suit are seen, otherwise they descend.
        boolean ascending = this.game.trickNumber < 5 && seen < 6;
        int high = 850;
        if (this.holdsQueen) {
          if (suit == 0) {
            ascending = seen < 3;
            high = 1000;
            // A high of -1000 lies below the low of -500, so spreadScores folds the range to low
            // -750 and high -1000, which pushes suit 0's rank order toward the reverse of
            // ascending.
            if (this.bidTarget > 7 && this.game.queenPoints > 13) {
              high = -1000;
            }
          } else {
            high = 0 + this.bidTarget * 50;
          }
        }

        if (suit == 3) {
          ascending = false;
          // Parses as 1000 - ((1000 - weight) >> 3): weight 500 gives 1000 - 62 = 938.
          high = 1000 - (1000 - weight >> 3);
        }

        this.spreadScores(high, -500, suitMask, true, ascending, weight, weight);
      }
    } else if (this.strategy == 2) {
      // Void: every card ascends from -900 to 950 by rank before the per-card adjustments.
      this.spreadScores(950, -900, allMask, true, true, weight, weight);
    } else {
      int seen = this.game.seenInSuit(this.leadSuit, this);
      // Early in the hand, with little of the lead suit seen, a lead other than suit 3 and no
      // suit-3 card in the trick, all cards simply ascend by rank.
      int leadLow = this.game.trickNumber < 7 && seen < 9 && this.leadSuit != 3
          ? 1
          : 0;
      if (this.game.heartsInTrick((byte) 3) > 0) {
        leadLow = 0;
      }

      if (leadLow != 0) {
        this.spreadScores(900, -600, allMask, true, true, weight, weight);
      } else {
        // A card of exactly winningRank matches both masks, so the second spread decides it.
        this.spreadScores(900, 0,
            this.cardMask(-1, 0, this.winningRank, true), true, true, weight, weight);
        // With three cards already down the over-cards ascend, otherwise they descend so the
        // lowest over-card scores highest among them; all of them stay under the under-cards'
        // range.
        this.spreadScores(0, -1000,
            this.cardMask(-1, this.winningRank, 13, true), true,
            this.game.cardsPlayed == 3, weight, weight);
      }
    }

    for (int index = 0; index < this.handSize; ++index) {
      byte card;
      if ((card = this.hand[index]) != -1) {
        byte rank = CardDeck.faceValueOf(card);
        byte suit = CardDeck.suitOf(card);
        if (this.strategy == 0) {
          int seen = this.game.seenInSuit(suit, this);
          // When leading, this card is pushed down hard unless more than 8 cards of its suit are
          // gone, rank 11 is the hand's top in suit 0 and fewer than 2 higher ones have been seen.
          if (card == CardConstants.queenOfSpades) {
            if (seen > 8) {
              if (this.highestRank((byte) 0, false, true) == 11
                  && this.game.countSeenAbove((byte) 0, (byte) 11, this) < 2) {
                this.blendScore(index, 1000, 450 - skill * 15);
                continue;
              }
            }

            this.blendScore(index, -1000, weight + 1000 >> 1);
          } else if (suit == 0 && !holdsInitial) {
            if (!this.holdsQueen) {
              if (rank > 11) {
                this.blendScore(index, -1000, weight);
              } else if (this.suitCounts[0] < 2) {
                this.blendScore(index, 1000, weight >> 3);
              } else if (rank < 7) {
                this.blendScore(index, -1000, weight >> 3);
              }
            }
          } else if (this.suitCounts[suit] <= 4) {
            int count = this.suitCounts[suit];
            // Short suits are pushed up: count 2, rank 10, weight 500 gives (900 + 100 -
            // 120)*500/1000 = 440, count 4 gives only 20, and the blend weight shrinks by 40/(40 +
            // trickNumber).
            int target = (900 + rank * 10 - count * count * count * 15) * weight / 1000;
            if (suit == 3) {
              target -= 40 + rank * 25;
            }

            this.blendScore(index, 1000, target * 40 / (40 + this.game.trickNumber));
          }
        } else if (this.strategy == 2) {
          if (this.suitCounts[suit] < 4) {
            // Void: suits under four cards are pushed up, shorter ones harder; count 1 at weight
            // 500 gives 1000/6 = 166 before the trick-number taper.
            int shortWeight = (weight << 1) / (5 + this.suitCounts[suit]);
            this.blendScore(index, 950, shortWeight * 6 / (6 + this.game.trickNumber));
          }

          if (card == CardConstants.queenOfSpades) {
            this.blendScore(index, 1000, weight + 3000 >> 2);
          } else if (suit == 3) {
            // The suit-3 target grows with rank and peaks at the hand's top card of the suit,
            // where it equals 850 + 10*rank.
            this.blendScore(index, (850 + rank * 10) * rank
                / this.highestRank((byte) 3, false, true), weight);
          } else if (!this.holdsQueen && suit == 0 && rank > 11) {
            this.blendScore(index, 1000, weight + 3000 >> 2);
          }
        } else if (suit != this.leadSuit) {
          // This hand holds the lead suit here, so off-suit cards are pushed far down at weight
          // 900.
          this.blendScore(index, -1000, 900);
        } else {
          if (suit == 0) {
            if (rank == 11) {
              int target;
              // (weight + 6600) >> 3: the rank-11 card of suit 0 is raised when a higher card
              // already wins the trick and lowered otherwise.
              if (this.winningRank > 11) {
                target = 1000;
              } else {
                target = -1000;
              }

              this.blendScore(index, target, weight + 6600 >> 3);
            } else if (!this.game.isCardSeen(CardConstants.queenOfSpades, this)
                && rank > 11 && this.game.cardsPlayed == 3) {
              this.blendScore(index, 1000, weight + 850 >> 1);
            } else if (rank > 11) {
              this.blendScore(index, -1000, weight + 800 >> 1);
            }
          }

          // With the queen in the trick, an over-card is pushed down when the hand also has a card
          // of the suit under winningRank; the weight grows with rank.
          if (this.game.isCardInTrick(CardConstants.queenOfSpades) && rank > this.winningRank) {
            if (this.highestRank(suit, false, false) < this.winningRank) {
              this.blendScore(index, -1000, (weight >> 1) + rank * 500 / 13);
            }
          }
        }
      }
    }
  }

  /**
   * Spreads each suit by its own range, low ranks on top, with ranges set by length, voids and the
   * queen; when following it then estimates a danger figure and either ducks under winningRank or
   * only reorders all cards by rank.
   */
  private void scoreLead(int skill) {
    int weight = 100 + skill * 80;
    int resetWeight = 100 + skill * 50;
    byte[] trickCards = this.game.trickCards;
    int longest = 0;

    for (byte suit = 0; suit < 4; ++suit) {
      if (this.suitCounts[suit] > longest) {
        longest = this.suitCounts[suit];
      }
    }

    int mask = this.cardMask(2, 0, 13, true);
    int low = -1000;
    if (this.suitCounts[2] == 1) {
      low = 0;
    }

    // Suit 2's top drops 50 for each card it is shorter than the longest suit and by a draw below
    // 100; a singleton keeps its floor at 0 instead of -1000.
    this.spreadScores(1000 - (longest - this.suitCounts[2]) * 50
        - this.nextRandom(100), low, mask, true, false, resetWeight, weight);
    mask = this.cardMask(1, 0, 13, true);
    low = -1000;
    if (this.suitCounts[1] == 1) {
      low = 0;
    }

    this.spreadScores(1000 - (longest - this.suitCounts[1]) * 50, low, mask,
        true, false, resetWeight, weight);
    mask = this.cardMask(3, 0, 13, true);
    int heartCount = this.suitCounts[3];
    // Suit 3's top shrinks with the square of its length: 3 cards at skill 5 give 820 - 9*12 =
    // 712.
    int high = 820 - heartCount * heartCount * (skill + 7);
    low = -1000;
    if (this.strategy == 0) {
      int voidSeats = 0;

      for (int other = 0; other < 4; ++other) {
        if (other != this.seat && this.game.isSeatVoid((byte) 3, other, this)) {
          high -= 50;
          ++voidSeats;
        }
      }

      if (skill > 6 && voidSeats == 3) {
        high -= 100;
      }

      byte lowest = this.highestRank((byte) 3, false, false);
      // If fewer ranks above the lowest suit-3 card are seen or held than exist, that suit's range
      // is raised to run from 1000 down to skill*1000/18.
      if (this.game.countSeenAbove((byte) 3, lowest, this) < 13 - lowest
          - this.countAbove((byte) 3, lowest)) {
        high = 1000;
        low = skill * 1000 / 18;
      }
    }

    this.spreadScores(high, low, mask, true, false, resetWeight, weight);
    mask = this.cardMask(0, 0, 13, true);
    if (!this.game.isCardSeen(CardConstants.queenOfSpades, this)) {
      // While the queen is unseen suit 0's top is small, count*(10 + 7*skill), times 1.5 when the
      // lowest card there is under 11; once seen, it follows length like the other suits.
      high = this.suitCounts[0] * (10 + skill * 7);
      if (this.highestRank((byte) 0, false, false) < 11) {
        high = high * 3 >> 1;
      }
    } else {
      high = 1000 - (longest - this.suitCounts[0]) * 70;
    }

    this.spreadScores(high, -1000, mask, true, false, resetWeight, weight);
    // Leading ends here, since the danger estimate below reads the trick.
    if (this.strategy == 0) {
      return;
    }

    int danger = 0;
    if (this.strategy == 1) {
      if (this.highestRank(this.leadSuit, true, true) > this.winningRank) {
        // This is winningRank + (4 - cardsPlayed)*2, so winningRank + 4 with two cards played.
        if (this.highestRank(this.leadSuit, true, false) < this.winningRank
            + (4 - this.game.cardsPlayed << 1)) {
          // danger starts at 100 and grows with this seat's total against half of targetScore +
          // 100 and by 18 per trick; each seat still to play adds for possible voids, long
          // holdings and suit-3 counts, each seat that played adds for low ranks, the queen and
          // suit-3 cards.
          int scale = this.game.getTargetScore() + 100 >> 1;
          danger = 100 + (180 + skill * 5) * this.game.totalScores[this.seat]
              / scale + this.game.trickNumber * 18;

          for (int other = 0; other < 4; ++other) {
            if (other != this.seat) {
              byte played;
              if ((played = trickCards[other]) < 0) {
                boolean isVoid = this.game.isSeatVoid(this.leadSuit, other, this);
                boolean mayRuff = isVoid | this.game.countInSuit(other,
                    this.leadSuit, this) > 2 + this.nextRandom(3);
                if (!this.game.isCardSeen(CardConstants.queenOfSpades, this)
                    && (mayRuff || this.leadSuit == 0)) {
                  danger += 250;
                }

                if (this.leadSuit == 3 || mayRuff) {
                  danger += 30;
                  int heartRisk;
                  if ((heartRisk = 160 - this.game.countInSuit(other, (byte) 3,
                      this) * 12) > 0) {
                    danger += heartRisk;
                  }
                }
              } else {
                danger += (13 - CardDeck.faceValueOf(played)) * 20;
                if (played == CardConstants.queenOfSpades) {
                  danger += 1000;
                }

                if (CardDeck.suitOf(played) == 3) {
                  danger += 200 + this.nextRandom(skill * 20 + 80);
                }
              }
            }
          }
        }
      }
    }

    // A draw below danger of 100 or more takes the duck branch; danger stays 0 for void hands,
    // which always get the light reordering instead.
    if (danger > 0 && this.nextRandom(danger) >= 100) {
      if (this.strategy == 1) {
        this.spreadScores(1000, 0, this.cardMask(this.leadSuit, 0, this.winningRank, true),
            true, true, resetWeight, weight);
      }
    } else {
      // spreadWeight 10 keeps the cards' old range and only reorders them by rank.
      this.spreadScores(1000, -1000, this.cardMask(-1, 0, 13, true), true, true,
          resetWeight, 10);
    }

    // Low danger lets the held queen's slot (suit 0, rank 11) be raised, or, once the queen has
    // been seen, suit 3 be ranked into 333..1000.
    if (danger < 70 - skill) {
      if (this.holdsQueen) {
        this.nudgeScores(1000, this.cardMask(0, 11, 11, true), weight);
        return;
      }

      if (this.game.isCardSeen(CardConstants.queenOfSpades, this)) {
        this.spreadScores(1000, 333, this.cardMask(3, 0, 13, true), true, true,
            resetWeight, weight);
      }
    }
  }

  /**
   * Sets phaseState to 2 when a hand-strength estimate minus bias clears 1000, or 800 if already
   * 2, and to 1 otherwise. Earlier exits give 1 when moonPoints is not positive, usually when this
   * seat's trickPoints differ from the points counted so far, and when a seat is near targetScore
   * and this seat's total is not the lowest.
   */
  private void decideFollow(int skill, int bias) {
    if (this.game.moonPoints <= 0) {
      this.phaseState = 1;
      return;
    }

    // Counts suit-3 cards seen outside this trick plus queenPoints when the queen fell outside it;
    // the next test compares it with this seat's trickPoints.
    int points = this.game.seenInSuit((byte) 3, this)
        - this.game.heartsInTrick((byte) 3);
    if (this.game.isCardSeen(CardConstants.queenOfSpades, this)
        && !this.game.isCardInTrick(CardConstants.queenOfSpades)) {
      points += this.game.queenPoints;
    }

    // Only skill 3 or lower with mode 2 already held can pass a mismatch: at skill 3 the mode
    // survives when the draw below 100 is 90 or more.
    if (this.game.trickPoints[this.seat] != points && (skill > 3
        || this.phaseState != 2
        || this.nextRandom(100) < skill * 10 + 60)) {
      this.phaseState = 1;
      return;
    }

    if (this.nextRandom(100) < skill + 90) {
      int lowestScore = 1000;
      boolean nearEnd = false;
      for (int other = 0; other < 4; ++other) {
        // A seat counts as near the end when its total plus moonPoints passes targetScore - skill.
        if (this.game.totalScores[other] + this.game.moonPoints > this.game.targetScore
            - skill) {
          nearEnd = true;
        }

        if (this.game.totalScores[other] < lowestScore) {
          lowestScore = this.game.totalScores[other];
        }
      }

      if (nearEnd && lowestScore != this.game.totalScores[this.seat]) {
        this.phaseState = 1;
        return;
      }
    }

    // bidTarget 6, points 13, queenPoints 13 gives 9*13/26 + 4 = 8.
    int factor = (3 + this.bidTarget) * points / (13 + this.game.queenPoints)
        + (10 - this.bidTarget);
    int value;
    if (this.phaseState != 2) {
      // Outside mode 2 each point weighs 15 + skill/2 + 7*factor - trickNumber; in mode 2 the base
      // is higher and factor counts less, 38 + skill/2 + 3*factor - 2*trickNumber.
      value = points
          * (15 + (skill >> 1) + factor * 7 - this.game.trickNumber);
    } else {
      value = points
          * (38 + (skill >> 1) + factor * 3 - (this.game.trickNumber << 1));
    }

    byte longSuit = -1;
    int longCount = -1;

    for (byte suit = 0; suit < 4; ++suit) {
      // A suit counts as long with more than 5*(13 - trickNumber)/7 cards: more than 9 at trick 0,
      // more than 5 at trick 6.
      if (this.suitCounts[suit] > 5 * (13 - this.game.trickNumber) / 7) {
        byte top = this.highestRank(suit, false, true);
        value = value + (160 + top * top)
            + (this.suitCounts[suit] + this.game.trickNumber - 10) * 45;
        if (top >= this.game.topRankLeft(suit, this)) {
          value += 80;
        }

        if (suit == 3) {
          value += 60;
        }

        if (skill > 6 && this.suitCounts[suit] > longCount) {
          longCount = this.suitCounts[suit];
          longSuit = suit;
        }
      }
    }

    int highCardValue;
    // A rank-12 card adds exactly highCardValue below; skill 5, value 300 and trick 4 give (1200 +
    // 175 - 300)/12 = 89, raised to the floor of 100.
    if ((highCardValue = (1200 + skill * 35 - value) / (16 - this.game.trickNumber)) < 100) {
      highCardValue = 100;
    }

    for (int index = 0; index < this.handSize; ++index) {
      byte rank = CardDeck.faceValueOf(this.hand[index]);
      byte suit = CardDeck.suitOf(this.hand[index]);
      int extra = 0;
      // Cards above rank 8 add highCardValue*(rank + 1 + extra)/13; low cards of the chosen long
      // suit subtract, more the lower they are.
      if (rank > 8) {
        if (suit == 3) {
          extra += 2;
        }

        if (rank == 13
            && CardDeck.suitOf(this.hand[index]) == 2
            && this.game.trickNumber <= 1) {
          extra += 5;
        }

        value += highCardValue * (rank + 1 + extra) / 13;
      } else if (suit == longSuit && rank > -1) {
        value -= (8 - rank) * 7 + 30;
      }
    }

    if (this.holdsQueen) {
      value += 170;
      if (this.game.topRankLeft((byte) 0, this) <= 11) {
        value += 50;
      }
    } else {
      value += this.countAbove((byte) 0, (byte) 11) * 3 * skill;
    }

    int highHearts;
    // By precedence the threshold is (13 - trickNumber) >> 2, so at trick 1 three suit-3 cards
    // above rank 9 are needed.
    if ((highHearts = this.countAbove((byte) 3, (byte) 9)) >= 13
        - this.game.trickNumber >> 2) {
      value += (200 + highHearts * highHearts * 25 + skill * highHearts * 50)
          / (8 + this.game.trickNumber - highHearts);
    }

    if (skill > 10) {
      skill = 10;
    }

    int noise = 250 - skill * 20;
    int noisyValue = value + (this.nextRandom(noise) - this.nextRandom(noise));
    // scaled rescales by moonPoints over 13 + queenPoints, and mixed takes an eighth of that with
    // seven eighths of the unscaled value.
    int scaled = noisyValue * this.game.moonPoints / (13 + this.game.queenPoints);
    int mixed = noisyValue * 7 + scaled >> 3;
    // Skill 0 leaves mixed unchanged. Higher skill blends in mixed*13/(1 + queenPoints).
    int adjusted = (mixed * 15 + mixed * 13 / (1 + this.game.queenPoints) * skill)
        / (skill + 15);
    int result;
    // Entering mode 2 needs a result over 1000 and staying needs over 800; a positive bias makes
    // mode 2 harder to reach and a negative one easier.
    if ((result = adjusted - bias) <= 1000
        && (result <= 800 || this.phaseState != 2)) {
      this.phaseState = 1;
      return;
    }

    this.phaseState = 2;
  }

  /**
   * Discard scorer for mode 2: high ranks and long suits get low targets, so low cards of short
   * suits score highest, with extra cuts for the queen, high suit-0 cards without it, the top of
   * suit 2 and suit 3.
   */
  private void scoreTrump(int skill) {
    int weight = 300 + skill * 50;

    for (int index = 0; index < this.handSize; ++index) {
      byte card;
      if ((card = this.hand[index]) != -1) {
        byte rank = CardDeck.faceValueOf(card);
        byte suit = CardDeck.suitOf(card);
        int count = this.suitCounts[suit];
        // rankValue runs from 1000 at rank 0 to -1000 at rank 13; a rank-13 card in a three-card
        // suit gets (-19000 + 10000)/32 = -281.
        int rankValue = 1000 - (rank << 1) * 1000 / 13;
        int target = (rankValue * 19 + (13 - count) * 1000) / 32;
        if (card == CardConstants.queenOfSpades) {
          // Parses as (target - 7000) >> 3, so a target of 0 becomes -875.
          target = target - 7000 >> 3;
        }

        if (suit == 3) {
          int heartValue = -1000;
          if (skill > 5) {
            // Above skill 5 suit 3 falls with the square of rank from 1000 to -1000 at rank 13;
            // otherwise every suit-3 card is averaged with -1000.
            heartValue = 1000 - rank * rank * 2000 / 169;
          }

          target = target + heartValue >> 1;
        }

        if (suit == 2) {
          if (this.highestRank((byte) 2, false, true) == rank) {
            target = target - 1000 >> 1;
          }
        }

        if (!this.holdsQueen && suit == 0 && rank > 11) {
          target = target - 7000 >> 3;
        }

        if (this.suitCounts[suit] <= 3 && target > 0) {
          // In suits of three or fewer cards, a positive target moves an eighth of the way toward
          // 1000.
          target = target * 7 + 1000 >> 3;
        }

        // Below skill 4, a draw below 8 that exceeds skill forces the rank-11 card of suit 0 to
        // -1000.
        if (suit == 0 && rank == 11 && skill < 4 && this.nextRandom(8) > skill) {
          target = -1000;
        }

        this.blendScore(index, target, weight);
      }
    }

  }

  /**
   * Play scorer for mode 2. Void hands get a descending spread with suit 3 below the rest and the
   * rank-11 card of suit 0 pushed down; otherwise cards ascend by rank and each is adjusted by how
   * many higher ranks are still out.
   */
  private void scoreEndgame(int skill) {
    int weight = 150 + skill * 60;
    int resetWeight = 50 + skill * 50;
    int allMask = this.cardMask(-1, 0, 13, true);
    if (this.strategy == 2) {
      this.spreadScores(900, 0, allMask, true, false, resetWeight, weight);
      this.spreadScores(0, -1000, this.cardMask(3, 0, 13, true), true, false, resetWeight, weight);
      this.nudgeScores(-1000, this.cardMask(0, 11, 11, true), weight + 1000 >> 1);
      return;
    }

    this.spreadScores(900, 0, allMask, true, true, resetWeight, weight);

    for (int index = 0; index < this.handSize; ++index) {
      byte card;
      if ((card = this.hand[index]) != -1) {
        byte rank = CardDeck.faceValueOf(card);
        byte suit = CardDeck.suitOf(card);
        // 13 - rank ranks lie above this card. higherOut is what remains after those in hand and
        // those countSeenAbove reports.
        int higherOut = 13 - rank
            - (this.countAbove(suit, rank) + this.game.countSeenAbove(suit, rank, this));
        if (this.strategy == 0) {
          if (card == CardConstants.queenOfSpades) {
            if (higherOut == 0) {
              this.blendScore(index, 1000, weight);
            } else {
              // Skill 5 with two higher cards out gives base 220; trickPoints 10 and 10 seen cards
              // of suit 0 keep it at 220, while zero of either halves it.
              int base = 70 + skill * 15 * higherOut;
              this.blendScore(index, -1000,
                  base * (this.game.trickPoints[this.seat] + 10) / 20
                      * (this.game.seenInSuit((byte) 0, this) + 10) / 20);
            }
          } else if (suit == 0 && rank > 11 && !this.holdsQueen) {
            // The push weakens by (18 - trickNumber)/18 as the hand goes on.
            int base = 20 + skill * 25;
            this.blendScore(index, -1000,
                base * (this.game.trickPoints[this.seat] + 10) / 20
                    * (this.game.seenInSuit((byte) 0, this) + 10) / 20
                    * (18 - this.game.trickNumber) / 18);
          } else if (higherOut > 0) {
            this.blendScore(index, -1000, 30 + higherOut * 20);
          }
        } else if (this.strategy == 1) {
          // Starting from the current score makes the blend a no-op for cards no branch changes.
          int target = this.cardScores[index];
          if (this.game.heartsInTrick((byte) 3) <= 0 && !this.game.isCardInTrick(CardConstants.queenOfSpades)) {
            // Holding the queen: suit-0 cards go to 1000 when last to play under rank 11 or when
            // nothing higher is out, else 200 lower per outstanding higher card and 15 lower per
            // trick point and per seen card of suit 0.
            if (suit == 0 && this.holdsQueen) {
              if (this.game.cardsPlayed == 3 && this.winningRank < 11) {
                target = 1000;
              } else if (higherOut == 0) {
                target = 1000;
              } else {
                target = 1000 - higherOut * 200
                    - this.game.trickPoints[this.seat] * 15
                    - this.game.seenInSuit((byte) 0, this) * 15;
              }
            } else if (rank > this.winningRank && suit == this.leadSuit) {
              // An over-card gets rank*1000/52, at most 250; 750 is added when others still play
              // and higher ranks are out, otherwise the target flips to 1000 minus that.
              target = rank * 1000 / 52;
              if (this.game.cardsPlayed != 3 && higherOut != 0) {
                target += 750;
              } else {
                target = 1000 - target;
              }
            } else {
              target = 1000 - rank * 1000 / 13;
            }
          } else if (suit == this.leadSuit && rank > this.winningRank) {
            // With points already in the trick, only over-cards of the lead suit change, to
            // 500..1000 by rank.
            target = 500 + rank * 500 / 13;
          }

          this.blendScore(index, target, weight);
        }
      }
    }

  }

  /**
   * Discard scorer with random weights: suit 3 is ranked ascending, its ranks up to 10 again, its
   * top card pushed down, and suit-0 cards above 11 pushed down by a random amount, larger in a
   * long suit and halved when the queen is held.
   */
  private void scoreSafe(int skill) {
    int weight = this.nextRandom(50 + skill * 20);
    // resetWeight 0 becomes 1 in blendScore, so the old scores survive the reset and only the
    // final blend reorders them.
    this.spreadScores(1000, -1000, this.cardMask(3, 0, 13, true), true, true, 0, weight);
    int lowWeight = this.nextRandom(weight + skill * 15);
    this.spreadScores(900, -1000, this.cardMask(3, 0, 10, true), true, true, 0, lowWeight);

    for (int index = 0; index < this.handSize; ++index) {
      byte rank = CardDeck.faceValueOf(this.hand[index]);
      byte suit;
      if ((suit = CardDeck.suitOf(this.hand[index])) == 3) {
        if (rank == this.highestRank((byte) 3, false, true)) {
          this.blendScore(index, -1000, 100 + skill * 30 + this.nextRandom(300));
        }
      }

      if (suit == 0 && rank > 11) {
        int factor = 5;
        if (this.suitCounts[0] > 3) {
          factor += 8;
        }

        if (this.holdsQueen) {
          // factor is 5 or 13, halved to 2 or 6 when the queen is held.
          factor >>= 1;
        }

        if (factor > 0) {
          this.blendScore(index, -1000, this.nextRandom(factor * skill));
        }
      }
    }

  }

  /**
   * Runs only while this seat has no points and at most one other seat has any; it then lowers all
   * cards slightly and, when that seat's points lie in 8..12 or above 17, ranks suit 3 and raises
   * cards that can take the trick.
   */
  private void scoreLast(int skill) {
    int cleanSeats = 0;
    int maxPoints = 0;
    int maxSeat = -1;
    if (this.game.trickPoints[this.seat] > 0) {
      return;
    }

    for (int other = 0; other < 4; ++other) {
      if (this.game.trickPoints[other] == 0) {
        ++cleanSeats;
      } else if (this.game.trickPoints[other] > maxPoints) {
        maxPoints = this.game.trickPoints[other];
        maxSeat = other;
      }
    }

    // This seat is itself clean, so cleanSeats of at least 3 means at most one other seat has
    // points; maxSeat stays -1 when none has.
    if (cleanSeats < 3) {
      return;
    }

    int weight = 100 + skill * 15 + this.nextRandom(200 + skill * 30);
    this.nudgeScores(-1000, this.cardMask(-1, 0, 13, true), weight >> 2);
    int heartMask = this.cardMask(3, 0, 13, true);

    scoring: {
      if (maxPoints > 7 && maxPoints < 13 || maxPoints > 17) {
        if (this.strategy == 1 && this.leadSuit == 3) {
          // On a suit-3 lead where the hand cannot beat winningRank and the point holder is
          // winning, suit 3 is spread descending and break skips the other suit-3 spreads.
          if (this.highestRank((byte) 3, false, true) < this.winningRank && maxSeat == this.leader) {
            this.spreadScores(1000, 0, heartMask, true, false, 0, weight);
            break scoring;
          }
        }

        if (this.strategy == 2 && this.leadSuit != 3) {
          // Void on another lead: suit 3 rises into 500..1000 when the point holder has played and
          // is not winning, else sinks into -1000..-666.
          if (maxSeat != this.leader && this.game.trickCards[maxSeat] != -1) {
            this.spreadScores(1000, 500, heartMask, true, true, weight, weight);
          } else {
            this.spreadScores(-666, -1000, heartMask, true, false, weight, weight);
          }
        } else {
          this.spreadScores(1000, 0, heartMask, true, true, weight, weight);
        }
      }
    }

    // On a suit-0 lead already above rank 11, the held queen's slot is pushed down when the point
    // holder leads the trick or no seat has points.
    if (this.leadSuit == 0 && (maxSeat == this.leader || cleanSeats == 4)
        && this.winningRank > 11 && this.holdsQueen) {
      this.nudgeScores(-1000, this.cardMask(0, 11, 11, true), weight);
    }

    for (int index = 0; index < this.handSize; ++index) {
      byte card;
      if ((card = this.hand[index]) != -1) {
        byte rank = CardDeck.faceValueOf(card);
        byte suit = CardDeck.suitOf(card);
        if (maxPoints > 7 && maxPoints < 13 || maxPoints > 17) {
          int bonus = 0;
          if (rank > this.winningRank && suit == this.leadSuit) {
            if (this.leadSuit == 3 && (maxSeat == this.leader || this.game.trickCards[maxSeat] == -1)) {
              if (rank == this.game.topRankLeft((byte) 3, this)) {
                bonus = 200 + skill * 60;
              }
            } else if (this.leadSuit != 3 && this.leadSuit != 0) {
              bonus = 200 + skill * 60;
            }
          }

          if (bonus > 0) {
            // Weight 400, bonus 620 and maxPoints 10 give 248*10/20 = 124. A queenPoints of 26 then
            // scales it by 23/36.
            int cardWeight = maxPoints * (weight * bonus / 1000) / 20;
            if (this.game.queenPoints > 13) {
              cardWeight = cardWeight * 23 / (10 + this.game.queenPoints);
            }

            this.blendScore(index, 1000, cardWeight);
          }
        }
      }
    }
  }

  /**
   * Peeks at the current best legal card and, when following or void, narrows play to that card's
   * suit: all cards are lowered, then ranks up to limit are spread ascending toward 14000/(limit +
   * 1), which is 1000 at limit 13 and more for lower limits before clamping.
   */
  private void scoreSingle(int skill) {
    int weight = 150 + skill * 80;
    int choice = this.pickCard(false, true, (byte) 3);
    byte card = this.hand[choice];
    byte rank = CardDeck.faceValueOf(card);
    byte suit = CardDeck.suitOf(card);
    if (card == CardConstants.queenOfSpades) {
      return;
    }

    if (this.strategy == 0) {
      return;
    }

    int limit;
    if (this.strategy == 1) {
      // limit is the highest rank kept: 13 for a winning card, 10 on a suit-0 lead while the queen
      // is unseen, just under winningRank on a suit-3 lead or when the peeked card does not win;
      // void hands use the top rank of the peeked suit.
      if (rank > this.winningRank) {
        limit = 13;
        if (this.leadSuit == 0 && !this.game.isCardSeen(CardConstants.queenOfSpades, this)) {
          limit = 10;
        }

        if (this.leadSuit == 3) {
          limit = this.winningRank - 1;
        }
      } else {
        limit = this.winningRank - 1;
      }
    } else {
      limit = this.highestRank(suit, false, true);
    }

    // A winningRank of 0 makes limit -1, and then nothing changes.
    if (limit > -1) {
      this.nudgeScores(-1000, this.cardMask(-1, 0, 13, true), weight >> 1);
      int mask = this.cardMask(suit, 0, limit, true);
      this.spreadScores(14000 / (limit + 1), 0, mask, true, true, 0, weight);
    }

  }

  /**
   * Peeks at the current choice. On a suit-0 lead with the queen unseen it may raise the hand's
   * top suit-0 card and then returns; otherwise, when leading or off the lead suit and other seats
   * are void in the peeked suit, it shifts weight from that suit to a suit the others still hold.
   */
  private void scoreSupport(int skill) {
    int weight = 150 + skill * 80;
    int choice = this.pickCard(false, true, (byte) 3);
    byte card = this.hand[choice];
    byte rank = CardDeck.faceValueOf(card);
    byte suit = CardDeck.suitOf(card);
    int passTarget = this.game.getSeatFor(4 + this.seat);
    if (this.leadSuit == 0 && !this.game.isCardSeen(CardConstants.queenOfSpades, this)) {
      byte top;
      if ((top = this.highestRank((byte) 0, false, true)) > 11 && top > rank
          && rank != 11 && (rank >= 11 || !this.holdsQueen)) {
        boolean heldHere = this.game.holdsCardAt(CardConstants.queenOfSpades, this.seat, this);
        int nextSeat;
        // nextSeat wraps seat 3 to 0.
        if ((nextSeat = this.seat + 1) == 4) {
          nextSeat = 0;
        }

        // Raises the top suit-0 card when holdsCardAt reports the queen at this seat, or when two
        // cards are down, passTarget is the next seat and passedCard reports no queen passed from
        // here.
        if (heldHere | (this.game.cardsPlayed == 2 && passTarget == nextSeat
            && !this.game.passedCard(CardConstants.queenOfSpades, this.seat, this))) {
          this.nudgeScores(-1000, this.cardMask(-1, 0, 13, true), weight >> 2);
          this.nudgeScores(1000, this.cardMask(0, top, top, true), weight);
        }
      }
      return;
    }

    if (this.game.cardsPlayed == 0 || suit != this.game.getLeadSuit()) {
      int pressure = 0;
      for (int other = 0; other < 4; ++other) {
        if (other != this.seat && this.game.isSeatVoid(suit, other, this)) {
          // Pressure compounds: two void seats at trick 0 give 190, then 190 + 95 more, 475 in
          // all.
          pressure += 190 + (pressure >> 1) - this.game.trickNumber * 3;
        }
      }

      if (pressure > 0) {
        byte bestSuit = -1;
        int bestValue = 0;

        for (byte other = 0; other < 4; ++other) {
          if (other != suit && other != 3) {
            // Unary minus binds before the shift, so value starts at -4 per card held, then gains
            // 220 for each other seat not void in the suit while the hand has some.
            int value = -this.suitCounts[other] << 2;

            for (int otherSeat = 0; otherSeat < 4; ++otherSeat) {
              if (otherSeat != this.seat && !this.game.isSeatVoid(other, otherSeat, this)
                  && this.suitCounts[other] > 0) {
                value += 220;
              }
            }

            if (value > bestValue) {
              bestValue = value;
              bestSuit = other;
            }
          }
        }

        if (bestSuit != -1) {
          int shiftWeight;
          if ((shiftWeight = (pressure + bestValue) * weight / 1700) > 800) {
            // Addition binds before the shift, so this equals shiftWeight >> 4: 1700 becomes 106.
            shiftWeight = 800 + (shiftWeight - 800) >> 4;
          }

          this.nudgeScores(-1000, this.cardMask(suit, 0, 13, true), shiftWeight);
          this.nudgeScores(1000, this.cardMask(bestSuit, 0, 13, true), shiftWeight);
        }
      }
    }
  }

  /**
   * Three pushes against the current choice: rounds that demote an over-card late in the hand when
   * other suits hold few low cards, a push against leaving a late singleton, and, when leading,
   * per-suit pushes from cards passed to this seat and low cards other seats are known to hold.
   */
  private void scoreDefense(int skill) {
    int weight = 150 + skill * 80;
    int choice = this.pickCard(false, true, (byte) 3);
    byte card = this.hand[choice];
    byte rank = CardDeck.faceValueOf(card);
    byte suit = CardDeck.suitOf(card);
    int attempts = 0;
    boolean changed;
    // The peek is renewed each round; the loop stops when a round changes nothing or after six
    // rounds, since attempts is tested from 0 to 5.
    do {
      changed = false;
      if (this.game.trickNumber > 3 && suit == this.leadSuit
          && rank > this.winningRank) {
        int penalty = 80;

        for (byte other = 0; other < 4; ++other) {
          // Each other suit holding cards more than two under its topRankLeft divides penalty by
          // their count + 1, so one such card halves 80 to 40; a penalty under 21 is not applied.
          byte limit = (byte) (this.game.topRankLeft(other, this) - 2);
          int lowCards = 0;

          for (byte index = 0; index < this.handSize; ++index) {
            if (this.hand[index] != -1 && CardDeck.suitOf(this.hand[index]) == other
                && CardDeck.faceValueOf(this.hand[index]) < limit) {
              ++lowCards;
            }
          }

          if (lowCards > 0 && other != suit) {
            penalty /= lowCards + 1;
          }
        }

        if (penalty > 20) {
          this.blendScore(choice, -1000, penalty * weight / 1000);
          changed = true;
        }
      }

      choice = this.pickCard(false, true, (byte) 3);
      card = this.hand[choice];
      rank = CardDeck.faceValueOf(card);
      suit = CardDeck.suitOf(card);
    } while (attempts++ < 5 && changed);

    if (this.game.trickNumber > 6 && this.suitCounts[suit] == 1) {
      int penalty = 50;
      boolean hasOthers = false;

      for (byte other = 0; other < 4; ++other) {
        if (this.suitCounts[other] > 1) {
          hasOthers = true;
          penalty += this.suitCounts[other] * 15;
        }
      }

      if (hasOthers) {
        // penalty/(rank + 8) is an integer quotient: penalty 80 on a rank-3 card gives 7, then
        // 7*weight/1000.
        this.blendScore(choice, -1000, (penalty / (rank + 8)) * weight / 1000);
      }
    }

    if (this.game.cardsPlayed == 0) {
      for (int other = 0; other < 4; ++other) {
        if (other != this.seat) {
          int passTarget = this.game.getSeatFor(other + 4);

          for (byte otherSuit = 0; otherSuit < 4; ++otherSuit) {
            int value = -90;
            // Only seats whose getSeatFor result is this seat count their three exchange cards;
            // each match doubles passed and adds 40 plus 110 per rank under 13.
            if (this.seat == passTarget) {
              int passed = 0;

              for (int slot = 0; slot < 3; ++slot) {
                if (CardDeck.suitOf(this.game.exchangeCards[other][slot]) == otherSuit) {
                  passed += passed + 40 + (13 - CardDeck.faceValueOf(this.game.exchangeCards[other][slot])) * 110;
                }
              }

              value = passed - 90;
            }

            int positive = 0;
            if (value > 0) {
              positive = value;
            }

            int seen;
            // Known low cards of the suit at that seat lower the suit: one card adds 100 + 330
            // plus a quarter of any positive passed value.
            if ((seen = this.game.countSeatLow(other, otherSuit, (byte) 7, this)) > 0) {
              value += 100 + seen * 330 + (positive >> 2);
            }

            int suitWeight = (value / (8 + this.game.trickNumber)) * weight / 1000;

            for (int index = 0; index < 13; ++index) {
              if (CardDeck.suitOf(this.hand[index]) == otherSuit) {
                // A positive weight lowers every card of the suit, a negative one raises them by
                // its absolute value.
                if (suitWeight > 0) {
                  this.blendScore(index, -1000, suitWeight);
                } else {
                  this.blendScore(index, 1000, -suitWeight);
                }
              }
            }
          }
        }
      }
    }

  }

  /**
   * Leading only. Either leads low suit-0 cards when the hand is long there or holds the queen
   * with more than two, the queen is unseen, countSeenSpades is under 7 and the lowest suit-0 card
   * is under 8; or, with suits broken and points already taken, ranks suit 3 up to rank 12
   * descending.
   */
  private void scorePair(int skill) {
    if (this.strategy != 0) {
      return;
    }
    int weight = 50 + skill * 90;
    boolean lowSpades = this.holdsQueen && this.suitCounts[0] > 2;
    // A draw decides whether more than 3 or more than 4 suit-0 cards count as long; the next three
    // tests can each clear the flag.
    lowSpades |= this.suitCounts[0] > 3 + this.nextRandom(2);
    lowSpades &= !this.game.isCardSeen(CardConstants.queenOfSpades, this);
    lowSpades &= this.game.countSeenSpades((byte) 0, (byte) 11, this) < 7;
    lowSpades &= this.highestRank((byte) 0, false, false) < 8;
    if (lowSpades) {
      this.nudgeScores(-1000, this.cardMask(-1, 0, 13, true), weight >> 2);
      this.spreadScores(1000, 0, this.cardMask(0, 0, 10, true), true,
          this.game.trickNumber < 3 && this.suitCounts[0] > 4 && !this.game.suitBroken,
          weight >> 1, weight);
      return;
    }

    boolean safeHeart = this.game.suitBroken;
    byte lowest = this.highestRank((byte) 3, false, false);
    // With no suit-3 cards lowest is 14 and the bound 13 - 14 = -1 cannot be met, so safeHeart
    // turns false.
    safeHeart &= this.game.countSeenAbove((byte) 3, lowest, this) < 13 - lowest;
    // & on booleans evaluates both sides; the comparison binds first.
    if (safeHeart & this.game.trickPoints[this.seat] > 0) {
      this.nudgeScores(-1000, this.cardMask(-1, 0, 13, true), weight >> 2);
      this.spreadScores(1000, 0, this.cardMask(3, 0, 12, true), true, false, weight, weight);
    }

  }

  private void computeSeats() {
    this.partnerSeat = this.seat + 2;
    if (this.partnerSeat >= 4) {
      this.partnerSeat -= 4;
    }

    this.rightSeat = this.seat + 1;
    if (this.rightSeat >= 4) {
      this.rightSeat -= 4;
    }

    this.leftSeat = this.seat - 1;
    if (this.leftSeat < 0) {
      this.leftSeat += 4;
    }

  }

  /**
   * Scores a play for role 2: seeds, trick snapshot, seat numbers and the three bid differences,
   * phaseState reset to 0, then the stage's scorers. Most scorers read or set phaseState, so their
   * order per stage decides which mode later ones see. Returns the seat-array index of the best
   * card followsSuit accepts with lead filter 0.
   */
  public final int chooseSpadesCard() {
    this.computeScores(this.strength);
    this.refreshState();
    this.computeSeats();
    this.scoreDiff = this.game.trickPoints[this.seat] - this.game.bidTricks[this.seat];
    this.pairDiff = this.game.trickPoints[this.seat] + this.game.trickPoints[this.partnerSeat] - (this.game.bidTricks[this.seat] + this.game.bidTricks[this.partnerSeat]);
    this.otherDiff = this.game.trickPoints[this.rightSeat] + this.game.trickPoints[this.leftSeat] - (this.game.bidTricks[this.rightSeat] + this.game.bidTricks[this.leftSeat]);
    this.noTricks = this.game.bidTricks[this.seat] == 0;
    this.phaseState = 0;
    switch (this.stage) {
    case 1:
      this.scoreOpen(3 + this.strength / 5);
      this.scoreCover(2);
      this.scoreFinish(7);
      break;
    case 2:
      this.scoreOpen(4 + this.strength / 5);
      this.scoreCover(5);
      this.adjustScores(40);
      break;
    case 3:
      this.scoreOpen(4 + this.strength / 4);
      this.scoreSwitch(3, false);
      this.scoreCover(8 + this.strength / 5);
      this.scoreRecover(9);
      this.adjustScores(60);
      break;
    case 4:
      this.scoreOpen(5 + this.strength / 5);
      if (this.nextRandom(20) < 7) {
        this.scoreLeadOut(0);
      }

      this.scoreRivals(2);
      this.scoreTempt(5 + this.strength / 4);
      this.scoreOpponents(3);
      break;
    case 5:
      this.scoreOpen(3 + this.strength / 5);
      this.scoreRivals(7);
      this.scoreDiscard(1);
      this.adjustScores(30);
      this.scoreTempt(8 + this.strength / 7);
      this.scoreOpponents(7);
      break;
    case 6:
      this.scoreOpen(9 + this.strength / 6);
      if (this.game.totalScores[this.seat] < this.game.totalScores[this.rightSeat] - 80) {
        this.scoreLeadOut(2);
      }

      this.scoreSwitch(5, false);
      this.scoreRecover(10);
      this.scoreCover(7 + this.strength / 5);
      this.scoreOpponents(8);
      break;
    case 7:
      this.scoreOpen(9 + this.strength / 7);
      this.scoreCover(7);
      this.scoreOpponents(5);
      this.scoreFinish(5);
      this.scoreSwitch(4, false);
      break;
    case 8:
      this.scoreOpen(8 + this.strength / 7);
      this.scoreCover(5);
      this.scoreOpponents(3);
      this.scoreFinish(7);
      this.scoreDiscard(2 + this.strength / 5);
      break;
    case 9:
      this.scoreOpen(8 + this.strength / 5);
      this.scoreRivals(7);
      this.scoreSwitch(6 + this.strength / 6, false);
      this.scoreFinish(5);
      this.scoreTempt(9 - this.strength / 7);
      this.scoreOpponents(9);
      this.scoreCover(10);
      break;
    case 10:
      this.scoreOpen(6);
      this.scoreSwitch(7, false);
      this.scoreTempt(9);
      this.scoreOpponents(6);
      this.scoreCover(1);
      this.scoreFinish(5);
      this.scoreDiscard(3 + this.strength / 5);
      this.scoreLeadOut(10);
      break;
    case 11:
      this.scoreOpen(8);
      this.adjustScores(30);
      this.scoreFinish(7 + this.strength / 8);
      this.scoreRivals(7);
      this.scoreTempt(7);
      this.scoreSwitch(8, false);
      this.scoreOpponents(9);
      this.scoreCover(8);
      this.scoreRecover(3);
      this.scoreDiscard(7 + this.strength / 8);
      break;
    case 12:
      this.scoreOpen(10);
      this.scoreFinish(9);
      this.scoreRivals(10);
      this.scoreTempt(8);
      this.scoreSwitch(10, false);
      this.scoreOpponents(7);
      this.scoreCover(10);
      this.scoreLeadOut(3 + this.strength / 5);
      this.scoreRecover(7);
      this.scoreDiscard(9 + this.strength / 8);
      break;
    default:
      break;
    }

    return this.pickCard(true, true, (byte) 0);
  }

  /**
   * Estimates tricks to bid: cardScores[0] is a running value in hundredths of a trick that
   * initScores sets from the hand and the stage's adjusters move. It also clears flags, so
   * scoreRecover's bits start off after each estimate.
   */
  public final int estimateTricks() {
    this.cardScores[0] = 0;
    this.flags = 0;
    CardDeck.countRanksAndSuits(this.hand, 13, this.rankCounts, this.suitCounts);
    this.computeSeats();
    switch (this.stage) {
    case 1:
      this.initScores(0 + this.strength / 4);
      this.dampScore(30);
      this.cardScores[0] = this.noisy(this.cardScores[0], 130);
      this.boostScore(5);
      this.endBonus(1);
      this.adjustByTeam(5 + this.strength / 4);
      break;
    case 2:
      this.initScores(4 + this.strength / 4);
      this.dampScore(-25);
      this.cardScores[0] = this.noisy(this.cardScores[0], 50);
      this.boostScore(4);
      break;
    case 3:
      this.initScores(3 + this.strength / 4);
      this.dampScore(50);
      this.cardScores[0] = this.noisy(this.cardScores[0], 25);
      this.endBonus(7);
      break;
    case 4:
      this.initScores(6 + this.strength / 4);
      this.dampScore(-45);
      this.cardScores[0] = this.noisy(this.cardScores[0], 20);
      this.boostScore(9);
      break;
    case 5:
      this.initScores(5 + this.strength / 4);
      this.dampScore(-80);
      this.adjustByTeam(6 + this.strength / 4);
      this.boostScore(9);
      this.cardScores[0] = this.noisy(this.cardScores[0], 40);
      break;
    case 6:
      this.initScores(6 + this.strength / 4);
      this.boostScore(9);
      this.dampScore(8);
      this.cardScores[0] = this.noisy(this.cardScores[0], 15);
      this.partnerBonus(8 + this.strength / 4);
      this.trumpBonus(3);
      this.endBonus(6);
      break;
    case 7:
      this.initScores(9 + this.strength / 9);
      this.cardScores[0] = this.noisy(this.cardScores[0], 30);
      this.boostScore(8);
      this.adjustByTeam(6 + this.strength / 4);
      this.endBonus(5);
      break;
    case 8:
      this.initScores(7 + this.strength / 9);
      this.boostScore(8);
      this.adjustByTeam(7 + this.strength / 4);
      this.cardScores[0] = this.noisy(this.cardScores[0], 80);
      this.endBonus(5);
      break;
    case 9:
      this.initScores(9 + this.strength / 9);
      this.cardScores[0] = this.noisy(this.cardScores[0], 10);
      this.dampScore(10);
      this.boostScore(10);
      this.adjustByTeam(9);
      this.trumpBonus(4 + this.strength / 4);
      this.endBonus(9);
      break;
    case 10:
      this.initScores(8 + this.strength / 9);
      this.boostScore(10);
      this.endBonus(3);
      this.cardScores[0] = this.noisy(this.cardScores[0], 25);
      this.dampScore(-25);
      this.trumpBonus(2 + this.strength / 8);
      this.adjustByTeam(9);
      break;
    case 11:
      this.initScores(10);
      this.dampScore(-10);
      this.cardScores[0] = this.noisy(this.cardScores[0], 15);
      this.partnerBonus(3);
      this.trumpBonus(7);
      this.endBonus(6 + this.strength / 8);
      this.adjustByTeam(9 + this.strength / 8);
      break;
    case 12:
      this.initScores(9 + this.strength / 8);
      this.boostScore(3);
      this.adjustByTeam(9 + this.strength / 8);
      this.partnerBonus(9);
      this.trumpBonus(10);
      this.dampScore(18);
      this.endBonus(10);
      break;
    default:
      break;
    }

    int tricks;
    // Integer division truncates, so 389 gives 3 tricks.
    if ((tricks = this.cardScores[0] / 100) > 13) {
      tricks = 13;
    }

    return tricks;
  }

  /**
   * All cards descend by rank from high toward 0, then suit 0 alone descends from spadeHigh toward
   * -1000, so a low spadeHigh such as -1 pushes suit-0 cards under the rest.
   */
  private void scoreTwo(int weight, int high, int spadeHigh) {
    this.spreadScores(high, 0, this.cardMask(-1, 0, 13, true), true, false, weight, weight);
    this.spreadScores(spadeHigh, -1000, this.cardMask(0, 0, 13, true), true, false, weight, weight);
  }

  /**
   * First reorders every card by rank within its current range, since spreadWeight 10 keeps that
   * range, then chooses between an ascending spread that sets phaseState 1 and the descending
   * spreads of scoreTwo that set 2.
   */
  private void scoreOpen(int skill) {
    int weight = 200 + skill * 70;
    this.spreadScores(-900, -1000, this.cardMask(-1, 0, 13, true), true, true, 0, 10);
    boolean playLow = !this.noTricks;
    int chance = 5;
    if (this.pairDiff >= 0) {
      // Four times the last digit of this seat's total: a total ending in 3 gives 30 + 12 = 42.
      chance = 30 + (this.game.totalScores[this.seat] % 10 << 2);
    }

    int over = this.scoreDiff;
    int step = (16 - this.game.trickNumber) * (skill + 10) / 30;
    for (; over > 0; --over) {
      // Each trick over the bid moves chance toward 90 by step/(step + 100); at trick 4 and skill
      // 5 step is 12*15/30 = 6, taking 30 to 33.
      chance = (chance * 100 + step * 90) / (step + 100);
    }

    int pairOver = this.pairDiff;
    int pairStep = 20;
    for (; pairOver > 0; --pairOver) {
      pairStep += skill;
      // Each team trick over the bid moves chance toward 95, with the step growing by skill every
      // time.
      chance = (chance * 100 + pairStep * 95) / (pairStep + 100);
    }

    if (this.nextRandom(100) < chance) {
      playLow = false;
    }

    int maskSuit = -1;
    if (playLow && this.strategy != 0) {
      byte topSpade = this.highestRank((byte) 0, false, true);
      if (this.strategy == 2) {
        // Void: when suit 0 cannot beat a suit-0 winner, the hand has no suit 0, its top is 4 or
        // lower, or a skill draw fails, the choice usually flips to scoreTwo; otherwise only suit
        // 0 is spread.
        if (this.winningSuit == 0 && this.winningRank >= topSpade || this.suitCounts[0] <= 0
            || topSpade <= 4 || this.nextRandom(10) >= skill) {
          if (this.nextRandom(50) < skill + 40) {
            playLow = false;
          }
        } else {
          maskSuit = 0;
        }
      }

      if (this.strategy == 1) {
        byte topTrump = this.highestRank(this.leadSuit, false, true);
        // Following: a winning rank above every lead-suit card, or suit 0 winning on another lead,
        // flips the choice to scoreTwo unless a draw below 100 reaches skill + 90.
        if (this.winningRank > topTrump && this.nextRandom(100) < skill + 90) {
          playLow = false;
        }

        if (this.winningSuit == 0 && this.leadSuit != 0
            && this.nextRandom(100) < skill + 90) {
          playLow = false;
        }
      }
    }

    int mask = this.cardMask(maskSuit, 0, 13, true);
    if (playLow) {
      this.spreadScores(900, -900, mask, true, true, weight, weight);
      this.phaseState = 1;
      return;
    }

    this.scoreTwo(weight, 900, -1);
    this.phaseState = 2;
  }

  /**
   * Sums a value per card onto a random base of 105 minus a draw. A rank-13 card outside suit 0
   * gives 33 + 83 = 116, averaged with 120 to 118, then (118 + 100) >> 1 = 109; values of 100 or
   * less count only a fifth.
   */
  private void initScores(int skill) {
    if (skill > 10) {
      skill = 10;
    }

    if (skill < 0) {
      skill = 0;
    }

    int total = 105 - this.nextRandom(20 + (10 - skill) * 7);

    for (int index = 0; index < 13; ++index) {
      byte suit = CardDeck.suitOf(this.hand[index]);
      byte rank = CardDeck.faceValueOf(this.hand[index]);
      int value = rank * rank / 5;
      if (rank > 8) {
        value += 23 + (rank - 8) * 12;
      }

      if (rank == 13) {
        value = value + 120 >> 1;
      }

      // A rank-12 card has 99 before this; at skill 0 it becomes (297 + 106) >> 2 = 100, worth 20,
      // but with rank 13 of the suit held the bonus is 107, giving 101 and a contribution of 100.
      if (rank == 12) {
        int bonus = 106;
        if (this.highestRank(suit, false, true) == 13) {
          bonus = 106 + (skill + 1);
        }

        value = value * 3 + bonus - (skill >> 1) >> 2;
      }

      if (suit == 0) {
        // Suit 0 averages each value with 116 + skill/2, lifting low cards most.
        value = value + 116 + (skill >> 1) >> 1;
      }

      int contribution;
      if (value > 100) {
        contribution = value + 100 >> 1;
      } else {
        contribution = value / 5;
      }

      total += contribution;
    }

    this.cardScores[0] = total;
  }

  /**
   * Only estimates under 101 are raised, by a draw below the gap to 101 plus 2*amount.
   */
  private void boostScore(int amount) {
    if (this.cardScores[0] < 101) {
      int bound = 101 - this.cardScores[0] + (amount << 1);
      this.cardScores[0] += this.nextRandom(bound);
    }

  }

  /**
   * A positive amount pulls toward 1300: 30 turns 500 into (500000 + 39000)/1030 = 523. A negative
   * amount scales estimates above 100 up: -25 turns 500 into (500000 - 2500)/975 = 510.
   */
  private void dampScore(int amount) {
    if (amount > 0) {
      this.cardScores[0] = (1000 * this.cardScores[0] + amount * 1300) / (amount + 1000);
    } else if (this.cardScores[0] > 100) {
      this.cardScores[0] = (1000 * this.cardScores[0] + amount * 100) / (amount + 1000);
    }

  }

  /**
   * Pulls the estimate toward 330, adjusts for the partner's bid, lowers it for other bids over 5,
   * then scales it until the table's total lands near 10 tricks.
   */
  private void adjustByTeam(int skill) {
    int pull = 15 + skill * 3;
    this.cardScores[0] = (this.cardScores[0] * (1000 - pull) + pull * 330) / 1000;
    // A bid of -999 is skipped here; below, such seats other than this one count 2 in bidTotal
    // instead of their bid.
    if (this.game.bidTricks[this.partnerSeat] > -999) {
      if (this.game.bidTricks[this.partnerSeat] > 4) {
        // Each partner trick bid over 4 removes (12 + draw)/200 of the estimate, 6% or more per
        // trick.
        this.cardScores[0] -= (this.game.bidTricks[this.partnerSeat] - 4)
            * (12 + this.nextRandom(12 - skill)) * this.cardScores[0] / 200;
      } else if (this.game.bidTricks[this.partnerSeat] < 2) {
        this.cardScores[0] += 10 + this.nextRandom(15 - skill) + skill;
      }
    }

    int bidTotal = 0;
    int bidCount = 0;

    for (int other = 0; other < 4; ++other) {
      if (other != this.seat && this.game.bidTricks[other] > 5) {
        this.cardScores[0] -= 20 + (10 - skill) * 3;
      }

      if (this.game.bidTricks[other] > -999) {
        bidTotal += this.game.bidTricks[other];
        ++bidCount;
      } else if (this.seat != other) {
        bidTotal += 2;
      }
    }

    if (bidCount == 0) {
      this.cardScores[0] -= skill;
      return;
    }

    if (bidCount == 3) {
      // With three bids known the estimate grows while the table total is under 10; the loop count
      // is fixed by the starting total, so skill 5 and a total of 8 multiply twice, by 114/105 and
      // then 113/105.
      for (int total = bidTotal + this.cardScores[0] / 100; total < 10; ++total) {
        this.cardScores[0] = this.cardScores[0] * (117 - total + (10 - skill)) / (110 - skill);
      }
    }

    // A total over 10 shrinks the estimate the same way, once per trick of excess.
    for (int total = bidTotal + this.cardScores[0] / 100; total > 10; --total) {
      this.cardScores[0] = this.cardScores[0] * (96 - (total >> 1) + (10 - skill)) / (110 - skill);
    }
  }

  /**
   * Opponent bids totalling over 5 add excess*(skill + 4)/2.
   */
  private void partnerBonus(int skill) {
    int opponentBids;
    if ((opponentBids = this.game.bidTricks[this.rightSeat] + this.game.bidTricks[this.leftSeat]) > 5) {
      this.cardScores[0] += (opponentBids - 5) * (skill + 4) >> 1;
    }

  }

  /**
   * Rewards more than three suit-0 cards and short suits, then cards whose every higher rank is
   * held, and finally shaves the estimate while it plus the partner's bid exceeds 10 tricks.
   */
  private void trumpBonus(int skill) {
    if (this.suitCounts[0] > 3) {
      this.cardScores[0] += (this.suitCounts[0] - 3) * (skill + 8);

      for (byte suit = 0; suit < 4; ++suit) {
        if (this.suitCounts[suit] < 2) {
          this.cardScores[0] += (skill + 3) / (this.suitCounts[suit] + 2);
        }
      }
    }

    for (int index = 0; index < 13; ++index) {
      byte suit = CardDeck.suitOf(this.hand[index]);
      byte rank = CardDeck.faceValueOf(this.hand[index]);
      // countAbove equal to 13 - rank means each higher rank of the suit is in the hand.
      if (this.countAbove(suit, rank) == 13 - rank) {
        this.cardScores[0] += ((13 - rank) * 6 >> 3) * (skill + 3) / 12;
      }
    }

    while (this.cardScores[0] / 100 + this.game.bidTricks[this.partnerSeat] > 10) {
      // Each pass removes 20 plus a sixteenth of the estimate; a partner bid of -999 never enters
      // the loop.
      this.cardScores[0] -= 20 + (this.cardScores[0] >> 4);
    }

  }

  /**
   * Only for estimates of at most 300: a partner bid of 0 raises the estimate, otherwise a weak
   * hand may zero it. Holding rank 13 of suit 0, or a rank 12 or 13 on a skill draw, returns
   * early.
   */
  private void endBonus(int skill) {
    if (this.cardScores[0] > 300) {
      return;
    }

    int rankSum = 0;
    if (this.game.bidTricks[this.partnerSeat] == 0) {
      this.boostScore(10);
      int gap;
      if ((gap = (400 - this.cardScores[0]) / 4) < 0) {
        gap = 0;
      }

      this.cardScores[0] += (gap + 20) * 5 / (15 - skill);
      return;
    }

    for (int index = 0; index < 13; ++index) {
      byte suit = CardDeck.suitOf(this.hand[index]);
      byte rank;
      if ((rank = CardDeck.faceValueOf(this.hand[index])) == 13 && suit == 0) {
        return;
      }

      if (rank >= 12 && this.nextRandom(11) < skill) {
        return;
      }

      // (rank - 1)*10 + rank equals 11*rank - 10, so an average under 59 means a mean rank under
      // about 6.3.
      rankSum += (rank - 1) * 10 + rank;
    }

    int average = rankSum / 13;
    int value = this.cardScores[0];
    if (average < 59) {
      value = (value - 50) * (average + 30) / 89;
    }

    value += (this.suitCounts[0] - 3) * 11;

    for (byte suit = 0; suit < 4; ++suit) {
      if (this.suitCounts[suit] < 2) {
        value -= 8;
      }
    }

    for (int other = 0; other < 4; ++other) {
      if (this.game.bidTricks[other] == -999) {
        // A -999 bid moves value a quarter of the way toward 110; a placed bid costs 11 per trick
        // over 2.
        value = value * 3 + 110 >> 2;
      } else {
        value -= (this.game.bidTricks[other] - 2) * 11;
      }
    }

    if (this.game.bidTricks[this.rightSeat] == 0 || this.game.bidTricks[this.leftSeat] == 0) {
      value >>= 2;
    }

    // Falling under the random threshold sets the estimate to 0, so estimateTricks returns 0.
    if (value < 10 + this.nextRandom(115 - (skill << 2)) + skill) {
      this.cardScores[0] = 0;
      return;
    }

    this.boostScore(10);
  }

  /**
   * Handles zero bids: when the partner bid 0 and has no trick, tries to beat the partner's
   * winning card or, when leading, leads suits the partner is void in; when this seat bid 0 with
   * no trick, raises suits by shortness and by how close the hand's lowest card is to
   * lowestRankLeft.
   */
  private void scoreCover(int skill) {
    partnerNil: {
      if (this.game.bidTricks[this.partnerSeat] == 0
          && this.game.trickPoints[this.partnerSeat] == 0) {
        int bags = this.game.totalScores[this.seat] % 10;
        // Requires the partner to be winning, pairDiff plus bags under 10 and phaseState not 1;
        // success sets phaseState 1 and break skips the rest of the partner block but not the
        // own-bid block.
        if (this.leader == this.partnerSeat && this.pairDiff + bags < 10
            && this.phaseState != 1) {
          if (this.highestRank(this.winningSuit, false, true) > this.winningRank) {
            int mask = this.cardMask(this.winningSuit, 0, 13, true);
            int weight = 400 + skill * 50;
            this.spreadScores(1000, 800, mask, true, true, weight, weight);
            this.phaseState = 1;
            break partnerNil;
          }
        }

        if (this.strategy == 0) {
          this.nudgeScores(-1000, this.cardMask(-1, 0, 13, true), 100);
          for (byte suit = 0; suit < 4; ++suit) {
            if (this.game.isSeatVoid(suit, this.partnerSeat, this)) {
              this.nudgeScores(1000, this.cardMask(suit, 0, 13, true), 200 + skill * 20);
            }
          }
        }
      }
    }

    if (this.game.bidTricks[this.seat] == 0 && this.game.trickPoints[this.seat] == 0) {
      this.nudgeScores(-1000, this.cardMask(-1, 0, 13, true), 150);

      for (byte suit = 0; suit < 4; ++suit) {
        // Shorter suits start higher: count 3 at skill 5 gives 400 - 45 = 355, halved for suit 0,
        // and each rank the lowest card stands above lowestRankLeft removes 20.
        int weight = 400 - (skill + 10) * this.suitCounts[suit];
        if (suit == 0) {
          weight >>= 1;
        }

        int adjusted;
        if ((adjusted = weight - 20 * (this.highestRank(suit, false, false)
            - this.game.lowestRankLeft(suit, this))) > 0) {
          this.nudgeScores(1000, this.cardMask(suit, 0, 13, true), adjusted);
        }
      }
    }

  }

  /**
   * Targets an opponent who bid 0 and has no trick yet; when both qualify, leftSeat is used.
   */
  private void scoreOpponents(int skill) {
    int nilSeat = -1;
    if (this.game.bidTricks[this.rightSeat] == 0 && this.game.trickPoints[this.rightSeat] == 0) {
      nilSeat = this.rightSeat;
    }

    if (this.game.bidTricks[this.leftSeat] == 0 && this.game.trickPoints[this.leftSeat] == 0) {
      nilSeat = this.leftSeat;
    }

    if (nilSeat < 0) {
      return;
    }

    int otherSeat = nilSeat == this.rightSeat ? this.leftSeat : this.rightSeat;
    // If that seat has played and is not winning: in mode 2 with scoreDiff above -2 scoreSwitch is
    // forced, otherwise ranks 0..5 are pushed down with a weight that drops by skill + 7 per
    // trick.
    if (this.game.trickCards[nilSeat] > -1 && this.leader != nilSeat) {
      if (this.phaseState == 2 && this.scoreDiff > -2) {
        this.scoreSwitch(skill + 10 >> 1, true);
        return;
      }

      this.spreadScores(0, -1000, this.cardMask(-1, 0, 5, true), true, true, 0,
          250 - this.game.trickNumber * (skill + 7));
      return;
    }

    // The other opponent winning above rank 7 in mode 1 leaves every score alone.
    if (this.leader == otherSeat && this.winningRank > 7 && this.phaseState == 1) {
      return;
    }

    this.spreadScores(500, -1000, this.cardMask(-1, 0, 13, true), true, false, 0, 700);
    this.phaseState = 2;
    if (this.strategy == 0) {
      for (byte suit = 0; suit < 4; ++suit) {
        int mask = this.cardMask(suit, 0, 13, true);
        // From a base of 400, suit value grows when the target seat has few cards above rank 0
        // reported, few of the suit are seen and the other opponent has cards above 7.
        int value = 400 + (3 - this.game.countSeatAbove(nilSeat, suit, (byte) 0, this)) * 60
            + (7 - this.game.seenInSuit(suit, this)) * 25
            + this.game.countSeatAbove(otherSeat, suit, (byte) 7, this) * 30;
        if (suit == 0 && this.game.suitBroken) {
          value = value + 1000 >> 1;
        }

        if (this.highestRank(suit, false, false) > 10 && this.pairDiff > -2) {
          value -= skill * 20;
        }

        if (this.game.isSeatVoid(suit, nilSeat, this)) {
          value -= 50;
        }

        int weight;
        if ((weight = value * (skill + 2) / 12) > 0) {
          this.spreadScores(1000, 500, mask, true, false, 0, weight);
        } else {
          // A non-positive weight calls spreadScores(0, 0) with -weight, flattening the suit
          // toward 0.
          this.spreadScores(0, 0, mask, true, false, 0, -weight);
        }
      }
    } else if (this.strategy == 2 && this.winningSuit != 0) {
      int weight = 500 + skill * 40;
      this.spreadScores(1000, 0, this.cardMask(-1, 0, 13, true), true, this.pairDiff > -1, 0, weight);
      this.spreadScores(0, -1000, this.cardMask(0, 0, 13, true), true, false, 0, weight);
      this.phaseState = 2;
    }
  }

  /**
   * Tries to set the opponents below their bid when they bid over 4 and are short, the partner is
   * not winning, mode 2 is on, bags are few and enough tricks remain; bit 1 of flags raises the
   * chance on a repeat, and bit 2 makes every later call apply scoreTwo.
   */
  private void scoreRecover(int skill) {
    boolean tried = false;
    int bags = this.game.totalScores[this.seat] % 10;
    int margin = this.otherDiff + (13 - this.game.trickNumber);
    int opponentBids;
    if ((opponentBids = this.game.bidTricks[this.rightSeat] + this.game.bidTricks[this.leftSeat]) > 4
        && this.otherDiff < 0 && this.phaseState == 2 && this.leader != this.partnerSeat
        && bags < 7 && margin >= 0) {
      int chance;
      if ((chance = 30 + skill * 3 + opponentBids * 3 - (margin << 3) - bags * 3) > 0
          && this.game.trickNumber > 6) {
        chance += 10 + this.game.trickNumber;
      }

      if ((this.flags & 1) != 0) {
        // A repeat attempt takes (chance + 300) >> 2: 20 becomes 80.
        chance = chance + 300 >> 2;
      }

      if (this.nextRandom(100) < chance) {
        this.flags |= 1;
        tried = true;
        if (this.pairDiff >= 0) {
          this.phaseState = 1;
          int weight = 200 + skill * 50;
          this.spreadScores(500, -1000, this.cardMask(-1, 0, 13, true), true, true, 0, weight);
          this.spreadScores(1000, 500, this.cardMask(0, 0, 13, true), true, false, 0, weight);
        }
      }
    }

    if (!tried) {
      // Bit 1 stays set only across consecutive attempts.
      this.flags &= ~1;
    }

    if ((this.flags & 1) == 0 && margin < 0 && this.pairDiff >= 0
        && this.nextRandom(100) < 10 + (skill << 3)) {
      this.flags |= 2;
    }

    // Bit 2 is not cleared here, so it applies scoreTwo on each later call until estimateTricks
    // zeroes flags.
    if ((this.flags & 2) != 0) {
      this.phaseState = 2;
      this.scoreTwo(300 + skill * 35, 900, 200);
    }
  }

  /**
   * Shapes the lead: when leading it lowers each suit, and under the bid may dump suits by voids
   * and length or handle rank-13 cards early; void with suit 0 unbroken and short it lowers suit
   * 0; following from a non-last seat it lowers suit 0 while higher ranks of the winning suit are
   * unseen.
   */
  private void scoreLeadOut(int skill) {
    if (this.strategy == 0) {
      int covered = 0;
      for (byte suit = 0; suit < 4; ++suit) {
        int mask = this.cardMask(suit, 0, 13, true);
        this.nudgeScores(-1000, mask, 100);
        if (this.pairDiff < 0) {
          if (!this.game.suitBroken && this.game.trickNumber < 6 && this.suitCounts[0] < 4) {
            int weight = 50 + (7 - this.suitCounts[suit]) * 15;
            int voidBonus = 200 - this.suitCounts[0] * 20;
            if (this.game.isSeatVoid(suit, this.partnerSeat, this)) {
              weight += voidBonus;
            }

            if (this.game.isSeatVoid(suit, this.rightSeat, this)) {
              weight += voidBonus;
            }

            if (this.game.isSeatVoid(suit, this.leftSeat, this)) {
              weight += voidBonus;
            }

            this.nudgeScores(-1000, mask, weight * skill / 10);
          }

          if (this.game.trickNumber < 3) {
            byte topCard;
            int index;
            // If the hand holds rank 13 of the suit it is pushed slightly down; otherwise the suit
            // is spread descending and counted in covered.
            if ((index = CardDeck.indexOfCard(topCard = CardDeck.makeCard(suit, (byte) 13), this.hand, 13)) >= 0) {
              this.blendScore(index, -1000, 30 + skill * 6);
            } else {
              this.spreadScores(1000 - this.suitCounts[suit] * 15, -1000, mask, true, false, 0, 50 + skill * 50);
              ++covered;
            }

            if (suit == 0 && !this.game.suitBroken) {
              ++covered;
            }
          }
        } else {
          if (this.highestRank(suit, false, true) < 6 && this.suitCounts[suit] < 4) {
            this.spreadScores(1000, 0, mask, true, true, 0, 100 + skill * 40);
          }
        }
      }

      // Exactly 4 sets mode 2, from four suits without rank 13 or three plus an unbroken suit 0; a
      // count of 5 does not.
      if (covered == 4) {
        this.phaseState = 2;
        return;
      }
    } else if (this.strategy == 2) {
      if (!this.game.suitBroken && this.game.trickNumber < 7 && this.suitCounts[0] < 3) {
        this.nudgeScores(-1000, this.cardMask(0, 0, 13, true), 50 + skill * 30);
        this.phaseState = 2;
        return;
      }
    } else {
      byte top = this.highestRank(this.winningSuit, false, true);
      // Applies only when seats play after this one and some rank above the hand's top in the
      // winning suit is unseen.
      if (!this.game.isLastSeat(this.seat) && top < 13
          && this.game.countSeenAbove(this.winningSuit, top, this) != 13 - top) {
        int weight = 10 + this.nextRandom(50 + skill * 30);
        this.spreadScores(0, -1000, this.cardMask(0, 0, 13, true), true, false, weight, weight);
      }
    }
  }

  /**
   * While the team is not under its bid, with a chance rising with skill, pairDiff and this seat's
   * total % 10, sets mode 2 and applies scoreTwo.
   */
  private void scoreTempt(int skill) {
    if (this.pairDiff >= 0) {
      int chance;
      if ((chance = (skill << 1) + this.pairDiff * 20 + this.game.totalScores[this.seat] % 10 * 3) > 80) {
        // Addition binds before the shift, so above 80 this equals chance >> 2: 100 becomes 25.
        chance = 80 + (chance - 80) >> 2;
      }

      if (this.nextRandom(100) < chance) {
        this.phaseState = 2;
        this.scoreTwo(500 + skill * 18, 900, -10 + skill * 30);
      }
    }
  }

  /**
   * Mode 2 lowers cards by higher ranks out, then demotes the current choice while it beats
   * winningRank in the winning suit or is suit 0. When leading, high cards with higher ranks out
   * are demoted one at a time; otherwise over-cards rise while the team is more than one under and
   * other cards sink.
   */
  private void scoreDiscard(int skill) {
    int bags = this.game.totalScores[this.seat] % 10;
    if (this.phaseState == 2) {
      for (int index = 0; index < 13; ++index) {
        if (this.hand[index] != -1) {
          byte suit = CardDeck.suitOf(this.hand[index]);
          byte rank = CardDeck.faceValueOf(this.hand[index]);
          int higherOut = 13 - rank - (this.game.countSeenAbove(suit, rank, this) + this.countAbove(suit, rank));
          if (this.pairDiff < 0) {
            if (higherOut > 0) {
              // Under the bid, cards with more higher ranks out are lowered more; on or over it,
              // cards with fewer out are, scaled also by bags.
              this.blendScore(index, -1000, higherOut * (skill + 10));
            }
          } else {
            this.blendScore(index, -1000, (13 - higherOut) * ((skill << 1) + 5 + bags));
          }
        }
      }

      // tries is checked after each round: skill 5 gives 4, so at most five rounds.
      int tries = skill + 3 >> 1;
      boolean changed;
      do {
        changed = false;
        int choice = this.pickCard(false, true, (byte) 0);
        byte suit = CardDeck.suitOf(this.hand[choice]);
        byte rank;
        if ((rank = CardDeck.faceValueOf(this.hand[choice])) > this.winningRank
            && (suit == this.winningSuit || suit == 0)) {
          changed = true;
          this.blendScore(choice, -1000, 60 + skill * 20);
        }

        if (tries-- <= 0) {
          return;
        }
      } while (changed);
      return;
    }

    if (this.strategy == 0) {
      int tries;
      // (skill + 1) >> 2 with a floor of 2 allows at most three rounds at low skill.
      if ((tries = skill + 1 >> 2) < 2) {
        tries = 2;
      }

      boolean changed;
      do {
        changed = false;
        int choice = this.pickCard(false, true, (byte) 0);
        byte suit = CardDeck.suitOf(this.hand[choice]);
        byte rank = CardDeck.faceValueOf(this.hand[choice]);
        int higherOut;
        if ((higherOut = 13 - rank
            - (this.game.countSeenAbove(suit, rank, this) + this.countAbove(suit, rank))) > 0 && rank > 8) {
          changed = true;
          // Weight grows with the share of higher ranks still out and with rank; suit 0 adds 25
          // and the suit's top card 7.
          int weight = 10 + skill * 20 * higherOut / (13 - rank) + rank * (skill + 5 >> 1);
          if (suit == 0) {
            weight += 25;
          }

          if (rank == this.highestRank(suit, false, true)) {
            weight += 7;
          }

          this.blendScore(choice, -1000, weight);
        }

        if (tries-- <= 0) {
          return;
        }
      } while (changed);
      return;
    }

    for (int index = 0; index < 13; ++index) {
      if (this.hand[index] != -1) {
        byte suit = CardDeck.suitOf(this.hand[index]);
        byte rank = CardDeck.faceValueOf(this.hand[index]);
        if ((suit == this.winningSuit && rank > this.winningRank || this.winningSuit <= -1) && this.pairDiff < -1) {
          // (13 - rank)*35/(5 - cardsPlayed); with nothing higher out the push is averaged with
          // 1000, at least half strength.
          int weight = (13 - rank) * 35 / (5 - this.game.cardsPlayed);
          int higherOut = 13 - rank - (this.game.countSeenAbove(suit, rank, this) + this.countAbove(suit, rank));
          if (weight > 0) {
            int cardWeight;
            if (higherOut <= 0) {
              cardWeight = weight + 1000 >> 1;
            } else {
              cardWeight = weight / (higherOut + 1);
            }

            this.blendScore(index, 1000, cardWeight);
          }
        } else {
          this.blendScore(index, -1000, skill * 20);
        }
      }
    }
  }

  /**
   * Inside the allowance and unforced, only last-seat tweaks run; beyond it phaseState becomes 2
   * and the spread depends on strategy: under-cards up when following, scoreTwo when leading, and
   * for void hands ranks ascend with suit 0 handled around winningRank.
   */
  private void scoreSwitch(int skill, boolean force) {
    int weight = 200 + skill * 70;
    int bags = this.game.totalScores[this.seat] % 10;
    int choice = this.pickCard(false, true, (byte) 0);
    byte suit = CardDeck.suitOf(this.hand[choice]);
    // (11 - bags) >> 1, halved when the opponents are on or over their bid and it exceeds 1: bags
    // 3 give 4, halved to 2.
    int allowance = 11 - bags >> 1;
    if (this.otherDiff >= 0 && allowance > 1) {
      allowance >>= 1;
    }

    if (this.scoreDiff <= allowance && this.pairDiff <= allowance + 1 && !force) {
      if (this.phaseState == 1 && this.strategy != 0) {
        int limit = 0;
        if (skill < 7) {
          limit = -1;
        }

        if (0 == suit && this.game.isLastSeat(this.seat) && this.winningSuit != 0
            && this.scoreDiff < limit && this.pairDiff < limit) {
          this.spreadScores(1000, 0, this.cardMask(0, 0, 13, true), true, false, 0, weight);
          return;
        }

        if (this.strategy == 1 && this.game.isLastSeat(this.seat) && this.scoreDiff < -2) {
          this.spreadScores(1000, 875, this.cardMask(this.winningSuit, this.winningRank + 1, 13, true),
              true, false, 0, weight);
        }
      }
      return;
    }

    this.phaseState = 2;
    if (this.strategy == 1) {
      // Following: cards of the winning suit up to winningRank are ranked into 750..1000
      // ascending.
      this.spreadScores(1000, 750, this.cardMask(this.winningSuit, 0, this.winningRank, true),
          true, true, 0, weight);
      return;
    }

    if (this.strategy == 0) {
      this.scoreTwo(weight, 1000, 990);
      return;
    }

    this.spreadScores(800, 0, this.cardMask(-1, 0, 13, true), true, true, 0, weight);
    // Void against a suit-0 winner: suit-0 over-cards sink into -1000..0 and under-cards rise into
    // 650..1000.
    if (this.winningSuit == 0) {
      this.spreadScores(0, -1000, this.cardMask(0, this.winningRank, 13, true), true, false, 0, weight);
      this.spreadScores(1000, 650, this.cardMask(0, 0, this.winningRank, true), true, true, weight, weight);
      return;
    }

    this.spreadScores(0, -1000, this.cardMask(0, 0, 13, true), true, false, 0, weight);
  }

  /**
   * With the partner winning and phaseState 1, may switch to mode 2 and apply scoreTwo when
   * pairDiff is below limit and a draw below 10 is not above skill; bags 5, skill 7 and scoreDiff
   * 0 give limit -(35/39) = 0.
   */
  private void scoreFinish(int skill) {
    if (this.leader == this.partnerSeat) {
      int weight = 700 + skill * 20;
      int limit = 0 - (this.game.totalScores[this.seat] % 10 * skill - this.scoreDiff * 5) / 39;
      if (this.phaseState == 1 && this.pairDiff < limit && this.nextRandom(10) <= skill) {
        this.phaseState = 2;
        this.scoreTwo(weight, 900, -1);
      }
    }
  }

  /**
   * Only while the team is under its bid. In mode 2 raises the other suits, shorter ones more,
   * when the hand has suit 0; otherwise lowers suit 0 by the deficit, and when leading lowers each
   * suit by how much of it is seen and by side seats' holdings.
   */
  private void scoreRivals(int skill) {
    if (this.pairDiff < 0) {
      for (byte suit = 0; suit < 4; ++suit) {
        int mask = this.cardMask(suit, 0, 13, true);
        if (this.phaseState == 2) {
          if (suit != 0 && this.suitCounts[0] > 0) {
            this.nudgeScores(1000, mask,
                (90 + skill * 9) / (this.suitCounts[suit] * this.suitCounts[suit] + 1));
          }
        } else {
          if (suit == 0) {
            int weight = -this.pairDiff * (5 + (skill >> 1)) / (this.suitCounts[suit] + 1);
            if (this.game.countSeatAbove(this.rightSeat, (byte) 0, (byte) 0, this) < 3) {
              weight += 5;
            }

            if (this.game.countSeatAbove(this.leftSeat, (byte) 0, (byte) 0, this) < 3) {
              weight += 5;
            }

            this.nudgeScores(-1000, mask, weight);
          }

          if (this.strategy == 0) {
            int weight = (1 + this.game.seenInSuit(suit, this)) * (skill + 2)
                / (3 + this.game.seenInSuit((byte) 0, this));
            if (this.game.countSeatAbove(this.rightSeat, suit, (byte) 0, this) > 2) {
              weight += 12;
            }

            if (this.game.countSeatAbove(this.leftSeat, suit, (byte) 0, this) > 2) {
              weight += 12;
            }

            if (suit == 0) {
              weight >>= 1;
              if (this.game.isSeatVoid((byte) 0, this.rightSeat, this)) {
                // Each void side seat shifts suit 0's weight right by skill/4, so at skill 8 two
                // voids divide it by 16.
                weight >>= skill / 4;
              }

              if (this.game.isSeatVoid((byte) 0, this.leftSeat, this)) {
                weight >>= skill / 4;
              }
            }

            this.nudgeScores(-1000, mask, weight);
          }
        }
      }
    }
  }
}
