package app.payment;

/**
 * Adds no members of its own to Event.Attached; it matters only as a type.
 */
public interface ReaderCardEvent extends Event.Attached {
}
