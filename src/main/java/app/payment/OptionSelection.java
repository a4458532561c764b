/*
 * Command pairing a UUID with a Record.RecordBuilder; both are stored once in the constructor
 * without checks and returned by the getters.
 */
package app.payment;

import card.reader.Command;
import card.reader.Record;
import java.util.UUID;

public final class OptionSelection implements Command {

    private final UUID id;
    private final Record.RecordBuilder option;

    public OptionSelection(UUID id, Record.RecordBuilder option) {
        this.id = id;
        this.option = option;
    }

    public final Record.RecordBuilder getOption() {
        return this.option;
    }

    public final UUID getId() {
        return this.id;
    }
}
