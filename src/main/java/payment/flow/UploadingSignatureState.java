/*
 * Uploading-signature state that keeps the session, terminal info and flow but exposes only the
 * flow; the screens see it as Loading and Waiting, and toString gives the fixed name.
 */
package payment.flow;

import app.payment.PaymentFlow;
import app.payment.TerminalInfo;
import app.payment.TransactionConfig;

public final class UploadingSignatureState implements PaymentStateMachine.State.UploadingSignature, TransactionTracker.HasTransaction, PaymentContract.State.Loading, PaymentContract.State.Waiting {

    private final TransactionConfig session;
    private final PaymentFlow transaction;
    private final TerminalInfo config;

     public PaymentFlow getTransaction() {
        return this.transaction;
    }

    public UploadingSignatureState(TransactionConfig transactionSession, TerminalInfo terminalConfig, PaymentFlow paymentFlow) {
        this.session = transactionSession;
        this.config = terminalConfig;
        this.transaction = paymentFlow;
    }

     public String toString() {
        return "UploadingSignature";
    }
}
