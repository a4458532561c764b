/*
 * Lists transaction types, each with an integer code; the codes run from 0x00 to 0x17 without
 * gaps, so each constant's code equals its ordinal.
 */
package payment;

/**
 * The different transaction types.
 */
public enum TransactionType2 {
    UNKNOWN(0x00),

    LOGIN(0x01),

    REPRINTLASTTRS(0x02),

    RECONCILIATION(0x03),

    REMOTEPARAMETERIZATION(0x04),

    DEBIT(0x05),

    REFUND(0x06),

    REVERSAL(0x07),

    ABANDON(0x08),

    INTERACTION_POSDISPLAY(0x09),

    INTERACTION_POSQUESTION(0x0A),

    INTERACTION_POSENTRY(0x0B),

    INTERACTION_POSMENU(0x0C),

    INTERACTION_POSPRINT(0x0D),

    REPORT(0x0E),

    LOGOUT(0x0F),

    STATUS(0x10),

    LAST_TRANSACTION(0x11),

    INITIAL_RESERVATION(0x12),

    INTERACTION_EFTDISPLAY(0x13),

    ONE_TIME_RESERVATION(0x14),

    CLOSURE(0x15),

    DEBIT_X_TIMES(0x16),

    ADVICE_DEBIT(0x17);

    private final int code;

    TransactionType2(int c) {
        code = c;
    }

    /**
     * Retrieves copy of values.
     * 
     * @return a copy of the values.
     * @see Enum#values()
     */
    public static TransactionType2[] copyValues() {
        // Callers get a fresh array they can reorder or overwrite without affecting the constants
        // or later calls.
        return values().clone();
    }
}
