/*
 * Four possible end results of a payment, as returned by Settlement.getOutcome.
 */
package app.payment;

public enum Outcome {
    Ok,
    Timeout,
    Canceled,
    GeneralError;
}
