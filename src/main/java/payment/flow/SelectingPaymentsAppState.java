/*
 * State holding how the card was read and an int index, together with the session, terminal info
 * and flow; the screens see it as ReaderPromptRetry and Waiting. Only the flow and the index have
 * getters.
 */
package payment.flow;

import app.payment.CardReadMethod;
import app.payment.PaymentFlow;
import app.payment.TerminalInfo;
import app.payment.TransactionConfig;

public final class SelectingPaymentsAppState implements PaymentStateMachine.State, TransactionTracker.HasTransaction, PaymentContract.State.ReaderPromptRetry, PaymentContract.State.Waiting {

    private final TransactionConfig session;
    private final PaymentFlow transaction;
    private final TerminalInfo config;
    private final CardReadMethod cardReadMethod;
    /**
     * Stored exactly as passed, with no range check; getIndex returns it as is.
     */
    private final int index;

     public PaymentFlow getTransaction() {
        return this.transaction;
    }

    public  int getIndex() {
        return this.index;
    }

    public SelectingPaymentsAppState(TransactionConfig transactionSession, TerminalInfo terminalConfig, CardReadMethod cardReadMethod, int index, PaymentFlow paymentFlow) {
        this.session = transactionSession;
        this.config = terminalConfig;
        this.cardReadMethod = cardReadMethod;
        this.index = index;
        this.transaction = paymentFlow;
    }

     public String toString() {
        return "SelectingPaymentsApp";
    }
}
