/*
 * Immutable state recording how a card was read, along with the session, terminal info and payment
 * flow. It is also the QR-code, processing and waiting screen state, and toString gives the fixed
 * name.
 */
package payment.flow;

import app.payment.CardReadMethod;
import app.payment.PaymentFlow;
import app.payment.TerminalInfo;
import app.payment.TransactionConfig;

public final class CardPresentedState implements PaymentStateMachine.State.CardPresented, TransactionTracker.HasTransaction, PaymentContract.State.QrCode, PaymentContract.State.Processing, PaymentContract.State.Waiting {

    private final TransactionConfig session;
    private final PaymentFlow transaction;
    private final TerminalInfo config;
    /**
     * Set once in the constructor from the caller's read method and kept for the life of this
     * state.
     */
    private final CardReadMethod cardReadMethod;

     public TransactionConfig getSession() {
        return this.session;
    }

    public TerminalInfo getConfig() {
        return this.config;
    }

     public PaymentFlow getTransaction() {
        return this.transaction;
    }

    public CardPresentedState(TransactionConfig transactionSession, TerminalInfo terminalConfig, CardReadMethod cardReadMethod, PaymentFlow paymentFlow) {
        this.session = transactionSession;
        this.config = terminalConfig;
        this.cardReadMethod = cardReadMethod;
        this.transaction = paymentFlow;
    }

     public String toString() {
        return "CardPresented";
    }

    /**
     * getReader returns the same TerminalInfo as getConfig, and getTransactionConfig returns the
     * same session as getSession; the duplicate names exist so each implemented interface can
     * reach these values.
     */
    public TerminalInfo getReader() {
        return this.config;
    }

    public TransactionConfig getTransactionConfig() {
        return this.session;
    }
}
