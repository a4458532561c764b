/*
 * Waiting-for-gratuity state that carries an amount type, an int count and a boolean flag, plus
 * the session, terminal info and flow; the screens see it as Tipping, ReaderState and Starting.
 * The count and the flag are set only through the constructor.
 */
package payment.flow;

import app.payment.AmountType;
import app.payment.PaymentFlow;
import app.payment.TerminalInfo;
import app.payment.TransactionConfig;

public final class WaitingForGratuityState implements PaymentStateMachine.State.WaitingForGratuity, TransactionTracker.HasTransaction, PaymentContract.State.Tipping, PaymentContract.State.ReaderState, PaymentContract.State.Starting {

    private final TransactionConfig session;
    private final TerminalInfo config;
    private final int count;
    private final AmountType amount;
    private final PaymentFlow transaction;
    private final boolean enabled;

     /**
      * Returns the same TransactionConfig object that getConfig returns.
      */
     public TransactionConfig getSession() {
        return this.session;
    }

    /**
     * The screens' ReaderState: config is the payment's TransactionConfig, terminal the reader.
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

     public PaymentFlow getTransaction() {
        return this.transaction;
    }

    /**
     * Returns the same AmountType field as getAmountType; both names exist so each implemented
     * interface can reach it.
     */
    public AmountType getAmount() {
        return this.amount;
    }

    public WaitingForGratuityState(TransactionConfig transactionSession, TerminalInfo terminalConfig, PaymentFlow paymentFlow, AmountType amountType, int count, boolean enabled) {
        this.session = transactionSession;
        this.config = terminalConfig;
        this.transaction = paymentFlow;
        this.amount = amountType;
        this.count = count;
        this.enabled = enabled;
    }

     public String toString() {
        return "WaitingForGratuity";
    }
}
