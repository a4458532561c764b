/*
 * Failure state that holds a Failure2 error along with the session, terminal info and flow; the
 * screens treat it as Loading and Failed.
 */
package payment.flow;

import app.payment.PaymentFlow;
import app.payment.TerminalInfo;
import app.payment.TransactionConfig;
import app.backend.Failure2;

public final class UpdateFailedState implements PaymentStateMachine.State.UpdateFailed, TransactionTracker.HasTransaction, PaymentContract.State.Loading, PaymentContract.Failed {
    private final TransactionConfig session;
    private final TerminalInfo config;
    private final Failure2 error;

    private final PaymentFlow transaction;

    public final Failure2 getError() {
        return this.error;
    }

     public PaymentFlow getTransaction() {
        return this.transaction;
    }

    public UpdateFailedState(TransactionConfig session, TerminalInfo terminalConfig, Failure2 error, PaymentFlow transaction) {
        this.session = session;
        this.config = terminalConfig;
        this.error = error;
        this.transaction = transaction;
    }

     public String toString() {
        // Embeds the error's own toString; for example, an error that prints as X gives
        // UpdateFailed[X], and a null error prints UpdateFailed[null].
        return "UpdateFailed[" + getError() + "]";
    }
}
