/*
 * Immutable authentication state, and also an event, reporting that requirements were denied. It
 * holds the list of requirements, a Transaction passed in as the denial reason, and the
 * PaymentFlow; toString gives RequirementsDenied.
 */
package payment.flow;

import java.util.List;

import app.payment.PaymentFlow;
import app.payment.Transaction;
import card.reader.Requirement;

public final class RequirementsDeniedState implements PaymentContract.State.RequirementsAction, PaymentStore.HasTransaction, PaymentContract.State.Authentication, PaymentContract.Event.Requirements
{
    private final List<Requirement> requirements;
    private final Transaction denialReason;
    private final PaymentFlow transaction;

    public RequirementsDeniedState(final List<? extends Requirement> requirements,
                                   final Transaction denialReason,
                                   final PaymentFlow transaction)
    {
        // The wildcard list is stored as given under a narrower type, without a copy; callers read
        // it through getRequirements.
        this.requirements = (List<Requirement>)requirements;
        // The denial reason is kept only as a field; no getter here returns it.
        this.denialReason = denialReason;
        this.transaction = transaction;
    }

    /**
     * {@link PaymentContract.State.RequirementsAction#getRequirements()}
     */
    @Override
    public List<Requirement> getRequirements()
    {
        return requirements;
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
        return "RequirementsDenied";
    }
}
