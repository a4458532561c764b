package payment.flow;

import app.payment.PaymentFlow;
import app.payment.TerminalConfig;
import app.payment.TransactionSession;

/**
 * Holds the session, config and flow. Only the flow has a getter, and toString prints just the
 * name.
 */
public final class WaitingCardRemovalState implements PaymentStateMachine.State.WaitingCardRemoval, TransactionTracker.HasTransaction {
    private final TransactionSession session;
    private final TerminalConfig config;
    private final PaymentFlow transaction;

     public PaymentFlow getTransaction() {
        return this.transaction;
    }

    public WaitingCardRemovalState(TransactionSession transactionSession, TerminalConfig terminalConfig, PaymentFlow paymentFlow) {
        this.session = transactionSession;
        this.config = terminalConfig;
        this.transaction = paymentFlow;
    }

     public String toString() {
        return "WaitingCardRemoval";
    }
}
