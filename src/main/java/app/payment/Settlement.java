/*
 * A payment state that also reports an amount and an Outcome.
 */
package app.payment;

public interface Settlement extends TransactionEvent2.PaymentState {
    public long getAmount();
    public Outcome getOutcome();
}
