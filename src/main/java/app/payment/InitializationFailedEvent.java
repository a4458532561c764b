package app.payment;

/**
 * A transaction whose initialisation on the reader failed
 * (app.statemachine.ReaderState.BaseState.TransactionInitializationFailed).
 */
public interface InitializationFailedEvent extends TransactionEvent2 {
}
