package app.payment;

/**
 * Adds no members of its own to TransactionEvent2.Attached; it matters only as a type.
 */
public interface ReaderCardEvent extends TransactionEvent2.Attached {
}
