/*
 * Flow state that carries the PaymentError that ended the payment. The same object acts as a
 * failed action, an error result, a failure event and a done state.
 */
package payment.flow;

import app.payment.PaymentError;

public final class FailedState implements PaymentContract.State.FailedAction, PaymentContract.State.ErrorResult, PaymentContract.Event.Failed, PaymentContract.State.Done
{
    private final PaymentError error;

    public FailedState(final PaymentError error)
    {
        this.error = error;
    }

    @Override
    public PaymentError getError()
    {
        return error;
    }

    @Override
    public String toString()
    {
        return "Failed";
    }
}
