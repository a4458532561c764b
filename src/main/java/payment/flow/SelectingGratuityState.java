/*
 * State for choosing a gratuity. It carries an amount type and a gratuity value together with the
 * session, terminal info and flow, and the screens see it as Tipping, ReaderState and Starting.
 */
package payment.flow;

import app.payment.AmountType;
import app.payment.PaymentFlow;
import app.payment.TerminalInfo;
import app.payment.TransactionConfig;

public final class SelectingGratuityState implements PaymentStateMachine.State.SelectingGratuity, TransactionTracker.HasTransaction, PaymentContract.State.Tipping, PaymentContract.State.ReaderState, PaymentContract.State.Starting {

    private final TransactionConfig session;
    private final TerminalInfo config;
    private final PaymentFlow transaction;
    private final AmountType amount;
    /**
     * A boxed Long, so it can hold null where a primitive could not; getGratuity returns it
     * unchanged.
     */
    private final Long gratuity;

    public SelectingGratuityState(TransactionConfig transactionSession, TerminalInfo terminalConfig, PaymentFlow paymentFlow, AmountType amountType, Long gratuity) {
        this.session = transactionSession;
        this.config = terminalConfig;
        this.transaction = paymentFlow;
        this.amount = amountType;
        this.gratuity = gratuity;
    }

    public final Long getGratuity() {
        return this.gratuity;
    }

    public PaymentFlow getTransaction() {
        return this.transaction;
    }

    /**
     * getConfig returns the session TransactionConfig, while getTerminal returns the TerminalInfo
     * held in the field named config.
     */
    public TransactionConfig getConfig() {
        return this.session;
    }

    public TerminalInfo getTerminal() {
        return this.config;
    }

    public AmountType getAmountType() {
        return this.amount;
    }

     public String toString() {
        return "SelectingGratuity";
    }
}
