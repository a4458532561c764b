package app.payment;

import card.reader.Command;
import java.util.UUID;

/**
 * Command carrying a session id and a PaymentError, which getState returns.
 */
public final class ReaderContext implements Command {
    private final PaymentError state;
    public final UUID getSessionId() {
        return sessionId;
    }

    private final UUID sessionId;
    public ReaderContext(UUID p1, PaymentError p2) {
        
        sessionId = p1;
        state = p2;
    }
    public final PaymentError getState() {
        return state;
    }
}
