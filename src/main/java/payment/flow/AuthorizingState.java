package payment.flow;

import app.payment.PaymentFlow;
import app.payment.TerminalConfig;
import app.payment.TransactionSession;

/**
 * Holds the session, config and flow; all fields are final and set once.
 */
public final class AuthorizingState implements PaymentStateMachine.State.Authorizing, TransactionTracker.HasTransaction {

    private final TerminalConfig config;
    private final TransactionSession session;
    private final PaymentFlow transaction;

    public TransactionSession getSession() {
        return this.session;
    }

    public TerminalConfig getConfig() {
        return this.config;
    }

     public PaymentFlow getTransaction() {
        return this.transaction;
    }

    public AuthorizingState(TransactionSession session, TerminalConfig terminalConfig, PaymentFlow paymentFlow) {
        this.session = session;
        this.config = terminalConfig;
        this.transaction = paymentFlow;
    }

     /**
      * Log label only; none of the held data is printed.
      */
     public String toString() {
        return "Authorizing";
    }
}
