/*
 * Marker type for PaymentCard states, adding no members of its own.
 */
package app.payment;

public interface PaymentStatus extends TransactionEvent2.PaymentState.PaymentCard {}
