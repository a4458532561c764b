/*
 * Immutable state for canceling an accessibility mode, which the screens see as Starting. It keeps
 * the session, terminal info and flow but exposes only the flow, and toString gives the fixed
 * state name.
 */
package payment.flow;

import app.payment.PaymentFlow;
import app.payment.TerminalInfo;
import app.payment.TransactionConfig;

public final class CancelingAccessibilityModeState implements PaymentStateMachine.State, TransactionTracker.HasTransaction, PaymentContract.State.Starting {
    private final PaymentFlow transaction;
    private final TransactionConfig session;
    private final TerminalInfo config;

    public PaymentFlow getTransaction() {
        return this.transaction;
    }

     public String toString() {
        return "CancelingAccessibilityMode";
    }

    public CancelingAccessibilityModeState(TransactionConfig transactionSession, TerminalInfo terminalConfig, PaymentFlow paymentFlow) {
        this.session = transactionSession;
        this.config = terminalConfig;
        this.transaction = paymentFlow;
    }
}
