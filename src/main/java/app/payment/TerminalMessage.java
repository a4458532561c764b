package app.payment;

/**
 * Adds no members of its own to Event.GratuityPrompt; it matters only as a type.
 */
public interface TerminalMessage extends Event.GratuityPrompt {
}
