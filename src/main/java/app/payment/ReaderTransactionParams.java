/*
 * Immutable Transaction whose overrides return the values given to the constructor, with no logic
 * of its own.
 */
package app.payment;

import java.util.UUID;

public final class ReaderTransactionParams extends Transaction {

    private final UUID id;
    private final long amount;
    private final PaymentReference amountInfo;
    private final Setting settings;
    private final boolean cardless;
    private final boolean pinless;
    private final boolean manual;
    private final CommandOutcome options;

    @Override
    public final CommandOutcome getCardReaderMode() {
        return this.options;
    }

    @Override
    public final long getAmount() {
        return this.amount;
    }

    @Override
    public final Setting getReaderMode() {
        return this.settings;
    }

    @Override
    public final UUID getId() {
        return this.id;
    }

    @Override
    public final PaymentReference getAmountDetails() {
        return this.amountInfo;
    }

    /**
     * Returns the constructor's fifth argument, which is stored as cardless.
     */
    @Override
    public final boolean isCardPresent() {
        return this.cardless;
    }

    /**
     * Returns the constructor's seventh argument, which is stored as manual.
     */
    @Override
    public final boolean isOnline() {
        return this.manual;
    }

    /**
     * Returns the constructor's sixth argument, which is stored as pinless; callers must pass the
     * three flags in constructor order, which differs from the order of these getters.
     */
    @Override
    public final boolean isSignatureRequired() {
        return this.pinless;
    }

    /**
     * No argument is checked, so null references are stored and returned as given.
     */
    public ReaderTransactionParams(UUID id, long amount, PaymentReference amountInfo, Setting settings, boolean cardless, boolean pinless, boolean manual, CommandOutcome options) {
        this.id = id;
        this.amount = amount;
        this.amountInfo = amountInfo;
        this.settings = settings;
        this.cardless = cardless;
        this.pinless = pinless;
        this.manual = manual;
        this.options = options;
    }
}
