package app.payment;

/**
 * Adds no members of its own to TransactionEvent2.Declined2; it matters only as a type.
 */
public interface ReaderLifecycleEvent extends TransactionEvent2.Declined2 {
}
