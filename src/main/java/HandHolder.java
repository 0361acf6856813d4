/**
 * Marks the classes that hold or track a hand of cards: CardAi, CardGameEngine and PlayerAi.
 * Nothing calls through it, so it declares no members.
 */
public interface HandHolder {
}
