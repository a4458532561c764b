/*
 * Connected subtype; ReaderRegistry sends states of this type to its inserted-card handler.
 */
package app.payment;

public interface CardInsertedEvent extends TransactionEvent2.Connected {
}
