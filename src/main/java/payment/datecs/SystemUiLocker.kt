package payment.datecs

import app.payment.PaymentSession
import app.scheduler.Scheduler
import app.state2.StateListener

/**
 * Locks the Touch terminal's system UI while the payment session has a payment: the reader is told
 * it is connected when the first payment starts and disconnected when the session empties again.
 */
class SystemUiLocker(private val callbacks: ReaderCallbacks, private val scheduler: Scheduler) {

    private var locked = false

    private val listener = StateListener<PaymentSession.SessionState> { state ->
        val lock = state is PaymentSession.SessionState.ActiveSessionState
        if (lock != locked) {
            locked = lock
            if (lock) callbacks.onConnected() else callbacks.onDisconnected()
        }
    }

    fun bind(session: PaymentSession) {
        session.state.addListener(listener, scheduler)
    }
}
