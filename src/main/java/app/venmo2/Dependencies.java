package app.venmo2;

import app.payment.qr.DismissTexts;

import app.connection.QrcTransactionManagerInternal;

/**
 * Holds a QR-code transaction manager and its activation manager together. Neither field has an accessor.
 */
public final class Dependencies {

    private final QrcTransactionManagerInternal primary;
    private final DismissTexts secondary;

    public Dependencies(QrcTransactionManagerInternal primary, DismissTexts secondary) {
        this.primary= primary;
        this.secondary= secondary;
    }

}
