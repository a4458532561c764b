/*
 * Connected subtype; ReaderRegistry sends states of this type to its contactless handler.
 */
package app.payment;

public interface ContactlessCardEvent extends TransactionEvent2.Connected {
}
