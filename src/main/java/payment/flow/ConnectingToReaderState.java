/*
 * Immutable state while connecting to the reader, carrying the session, terminal info and flow;
 * the screens see it as Ready and DeviceReady.
 */
package payment.flow;

import app.payment.PaymentFlow;
import app.payment.TerminalInfo;
import app.payment.TransactionConfig;

public final class ConnectingToReaderState implements PaymentStateMachine.State.ConnectingToReader, TransactionTracker.HasTransaction, PaymentContract.State.Ready, PaymentContract.State.DeviceReady {
    private final TransactionConfig session;
    private final TerminalInfo config;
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

    public ConnectingToReaderState(TransactionConfig transactionSession, TerminalInfo terminalConfig, PaymentFlow paymentFlow) {
        this.session = transactionSession;
        this.config = terminalConfig;
        this.transaction = paymentFlow;
    }

     public String toString() {
        return "ConnectingToReader";
    }

    /**
     * getTerminalInfo and getDevice return the same TerminalInfo as getConfig, and
     * getTransactionConfig returns the same session as getSession, so every screen interface reads
     * the one shared value.
     */
    public TerminalInfo getTerminalInfo() {
        return this.config;
    }

    public TransactionConfig getTransactionConfig() {
        return this.session;
    }

    public TerminalInfo getDevice() {
        return this.config;
    }
}
