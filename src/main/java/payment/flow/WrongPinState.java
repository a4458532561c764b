/*
 * Immutable waiting state after a wrong PIN. It keeps a bypass flag, a fallback flag, the reader
 * config, the terminal and the PaymentFlow, and toString gives WrongPinEntered.
 */
package payment.flow;

import app.payment.PaymentFlow;
import app.payment.TerminalInfo;
import app.payment.TransactionConfig;

public final class WrongPinState implements PaymentContract.State.WrongPinAction, PaymentStore.HasTransaction, PaymentContract.State.Waiting
{
    private final boolean pinBypassed, fallback;
    private final TransactionConfig reader;
    private final TerminalInfo terminal;
    private final PaymentFlow transaction;

    /**
     * The first two arguments are both booleans, pinBypassed before fallback; swapping them still
     * compiles. Only the transaction is returned by a getter here.
     */
    public WrongPinState(final boolean pinBypassed,
                         final boolean fallback,
                         final TransactionConfig reader,
                         final TerminalInfo terminal,
                         final PaymentFlow transaction)
    {
        this.pinBypassed = pinBypassed;
        this.fallback = fallback;
        this.reader = reader;
        this.terminal = terminal;
        this.transaction = transaction;
    }

    @Override
    public PaymentFlow getTransaction()
    {
        return transaction;
    }

    @Override
    public String toString()
    {
        return "WrongPinEntered";
    }
}
