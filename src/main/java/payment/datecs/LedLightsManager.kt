package payment.datecs

import app.payment.PaymentSession
import app.scheduler.Scheduler
import app.state2.StateListener

/**
 * Turns the Touch terminal's reader LEDs on while the payment session has a payment and off when
 * it empties again.
 */
class LedLightsManager(private val setEnabled: (Boolean) -> Unit, private val scheduler: Scheduler) {

    private var enabled: Boolean? = null

    private val listener = StateListener<PaymentSession.SessionState> { state ->
        val on = state is PaymentSession.SessionState.ActiveSessionState
        if (on != enabled) {
            enabled = on
            setEnabled(on)
        }
    }

    fun attach(session: PaymentSession) {
        session.state.addListener(listener, scheduler)
    }
}
