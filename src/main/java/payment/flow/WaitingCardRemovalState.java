/*
 * State with the same fields and screen roles as ApprovedState: it stores the session, terminal
 * info and flow, only the flow is readable, it serves as both an icon-animation state and an
 * icon-animation event, and the screens see it as Done.
 */
package payment.flow;

import app.payment.PaymentFlow;
import app.payment.TerminalInfo;
import app.payment.TransactionConfig;

public final class WaitingCardRemovalState implements PaymentStateMachine.State.WaitingCardRemoval, TransactionTracker.HasTransaction, PaymentContract.State.IconAnimation, PaymentContract.Event.IconAnimation, PaymentContract.State.Done {
    private final TransactionConfig session;
    private final TerminalInfo config;
    private final PaymentFlow transaction;

     public PaymentFlow getTransaction() {
        return this.transaction;
    }

    public WaitingCardRemovalState(TransactionConfig transactionSession, TerminalInfo terminalConfig, PaymentFlow paymentFlow) {
        this.session = transactionSession;
        this.config = terminalConfig;
        this.transaction = paymentFlow;
    }

     public String toString() {
        return "WaitingCardRemoval";
    }
}
