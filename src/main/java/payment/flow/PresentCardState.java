/*
 * Immutable ready state asking for a card to be presented. It keeps the reader config, the
 * terminal, a list of accessibility features and the PaymentFlow, and it works out once whether
 * that list has entries; toString gives PresentCard.
 */
package payment.flow;

import java.util.List;

import card.reader.AccessibilityFeature;
import app.payment.PaymentFlow;
import app.payment.TerminalInfo;
import app.payment.TransactionConfig;

public final class PresentCardState implements PaymentContract.State.PresentCardAction, PaymentStore.HasTransaction, PaymentContract.State.ReaderPrompt, PaymentContract.State.ReadyState, PaymentContract.State.Starting
{
    private final boolean hasCards;
    private final TransactionConfig reader;
    private final TerminalInfo terminal;
    private final List<AccessibilityFeature> cards;
    private final PaymentFlow transaction;

    public PresentCardState(final TransactionConfig reader,
                            final TerminalInfo terminal,
                            final List<? extends AccessibilityFeature> cards,
                            final PaymentFlow transaction)
    {
        this.reader = reader;
        this.terminal = terminal;
        // The wildcard list is stored as given under a narrower type; it is only read through
        // getCards.
        this.cards = (List<AccessibilityFeature>)cards;
        this.transaction = transaction;

        // Worked out once here; a null list throws NullPointerException, and an empty list gives
        // false.
        hasCards = ! cards.isEmpty();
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

    public final List<AccessibilityFeature> getCards()
    {
        return cards;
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
        return "PresentCard";
    }

    /**
     * Returns the same TransactionConfig as getReader.
     */
    public TransactionConfig getConfig() {
        return this.reader;
    }
}
