package payment.flow;

import app.payment.PaymentFlow;
import app.payment.TerminalConfig;
import app.payment.TransactionSession;

/**
 * Only the flow has a getter. Session and config are held without accessors, and toString prints
 * just the name.
 */
public final class StartingTransactionState implements PaymentStateMachine.State.StartingTransaction,
        TransactionTracker.HasTransaction {
    private final TransactionSession session;
    private final PaymentFlow transaction;
    private final TerminalConfig config;

    public PaymentFlow getTransaction() {
        return this.transaction;
    }

     public String toString() {
        return "StartingTransaction";
    }

    public StartingTransactionState(TransactionSession session, TerminalConfig terminalConfig, PaymentFlow paymentFlow) {
        this.session = session;
        this.config = terminalConfig;
        this.transaction = paymentFlow;
    }
}
