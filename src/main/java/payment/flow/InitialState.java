/*
 * Shared idle starting state with no data; use INSTANCE, because the private constructor prevents
 * creating other instances.
 */
package payment.flow;

public final class InitialState implements PaymentContract.State.InitialAction, PaymentContract.State.Idle
{
    public static final payment.flow.InitialState INSTANCE = new payment.flow.InitialState();

    private InitialState()
    {

    }

    @Override
    public String toString()
    {
        return "Initial";
    }
}
