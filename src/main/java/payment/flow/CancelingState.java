/*
 * Canceling state that carries only the payment flow; the screens treat it as Ignored, and
 * toString is the fixed name.
 */
package payment.flow;

import app.payment.PaymentFlow;

public final class CancelingState implements PaymentStateMachine.State.Canceling, TransactionTracker.HasTransaction, PaymentContract.State.Ignored {
    private final PaymentFlow transaction;

    public PaymentFlow getTransaction() {
        return this.transaction;
    }

     public String toString() {
        return "Canceling";
    }

    public CancelingState(PaymentFlow transaction) {
        this.transaction = transaction;
    }
}
