/*
 * Maps each transaction type to a numeric code. The codes run 0 to 27 in declaration order, so
 * each code equals its constant's ordinal().
 */
package payment;

public enum TransactionType {
    UNKNOWN(0),
    DEBIT(1),
    REVERSAL_DEBIT(2),
    CREDIT(3),
    REVERSAL_CREDIT(4),
    CASH_ADVANCE(5),
    QUASI_CASH(6),
    INITIAL_RESERVATION(7),
    ADDITIONAL_RESERVATION(8),
    ONE_TIME_RESERVATION(9),
    CLOSING_PAYMENT(10),
    COMPLEMENTARY_PAYMENT(11),
    PROPRIETARY(12),
    ADVICE_DEBIT(13),
    ADVICE_REFUND(14),
    ADVICE_REVERSAL(15),
    ADVICE_NONACHIEVED(16),
    AUTHORIZATION(17),
    DEBIT_DIFFERED(18),
    INFORMATION(19),
    NO_SHOW(20),
    COMPLEMENTARY_REFUND(21),
    REVERSAL_RESERVATION(22),
    BALANCE(23),
    REVERSAL_CASH_ADVANCE(24),
    BILLING(25),
    REVERSAL_BILLING(26),
    INITIALISATION_ADVICE(27);

    /**
     * With no lookup method here, finding a type by code means scanning values() or indexing by
     * ordinal.
     */
    public int code;

    private TransactionType(int code) {
        this.code = code;
    }
}
