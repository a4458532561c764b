package payment.flow;

import app.payment.PaymentFlow;
import app.payment.TerminalConfig;
import app.payment.TransactionSession;

/**
 * Session and config are stored but have no getters. Only the flow is readable, and toString gives
 * just the name.
 */
public final class ApprovedState implements PaymentStateMachine.State, TransactionTracker.HasTransaction {
    private final TransactionSession session;
    private final TerminalConfig config;
    private final PaymentFlow transaction;

    public ApprovedState(TransactionSession session, TerminalConfig terminalConfig, PaymentFlow transaction) {
        this.session = session;
        this.config = terminalConfig;
        this.transaction = transaction;
    }

    public PaymentFlow getTransaction() {
        return this.transaction;
    }

     public String toString() {
        return "Approved";
    }
}
