/*
 * Reader Command carrying a session UUID and a PaymentError state. Both are stored as given,
 * without null checks, and never change.
 */
package app.payment;

import card.reader.Command;
import java.util.UUID;

public final class ReaderContext implements Command {
    private final PaymentError state;
    public final UUID getSessionId() {
        return sessionId;
    }

    private final UUID sessionId;
    public ReaderContext(UUID sessionId, PaymentError error) {
        
        this.sessionId = sessionId;
        state = error;
    }
    public final PaymentError getState() {
        return state;
    }
}
