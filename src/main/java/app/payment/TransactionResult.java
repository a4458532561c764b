/*
 * Command pairing a UUID with a PaymentError; getAmount returns that PaymentError as it was passed
 * to the constructor.
 */
package app.payment;

import card.reader.Command;
import java.util.UUID;

public final class TransactionResult implements Command {

    private final UUID id;
    private final PaymentError amount;

    public TransactionResult(UUID id, PaymentError amount) {
        this.id = id;
        this.amount = amount;
    }

    public final UUID getId() {
        return this.id;
    }

    public final PaymentError getAmount() {
        return this.amount;
    }
}
