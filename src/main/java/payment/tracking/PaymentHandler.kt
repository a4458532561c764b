/*
 * Maps the QR-code connection machine's state changes to tracker calls and to the timing in
 * PaymentDetails. Entering FetchingUrlState starts the timer, and CompletedState or FailedState
 * ends it with a success or a failure.
 */
package payment.tracking

import app.connection.ConnectionMachine.ConnectionEvent
import app.connection.ConnectionMachine.ConnectionState
import app.connection.PaymentFailure

/**
 * Tracks one QR-code transaction from its state changes (the transaction machine's
 * [TransitionListener]): each step it enters goes to [tracker], its start and end to [details].
 */
internal class PaymentHandler(
    private val tracker: QrTracker,
    private val details: PaymentDetails
) : TransitionListener {

    override fun onTransition(oldState: ConnectionState, newState: ConnectionState, event: ConnectionEvent) {
        // Only a change of state class counts, so going from FetchingUrlState to FetchingUrlState
        // tracks nothing and cannot restart the timer.
        if (oldState::class == newState::class) return
        when (newState) {
            is ConnectionState.FetchingUrlState -> {
                tracker.trackInitializing()
                details.started()
            }
            is ConnectionState.HasSocketState.ScannedState -> tracker.trackQrCodeScanned()
            is ConnectionState.FetchingResultState -> tracker.trackPaymentAckStarted()
            is ConnectionState.CompletedState -> {
                tracker.trackPaymentConfirmed()
                tracker.trackPaymentInfo(newState.result.type)
                details.completed()
            }
            is ConnectionState.FailedState -> {
                // Amounts outside the limits get their own tracker events instead of
                // trackPaymentFailure, but every failure still reaches details.failed.
                when (newState.reason) {
                    is PaymentFailure.BelowMinimum -> tracker.trackAmountBelowMinimum()
                    is PaymentFailure.AboveMaximum -> tracker.trackAmountAboveMaximum()
                    else -> tracker.trackPaymentFailure(newState.reason)
                }
                // PaymentDetails sends nothing if the payment never started, and it resets its
                // start time after sending, so a second end is dropped.
                details.failed(newState.reason)
            }
            else -> Unit
        }
    }

    companion object
}

internal object PaymentHandlerFactory {
    fun create(handler: PaymentHandler.Companion, tracker: QrTracker, details: PaymentDetails): TransitionListener =
        PaymentHandler(tracker, details)
}
