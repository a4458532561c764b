package app.payment;

import card.reader.CardEvent;

final public class CardTypeMap {
    /**
     * Ordinal-indexed case numbers 1 to 3; other CardEvent constants stay 0.
     */
    public static final int[] CARD_EVENT = new int[CardEvent.values().length];

    static {
        CARD_EVENT[CardEvent.CardInserted.ordinal()] = 1;
        CARD_EVENT[CardEvent.CardSwiped.ordinal()] = 2;
        CARD_EVENT[CardEvent.CtlsCardRead.ordinal()] = 3;
    }
}
