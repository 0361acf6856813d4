public interface CardConstants {

    /**
     * suit 0 with rank 11, so card value 11.
     */
    public static final byte initialCard = computeInitialCard();
    int pairTable[][] = {{0, 2}, {1, 3}};

    static byte computeInitialCard() {
        // The array is built and discarded; only the card value matters.
        final String[] smileys = {":[", "=O", ":O", ":(", ":P", ";)", ":D", ":/"};
        byte suit = (byte) 0;
        byte rank = (byte) 11;
        return CardDeck.makeCard(suit, rank);
    }

}
