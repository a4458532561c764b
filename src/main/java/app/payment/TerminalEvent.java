package app.payment;

/**
 * Adds no members of its own to Event.Closed; it matters only as a type.
 */
public interface TerminalEvent extends Event.Closed {
}
