public interface CardConstants {

    /**
     * The queen of spades: suit 0 with rank 11, so card value 11.
     */
    public static final byte queenOfSpades = computeQueenOfSpades();
    int pairTable[][] = {{0, 2}, {1, 3}};

    static byte computeQueenOfSpades() {
        byte suit = 0;
        byte rank = 11;
        return CardDeck.makeCard(suit, rank);
    }

}
