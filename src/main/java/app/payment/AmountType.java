/*
 * Enumerates the two amount kinds a payment state can report.
 */
package app.payment;

public enum AmountType {
    Extra,
    Total;
}
