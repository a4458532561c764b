/*
 * Immutable starting state for a reader that is switched off. It keeps the reader config, the
 * terminal and the PaymentFlow; the terminal can be read through either getter, and toString gives
 * ReaderIsSwitchedOff.
 */
package payment.flow;

import app.payment.PaymentFlow;
import app.payment.TerminalInfo;
import app.payment.TransactionConfig;

public final class ReaderSwitchedOffState implements PaymentContract.State.ReaderOffAction, PaymentStore.HasTransaction, PaymentContract.State.PowerOn, PaymentContract.State.Starting
{
    private final TransactionConfig reader;
    private final TerminalInfo terminal;
    private final PaymentFlow transaction;

    public ReaderSwitchedOffState(final TransactionConfig reader,
                                  final TerminalInfo terminal,
                                  final PaymentFlow transaction)
    {
        this.reader = reader;
        this.terminal = terminal;
        this.transaction = transaction;
    }

    /**
     * {@link PaymentContract.State.ReaderOffAction#getTerminal()}
     */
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
        return "ReaderIsSwitchedOff";
    }

    /**
     * Despite its name, this returns the TerminalInfo, the same object as getTerminal, and not the
     * TransactionConfig passed in as reader.
     */
    public TerminalInfo getReader() {
        return this.terminal;
    }
}
