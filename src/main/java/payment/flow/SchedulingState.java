/*
 * Immutable loading state for scheduling, holding a start time, a timeout and a payment reference,
 * with Loading and Starting markers; toString gives Scheduling.
 */
package payment.flow;

import app.payment.PaymentReference;

public final class SchedulingState implements PaymentContract.State.TimedState, PaymentContract.State.Loading, PaymentContract.State.Starting
{
    private final long startTime, timeout;
    private final PaymentReference config;

    /**
     * As in ConnectingState, the arguments are start time, reference, then timeout, and the longs
     * can be swapped without a compile error.
     */
    public SchedulingState(final long startTime, final PaymentReference config, final long timeout)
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
        return "Scheduling";
    }
}
