package app.payment;

/**
 * Adds no members of its own to TransactionEvent2.Prompt; it matters only as a type.
 */
public interface TerminalSignal extends TransactionEvent2.Prompt {
}
