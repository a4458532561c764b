/*
 * State for configuring an accessibility feature. It carries the chosen feature and the list of
 * configs to choose from, together with the session, terminal info and flow, and the screens see
 * it as Starting. Getters exist for the session, terminal info and flow; the feature and list have
 * none here.
 */
package payment.flow;

import app.payment.PaymentFlow;
import app.payment.TerminalInfo;
import app.payment.TransactionConfig;
import card.reader.AccessibilityConfig;
import card.reader.AccessibilityFeature;

import java.util.List;

public final class ConfigureAccessibilityModeState implements PaymentStateMachine.State.ConfigureAccessibilityMode, TransactionTracker.HasTransaction, PaymentContract.State.Starting {
    private final List<AccessibilityConfig> options;
    private final PaymentFlow transaction;
    private final AccessibilityFeature option;
    private final TransactionConfig session;
    private final TerminalInfo config;


    public ConfigureAccessibilityModeState(TransactionConfig transactionSession, TerminalInfo terminalConfig, AccessibilityFeature accessibilityFeature, PaymentFlow paymentFlow, List<? extends AccessibilityConfig> list) {
        this.session = transactionSession;
        this.config = terminalConfig;
        this.option = accessibilityFeature;
        this.transaction = paymentFlow;
        // The unchecked cast stores the caller's list itself, not a copy, so later changes to that
        // list show up here; reading its elements as AccessibilityConfig works for a list of any
        // subtype.
        this.options = (List<AccessibilityConfig>) list;
    }

     public TransactionConfig getSession() {
        return this.session;
    }

    public TerminalInfo getConfig() {
        return this.config;
    }

     public PaymentFlow getTransaction() {
        return this.transaction;
    }

     public String toString() {
        return "ConfigureAccessibilityMode";
    }
}
