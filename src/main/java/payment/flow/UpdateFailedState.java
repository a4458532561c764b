package payment.flow;

import app.payment.PaymentFlow;
import app.payment.TerminalConfig;
import app.payment.TransactionSession;
import errors.Failure;

public final class UpdateFailedState implements PaymentStateMachine.State.UpdateFailed, TransactionTracker.HasTransaction {
    private final TransactionSession session;
    private final TerminalConfig config;
    private final Failure error;

    private final PaymentFlow transaction;

    public final Failure getError() {
        return this.error;
    }

     public PaymentFlow getTransaction() {
        return this.transaction;
    }

    /**
     * The failure comes third, before the flow, in the arguments.
     */
    public UpdateFailedState(TransactionSession session, TerminalConfig terminalConfig, Failure error, PaymentFlow transaction) {
        this.session = session;
        this.config = terminalConfig;
        this.error = error;
        this.transaction = transaction;
    }

     public String toString() {
        // The error is joined by string concatenation, so a null error prints UpdateFailed[null]
        // and nothing throws.
        return "UpdateFailed[" + getError() + "]";
    }
}
