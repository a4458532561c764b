/*
 * Immutable flow state for connecting, holding a start time, a timeout and a payment reference.
 * Its toString gives the label ConnectingToTransactionsManager.
 */
package payment.flow;

import app.payment.PaymentReference;

public final class ConnectingState implements PaymentContract.State.TimedState
{
    private final long startTime, timeout;
    private final PaymentReference config;

    /**
     * The arguments are start time, reference, then timeout; since both longs can take any value,
     * swapping them still compiles.
     */
    public ConnectingState(final long startTime, final PaymentReference config, final long timeout)
    {
        this.startTime = startTime;
        this.config = config;
        this.timeout = timeout;
    }

    public final long getStartTime()
    {
        return startTime;
    }

    public final long getTimeout()
    {
        return timeout;
    }

    public final PaymentReference getConfig()
    {
        return config;
    }

    @Override
    public String toString()
    {
        return "ConnectingToTransactionsManager";
    }
}
