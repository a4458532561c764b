/*
 * State holding one chosen accessibility config for a feature, along with the session, terminal
 * info and flow; the screens treat it as Starting. Only the config and the flow have getters, and
 * toString gives the fixed name.
 */
package payment.flow;

import app.payment.PaymentFlow;
import app.payment.TerminalInfo;
import app.payment.TransactionConfig;
import card.reader.AccessibilityConfig;
import card.reader.AccessibilityFeature;

public final class ConfiguringAccessibilityModeState implements PaymentStateMachine.State, TransactionTracker.HasTransaction, PaymentContract.State.Starting {
    private final AccessibilityFeature option;
    private final PaymentFlow transaction;
    private final TransactionConfig session;
    private final TerminalInfo config;
    private final AccessibilityConfig accessibilityOption;

    public final AccessibilityConfig getAccessibilityOption() {
        return this.accessibilityOption;
    }

     public PaymentFlow getTransaction() {
        return this.transaction;
    }

    /**
     * The argument order differs from the field order: the feature comes before the config, and
     * the flow comes last.
     */
    public ConfiguringAccessibilityModeState(TransactionConfig transactionSession, TerminalInfo terminalConfig, AccessibilityFeature accessibilityFeature, AccessibilityConfig accessibilityConfig, PaymentFlow paymentFlow) {
        this.session = transactionSession;
        this.config = terminalConfig;
        this.option = accessibilityFeature;
        this.accessibilityOption = accessibilityConfig;
        this.transaction = paymentFlow;
    }

     public String toString() {
        return "ConfiguringAccessibilityMode";
    }
}
