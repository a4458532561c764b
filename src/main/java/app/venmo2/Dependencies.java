package app.venmo2;

import app.payment.qr.Config;

import app.connection.TransactionMachine;

/**
 * Holds a TransactionMachine and a Config together. Neither field has an accessor.
 */
public final class Dependencies {

    private final TransactionMachine primary;
    private final Config secondary;

    public Dependencies(TransactionMachine primary, Config secondary) {
        this.primary= primary;
        this.secondary= secondary;
    }

}
