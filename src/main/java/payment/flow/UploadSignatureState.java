/*
 * State that holds what a signature upload needs: a TierTable kept as the signature holder, the
 * signature requirement, the selected application, the session, the terminal info and the payment
 * flow. The screens treat it as Loading and Waiting. Every field has a getter, so whatever
 * consumes this state reads each value directly, and toString gives the fixed name.
 */
package payment.flow;

import app.payment.PaymentFlow;
import app.payment.SelectedApplication;
import app.payment.SignatureRequirement;
import app.payment.TerminalInfo;
import app.payment.TierTable;
import app.payment.TransactionConfig;

public final class UploadSignatureState implements PaymentStateMachine.State.UploadSignature, TransactionTracker.HasTransaction, PaymentContract.State.Loading, PaymentContract.State.Waiting {
    private final TransactionConfig session;
    private final SelectedApplication selectedApplication;
    private final SignatureRequirement signatureRequirement;
    private final PaymentFlow transaction;
    private final TerminalInfo config;
    private final TierTable signatureHolder;

     public TransactionConfig getSession() {
        return this.session;
    }

    public TerminalInfo getConfig() {
        return this.config;
    }

    public final TierTable getSignatureHolder() {
        return this.signatureHolder;
    }

     public PaymentFlow getTransaction() {
        return this.transaction;
    }

    /**
     * The TierTable comes first in the argument list but is stored as signatureHolder; the
     * remaining arguments each fill the field of the matching role, with the flow last.
     */
    public UploadSignatureState(TierTable tierTable, TransactionConfig session, TerminalInfo terminalConfig, SignatureRequirement requirement, SelectedApplication selectedApplication, PaymentFlow paymentFlow) {
        this.signatureHolder = tierTable;
        this.session = session;
        this.config = terminalConfig;
        this.signatureRequirement = requirement;
        this.selectedApplication = selectedApplication;
        this.transaction = paymentFlow;
    }

     public String toString() {
        return "UploadSignature";
    }

    public SelectedApplication getSelectedApplication() {
        return this.selectedApplication;
    }

    public SignatureRequirement getSignatureRequirement() {
        return this.signatureRequirement;
    }
}
