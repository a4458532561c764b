/*
 * Immutable loading state shown while the reader reboots. It keeps the reader config, the terminal
 * and the PaymentFlow, exposes the transaction through HasTransaction, and toString gives
 * ReaderRebooting.
 */
package payment.flow;

import app.payment.PaymentFlow;
import app.payment.TerminalInfo;
import app.payment.TransactionConfig;

public final class ReaderRebootingState implements PaymentContract.State.RebootAction, PaymentStore.HasTransaction, PaymentContract.State.Loading, PaymentContract.State.Starting
{
    private final TransactionConfig reader;
    private final TerminalInfo terminal;
    private final PaymentFlow transaction;

    /**
     * All three references are stored as given; nothing is checked for null here.
     */
    public ReaderRebootingState(final TransactionConfig reader,
                                final TerminalInfo terminal,
                                final PaymentFlow transaction)
    {
        this.reader = reader;
        this.terminal = terminal;
        this.transaction = transaction;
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
        return "ReaderRebooting";
    }
}
