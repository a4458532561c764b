package payment;

import app.model.Envelope;
import java.util.List;

/**
 * Represents a message carrying an additional code.
 */
public final class ExtendedMessage extends Envelope {
    /**
     * Code of the extended message.
     */
    public int code;

    /**
     * Constructs an extended message.
     * 
     * @param msg the message content.
     * @param errors the response codes to associate to the message.
     * @param code a message identifier to recognize it among others.
     */
    public ExtendedMessage(String msg, List<Integer> errors, int code) {
        super(msg, errors);
        // Kept only here; the Envelope part receives just the text and the error list.
        this.code = code;
    }
}
