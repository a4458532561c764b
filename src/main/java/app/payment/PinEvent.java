package app.payment;

/**
 * Adds no members of its own to TransactionEvent2.Closed; it matters only as a type.
 */
public interface PinEvent extends TransactionEvent2.Closed {
}
