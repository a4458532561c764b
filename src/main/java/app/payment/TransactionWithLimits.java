/*
 * Command holding a TransactionConfig and a PaymentError; getAmount returns the PaymentError,
 * stored in the field limits, and getLimits returns the TransactionConfig, stored in the field
 * amount.
 */
package app.payment;

import card.reader.Command;

public final class TransactionWithLimits implements Command {

    private final TransactionConfig amount;
    private final PaymentError limits;

    public TransactionWithLimits(TransactionConfig amount, PaymentError limits) {
        this.amount = amount;
        this.limits = limits;
    }

    public final PaymentError getAmount() {
        return this.limits;
    }

    public final TransactionConfig getLimits() {
        return this.amount;
    }
}
