/*
 * Marker subtype of Attached, so it carries the command and transaction info.
 */
package app.payment;

public interface Voided extends TransactionEvent2.Attached {}
