/*
 * Immutable waiting state asking for a signature; the same object also serves as the signature
 * request event. It holds the reader config and terminal, the signature requirement, the selected
 * application and the PaymentFlow; toString gives RequireSignature.
 */
package payment.flow;

import app.payment.PaymentFlow;
import app.payment.SelectedApplication;
import app.payment.SignatureRequirement;
import app.payment.TerminalInfo;
import app.payment.TransactionConfig;

public final class RequireSignatureState implements PaymentContract.State.SignatureAction, PaymentStore.HasTransaction, PaymentContract.State.Signature, PaymentContract.Event.SignatureRequest, PaymentContract.State.Waiting
{
    private final TransactionConfig reader;
    private final TerminalInfo terminal;
    private final PaymentFlow transaction;
    private final SignatureRequirement signatureConfig;
    private final SelectedApplication signatureRequest;

    /**
     * The requirement comes before the selected application and the transaction comes last; these
     * types differ, so a wrong order fails to compile.
     */
    public RequireSignatureState(final TransactionConfig reader,
                                 final TerminalInfo terminal,
                                 final SignatureRequirement signatureConfig,
                                 final SelectedApplication signatureRequest,
                                 final PaymentFlow transaction)
    {
        this.reader = reader;
        this.terminal = terminal;
        this.signatureConfig = signatureConfig;
        this.signatureRequest = signatureRequest;
        this.transaction = transaction;
    }

    @Override
    public TransactionConfig getReader()
    {
        return reader;
    }

    @Override
    public TerminalInfo getTerminal()
    {
        return terminal;
    }

    /**
     * {@link PaymentStore.HasTransaction#getTransaction()}
     */
    @Override
    public PaymentFlow getTransaction()
    {
        return transaction;
    }

    @Override
    public String toString()
    {
        return "RequireSignature";
    }

    /**
     * Returns the SelectedApplication given at construction, not a separate request object.
     */
    @Override
    public SelectedApplication getSignatureRequest()
    {
        return signatureRequest;
    }


    /**
     * Returns the SignatureRequirement given at construction.
     */
    @Override
    public SignatureRequirement getSignatureConfig()
    {
        return signatureConfig;
    }
}
