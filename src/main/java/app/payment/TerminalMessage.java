package app.payment;

/**
 * Adds no members of its own to TransactionEvent2.GratuityPrompt; it matters only as a type.
 */
public interface TerminalMessage extends TransactionEvent2.GratuityPrompt {
}
