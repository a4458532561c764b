/*
 * Immutable starting state for reserving a reader by its tag, together with the transaction config
 * and the PaymentFlow. The tag is shown in toString, so the tag r1 gives ReservingReader[r1] and a
 * null tag gives ReservingReader[null].
 */
package payment.flow;

import app.payment.PaymentFlow;
import app.payment.TransactionConfig;

public final class ReservingReaderState implements PaymentContract.State, PaymentContract.ReaderTagAware, PaymentStore.HasTransaction, PaymentContract.State.Searching, PaymentContract.State.Starting
{
    private final String tag;
    private final TransactionConfig reader;
    private final PaymentFlow transaction;

    public ReservingReaderState(final String tag, final TransactionConfig reader, final PaymentFlow transaction)
    {
        this.tag = tag;
        this.reader = reader;
        this.transaction = transaction;
    }

    public String getReaderTag()
    {
        return tag;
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
        return "ReservingReader[" + getReaderTag() + ']';
    }
}
