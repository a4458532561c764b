package app.payment;

/**
 * Adds no members of its own to Event.Prompt; it matters only as a type.
 */
public interface TerminalSignal extends Event.Prompt {
}
