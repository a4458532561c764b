/*
 * Immutable waiting state offering the card's application ids for a choice. It also holds the
 * transaction config, the terminal info, the card read method and the running PaymentFlow, and
 * toString gives PaymentAppsList.
 */
package payment.flow;

import java.util.List;

import app.payment.CardReadMethod;
import app.payment.PaymentFlow;
import app.payment.TerminalInfo;
import app.payment.TransactionConfig;

public final class PaymentAppsListState implements PaymentContract.State.AppsListAction, PaymentStore.HasTransaction, PaymentContract.State.ReaderPromptRetry, PaymentContract.State.Waiting
{
    private final TransactionConfig reader;
    private final TerminalInfo terminal;
    private final CardReadMethod appsConfig;
    /**
     * The list is stored as given, not copied, so a later change to the caller's list shows up
     * through getAppIds.
     */
    private final List<String> appIds;
    private final PaymentFlow transaction;

    public PaymentAppsListState(final TransactionConfig reader,
                                final TerminalInfo terminal,
                                final CardReadMethod appsConfig,
                                final List<String> appIds,
                                final PaymentFlow transaction)
    {
        this.reader = reader;
        this.terminal = terminal;
        this.appsConfig = appsConfig;
        this.appIds = appIds;
        this.transaction = transaction;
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
     * Returns the card read method, not the transaction config; that one comes from getReader.
     */
    public CardReadMethod getConfig()
    {
        return appsConfig;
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
     * {@link PaymentContract.State.AppsListAction#getAppIds()}
     */
    @Override
    public List<String> getAppIds()
    {
        return appIds;
    }

    @Override
    public String toString()
    {
        return "PaymentAppsList";
    }
}
