/*
 * Lookup table turning CardStatus constants into small int case numbers, so code can switch on
 * card events by number instead of by enum.
 */
package app.payment;

import card.reader.CardStatus;

final public class CardTypeMap {
    /**
     * Ordinal-indexed case numbers 1 to 3; other CardStatus constants stay 0.
     */
    public static final int[] CARD_EVENT = new int[CardStatus.values().length];

    static {
        CARD_EVENT[CardStatus.CardInserted.ordinal()] = 1;
        CARD_EVENT[CardStatus.CardSwiped.ordinal()] = 2;
        CARD_EVENT[CardStatus.CtlsCardRead.ordinal()] = 3;
    }
}
