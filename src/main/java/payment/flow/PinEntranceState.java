/*
 * Immutable waiting state for PIN entry on the reader. It holds whether the read is contactless,
 * the PIN count, whether bypass may be shown, and the reader config, terminal and PaymentFlow
 * shared by the flow states; toString gives PinEntrance.
 */
package payment.flow;

import app.payment.PaymentFlow;
import app.payment.TerminalInfo;
import app.payment.TransactionConfig;

public final class PinEntranceState implements PaymentContract.State.PinEntranceAction, PaymentStore.HasTransaction, PaymentContract.State.PinEntry, PaymentContract.State.Waiting
{
    private final boolean contactless;
    private final int pinRetries;
    private final TransactionConfig reader;
    private final TerminalInfo terminal;
    private final PaymentFlow transaction;
    private final boolean canBypass;

    /**
     * Two booleans sit at the ends of the argument list, contactless first and canBypass last;
     * swapping them still compiles but inverts both flags.
     */
    public PinEntranceState(final boolean contactless,
                            final int pinRetries,
                            final TransactionConfig reader,
                            final TerminalInfo terminal,
                            final PaymentFlow transaction,
                            final boolean canBypass)
    {
        this.contactless = contactless;
        // One value serves both getPinRetries and getEnteredDigits, so both getters always return
        // the same number.
        this.pinRetries = pinRetries;
        this.reader = reader;
        this.terminal = terminal;
        this.transaction = transaction;
        this.canBypass = canBypass;
    }

    @Override
    public TransactionConfig getReader()
    {
        return reader;
    }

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

    /**
     * {@link PaymentContract.State.PinEntranceAction#getPinRetries()}
     */
    @Override
    public int getPinRetries()
    {
        return pinRetries;
    }

    @Override
    public String toString()
    {
        return "PinEntrance";
    }

    @Override
    public boolean isContactless()
    {
        return contactless;
    }

    /**
     * Returns the same object as getReader.
     */
    public TransactionConfig getTransactionConfig() {
        return this.reader;
    }

    /**
     * The flow counts the PIN digits entered on the reader in its attempts (PaymentFlow's
     * PinEntrance), which this state holds as pinRetries.
     */
    @Override
    public int getEnteredDigits() {
        return pinRetries;
    }

    @Override
    public boolean getPinBypassVisible() {
        // Reports the canBypass value given at construction, without changing it.
        return canBypass;
    }
}
