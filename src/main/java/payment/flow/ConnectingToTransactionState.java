/*
 * State that holds only the payment flow for connecting to a transaction; the screens treat it as
 * Starting and Loading.
 */
package payment.flow;

import app.payment.PaymentFlow;

public final class ConnectingToTransactionState implements PaymentStateMachine.State.ConnectingToTransaction, TransactionTracker.HasTransaction, PaymentContract.State.Starting, PaymentContract.State.Loading {
    private final PaymentFlow transaction;

     public PaymentFlow getTransaction() {
        return this.transaction;
    }

    public ConnectingToTransactionState(PaymentFlow paymentFlow) {
        this.transaction = paymentFlow;
    }

     public String toString() {
        return "ConnectingToTransaction";
    }
}
