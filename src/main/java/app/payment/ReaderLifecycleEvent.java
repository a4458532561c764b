package app.payment;

/**
 * Adds no members of its own to Event.Declined2; it matters only as a type.
 */
public interface ReaderLifecycleEvent extends Event.Declined2 {
}
