package payment.flow;

import app.payment.PaymentFlow;
import app.payment.TerminalConfig;
import app.payment.TransactionSession;

/**
 * Only the flow has a getter. Session and config are stored without accessors, and toString prints
 * just the name.
 */
public final class UploadingSignatureState implements PaymentStateMachine.State.UploadingSignature, TransactionTracker.HasTransaction {

    private final TransactionSession session;
    private final PaymentFlow transaction;
    private final TerminalConfig config;

     public PaymentFlow getTransaction() {
        return this.transaction;
    }

    public UploadingSignatureState(TransactionSession transactionSession, TerminalConfig terminalConfig, PaymentFlow paymentFlow) {
        this.session = transactionSession;
        this.config = terminalConfig;
        this.transaction = paymentFlow;
    }

     public String toString() {
        return "UploadingSignature";
    }
}
