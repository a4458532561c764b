/*
 * Immutable loading state for a reader update in progress. It keeps a progress number with the
 * reader config, the terminal and the PaymentFlow, and toString includes the progress, for example
 * ReaderUpdating[42].
 */
package payment.flow;

import app.payment.PaymentFlow;
import app.payment.TerminalInfo;
import app.payment.TransactionConfig;

public final class ReaderUpdatingState implements PaymentContract.State.UpdatingAction, PaymentStore.HasTransaction, PaymentContract.State.Loading, PaymentContract.State.Starting
{
    private final TransactionConfig reader;
    private final TerminalInfo terminal;
    private final int progress;
    private final PaymentFlow transaction;

    public ReaderUpdatingState(final TransactionConfig reader,
                               final TerminalInfo terminal,
                               final int progress,
                               final PaymentFlow transaction)
    {
        this.reader = reader;
        this.terminal = terminal;
        // Stored as passed in, with no range check, so any int, including a negative one, reaches
        // getProgress and toString.
        this.progress = progress;
        this.transaction = transaction;
    }

    public int getProgress()
    {
        return progress;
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
        return "ReaderUpdating[" + getProgress() + ']';
    }
}
