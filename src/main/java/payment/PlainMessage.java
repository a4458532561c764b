package payment;

import app.messages.Listener;

/**
 * Listener with no members of its own.
 */
public final class PlainMessage implements Listener {
}
