package payment.flow;

import app.payment.PaymentFlow;
import app.payment.TerminalConfig;
import app.payment.TransactionSession;

/**
 * Implements the base State. Session and config have no getters, so the flow is the only readable
 * field.
 */
public final class CancelingAccessibilityModeState implements PaymentStateMachine.State, TransactionTracker.HasTransaction {
    private final PaymentFlow transaction;
    private final TransactionSession session;
    private final TerminalConfig config;

    public PaymentFlow getTransaction() {
        return this.transaction;
    }

     public String toString() {
        return "CancelingAccessibilityMode";
    }

    public CancelingAccessibilityModeState(TransactionSession transactionSession, TerminalConfig terminalConfig, PaymentFlow paymentFlow) {
        this.session = transactionSession;
        this.config = terminalConfig;
        this.transaction = paymentFlow;
    }
}
