package connection;

/** A USB link to a card reader that cannot be opened, written or read. */
public class ConnectionException extends Exception {
    public ConnectionException(final String message) {
        super(message);
    }
}
