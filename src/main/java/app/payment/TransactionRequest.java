/*
 * Command pairing a UUID with a TransactionInfo, set once in the constructor and returned
 * unchanged by getId and getRequest.
 */
package app.payment;

import card.reader.Command;
import java.util.UUID;

public final class TransactionRequest implements Command {

    private final UUID id;
    private final TransactionInfo request;

    public TransactionRequest(UUID id, TransactionInfo request) {
        this.id = id;
        this.request = request;
    }

    public final UUID getId() {
        return this.id;
    }

    public final TransactionInfo getRequest() {
        return this.request;
    }
}
