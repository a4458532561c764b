/*
 * Command carrying only a UUID, stored as given and returned by getId.
 */
package app.payment;

import card.reader.Command;
import java.util.UUID;

public final class TransactionId implements Command {

    private final UUID id;

    public TransactionId(UUID id) {
        this.id = id;
    }

    public final UUID getId() {
        return this.id;
    }
}
