/*
 * Marker subtype of TransactionEvent2 with no members beyond getTransaction.
 */
package app.payment;

public interface Refund extends TransactionEvent2 {}
