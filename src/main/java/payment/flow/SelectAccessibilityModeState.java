/*
 * State that offers a list of accessibility features, along with the session, terminal info and
 * flow; the screens see it as Starting, and toString gives the fixed name.
 */
package payment.flow;

import app.payment.PaymentFlow;
import app.payment.TerminalInfo;
import app.payment.TransactionConfig;
import card.reader.AccessibilityFeature;

import java.util.List;

public final class SelectAccessibilityModeState implements PaymentStateMachine.State.SelectAccessibilityMode, TransactionTracker.HasTransaction, PaymentContract.State.Starting {
    private final PaymentFlow transaction;
    private final TransactionConfig session;
    private final TerminalInfo config;
    private final List<AccessibilityFeature> options;

    public SelectAccessibilityModeState(TransactionConfig transactionSession, TerminalInfo terminalConfig, List<? extends AccessibilityFeature> list, PaymentFlow paymentFlow) {
        this.session = transactionSession;
        this.config = terminalConfig;
        // The unchecked cast keeps the caller's list instance rather than a copy, so getOptions
        // hands out that same list and a change made on either side is visible on the other.
        this.options = (List<AccessibilityFeature>) list;
        this.transaction = paymentFlow;
    }

     public TransactionConfig getSession() {
        return this.session;
    }

    public TerminalInfo getConfig() {
        return this.config;
    }

    public List<AccessibilityFeature> getOptions() {
        return this.options;
    }

     public PaymentFlow getTransaction() {
        return this.transaction;
    }

     public String toString() {
        return "SelectAccessibilityMode";
    }
}
