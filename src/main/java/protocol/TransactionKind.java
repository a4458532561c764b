package protocol;

/** Kinds of back-office transactions, by their labels. */
public enum TransactionKind {
    DEBIT, DEBIT_DIFFERED, REFUND, REVERSAL, INITIAL_RESERVATION
}
