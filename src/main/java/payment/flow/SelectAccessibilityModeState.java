package payment.flow;

import app.payment.PaymentFlow;
import app.payment.TerminalConfig;
import app.payment.TransactionSession;
import card.reader.AccessibilityFeature;

import java.util.List;

/**
 * Holds the offered accessibility features for one transaction; toString gives only the state
 * name.
 */
public final class SelectAccessibilityModeState implements PaymentStateMachine.State.SelectAccessibilityMode, TransactionTracker.HasTransaction {
    private final PaymentFlow transaction;
    private final TransactionSession session;
    private final TerminalConfig config;
    private final List<AccessibilityFeature> options;

    public SelectAccessibilityModeState(TransactionSession transactionSession, TerminalConfig terminalConfig, List<? extends AccessibilityFeature> list, PaymentFlow paymentFlow) {
        this.session = transactionSession;
        this.config = terminalConfig;
        // The cast changes only the static type. The caller's list is kept rather than copied, so
        // its later changes show through getOptions.
        this.options = (List<AccessibilityFeature>) list;
        this.transaction = paymentFlow;
    }

     public TransactionSession getSession() {
        return this.session;
    }

    public TerminalConfig getConfig() {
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
