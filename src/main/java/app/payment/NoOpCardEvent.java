/*
 * Attached subtype; ReaderRegistry's chip handler returns early for states of this type.
 */
package app.payment;

public interface NoOpCardEvent extends TransactionEvent2.Attached {
}
