/*
 * State that holds one picked accessibility feature, along with the session, terminal info and
 * flow; the screens see it as Starting. It implements only the base State interface rather than a
 * named sub-interface of it.
 */
package payment.flow;

import app.payment.PaymentFlow;
import app.payment.TerminalInfo;
import app.payment.TransactionConfig;
import card.reader.AccessibilityFeature;

public final class SelectingAccessibilityModeState implements PaymentStateMachine.State, TransactionTracker.HasTransaction, PaymentContract.State.Starting {
    private final PaymentFlow transaction;

    private final TerminalInfo config;
    private final TransactionConfig session;
    private final AccessibilityFeature option;

     public TransactionConfig getSession() {
        return this.session;
    }

    public TerminalInfo getConfig() {
        return this.config;
    }

    public AccessibilityFeature getOption() {
        return this.option;
    }

     public PaymentFlow getTransaction() {
        return this.transaction;
    }

    /**
     * Each argument is stored in the field of the same role; getOption returns the feature
     * unchanged.
     */
    public SelectingAccessibilityModeState(TransactionConfig session, TerminalInfo terminalConfig, AccessibilityFeature accessibilityFeature, PaymentFlow transaction) {
        this.session = session;
        this.config = terminalConfig;
        this.option = accessibilityFeature;
        this.transaction = transaction;
    }

     public String toString() {
        return "SelectingAccessibilityMode";
    }
}
