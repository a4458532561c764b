/*
 * Immutable authorizing state that carries the session, terminal info and payment flow. The state
 * machine and the QR-code, processing and waiting screens all use it, and toString gives the fixed
 * name.
 */
package payment.flow;

import app.payment.PaymentFlow;
import app.payment.TerminalInfo;
import app.payment.TransactionConfig;

public final class AuthorizingState implements PaymentStateMachine.State.Authorizing, TransactionTracker.HasTransaction, PaymentContract.State.QrCode, PaymentContract.State.Processing, PaymentContract.State.Waiting {

    private final TerminalInfo config;
    private final TransactionConfig session;
    private final PaymentFlow transaction;

    public TransactionConfig getSession() {
        return this.session;
    }

    public TerminalInfo getConfig() {
        return this.config;
    }

     public PaymentFlow getTransaction() {
        return this.transaction;
    }

    public AuthorizingState(TransactionConfig session, TerminalInfo terminalConfig, PaymentFlow paymentFlow) {
        this.session = session;
        this.config = terminalConfig;
        this.transaction = paymentFlow;
    }

     public String toString() {
        return "Authorizing";
    }

    /**
     * getReader returns the same TerminalInfo as getConfig, and getTransactionConfig returns the
     * same session as getSession, so each interface reads the same stored objects.
     */
    public TerminalInfo getReader() {
        return this.config;
    }

    public TransactionConfig getTransactionConfig() {
        return this.session;
    }
}
