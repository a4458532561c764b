/*
 * Reader-connection state that the state machine and the searching and starting screens both use;
 * toString gives its fixed name.
 */
package payment.flow;

import app.payment.PaymentFlow;
import app.payment.TransactionConfig;

/**
 * Holds the session and flow but no TerminalInfo; only the flow is readable.
 */
public final class ConnectReaderState implements PaymentStateMachine.State.ConnectReader, TransactionTracker.HasTransaction, PaymentContract.State.Searching, PaymentContract.State.Starting {

    private final TransactionConfig session;
    private final PaymentFlow transaction;

     public PaymentFlow getTransaction() {
        return this.transaction;
    }

    /**
     * Both arguments are stored as given; nothing here checks them.
     */
    public ConnectReaderState(TransactionConfig transactionSession, PaymentFlow paymentFlow) {
        this.session = transactionSession;
        this.transaction = paymentFlow;
    }

     public String toString() {
        return "ConnectReader";
    }
}
