/*
 * Immutable approved-payment state that holds the session, terminal info and payment flow, though
 * only the flow has a getter. It acts both as an icon-animation state and as an icon-animation
 * event, and the screens see it as Done. toString prints the fixed name.
 */
package payment.flow;

import app.payment.PaymentFlow;
import app.payment.TerminalInfo;
import app.payment.TransactionConfig;

public final class ApprovedState implements PaymentStateMachine.State, TransactionTracker.HasTransaction, PaymentContract.State.IconAnimation, PaymentContract.Event.IconAnimation, PaymentContract.State.Done {
    private final TransactionConfig session;
    private final TerminalInfo config;
    private final PaymentFlow transaction;

    public ApprovedState(TransactionConfig session, TerminalInfo terminalConfig, PaymentFlow transaction) {
        this.session = session;
        this.config = terminalConfig;
        this.transaction = transaction;
    }

    public PaymentFlow getTransaction() {
        return this.transaction;
    }

     public String toString() {
        return "Approved";
    }
}
