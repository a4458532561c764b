/*
 * AssertionError whose message names the rejected event and the simple class name of the current
 * state.
 */
package app.payment;

public final class InvalidActionError extends AssertionError {

    public InvalidActionError(PaymentFlow.PaymentState state, PaymentFlow.PaymentEvent event) {
        super( "Invalid action " + event + " in state " + state.getClass().getSimpleName());
    }
}
