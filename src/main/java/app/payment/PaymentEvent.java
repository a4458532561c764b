/*
 * Marker type: a PaymentState that adds no members of its own.
 */
package app.payment;

public interface PaymentEvent extends TransactionEvent2.PaymentState {}
