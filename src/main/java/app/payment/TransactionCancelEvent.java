/*
 * Command pairing a UUID with a PaymentError; both are stored as given, and getRequest returns the
 * PaymentError.
 */
package app.payment;

import card.reader.Command;
import java.util.UUID;

public final class TransactionCancelEvent implements Command {

    private final UUID id;
    private final PaymentError request;

    public TransactionCancelEvent(UUID id, PaymentError request) {
        this.id = id;
        this.request = request;
    }

    public final UUID getId() {
        return this.id;
    }

    public final PaymentError getRequest() {
        return this.request;
    }
}
