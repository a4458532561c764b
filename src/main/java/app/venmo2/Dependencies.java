package app.venmo2;

import app.payment.qr.Config;

import app.connection.QrcTransactionManagerInternal;

/**
 * Holds a TransactionMachine and a Config together. Neither field has an accessor.
 */
public final class Dependencies {

    private final QrcTransactionManagerInternal primary;
    private final Config secondary;

    public Dependencies(QrcTransactionManagerInternal primary, Config secondary) {
        this.primary= primary;
        this.secondary= secondary;
    }

}
