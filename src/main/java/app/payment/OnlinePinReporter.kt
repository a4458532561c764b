/*
 * Tracks an analytics event when a reader's transaction moves into an online PIN request. For each
 * reader tag, an OnlinePinSession listens to screen states and maps each one to an OnlinePinState.
 * It pushes that state into a state flow whose change callback is mutate, and only a change into
 * OnlinePinRequested produces an event. Sessions are added and removed under the reporter lock,
 * and a repeated tag without an onError in between throws.
 */
package app.payment

import app.analytics.Analytics
import app.analytics.AnalyticsEvent
import app.payment.TransactionEvent2.AmountLimit
import app.scheduler.Scheduler
import app.state2.MutableStateFlow
import app.state2.StateListener
import card.reader.CardStatus
import card.reader.DatecsVersion
import card.reader.ReaderListener
import card.reader.ScreenState
import card.reader.StateMachine
import org.json.JSONObject

class OnlinePinReporter(private val analytics: Analytics, private val scheduler: Scheduler): ReaderListener {
    private val sessions = mutableMapOf<String, OnlinePinSession>()

    override fun onEvent(tag: String, version: DatecsVersion?, device: StateMachine?) {
        if (version == null || device == null) return
        val session = synchronized(this) {
            if (sessions.containsKey(tag)) throw AssertionError("Reader with tag '$tag' already registered")
            OnlinePinSession(device, analytics).also { sessions[tag] = it }
        }
        session.onEvent(scheduler)
    }

    override fun onError(tag: String) {
        val session = synchronized(this) {
            sessions.remove(tag)
        }
        session?.close()
    }

    class OnlinePinSession(private val model: StateMachine, private val analytics: Analytics) {
        /**
         * Starts at OnlinePinIdle, so the first AmountLimit seen after start counts as a
         * transition.
         */
        private val stateMachine: MutableStateFlow<OnlinePinState> = MutableStateFlow.create(OnlinePinState.OnlinePinIdle, ::mutate)

        private val listener = object : StateListener<ScreenState> {
            override fun onChanged(value: ScreenState) {
                // Every screen state other than AmountLimit collapses to OnlinePinIdle, so the
                // next AmountLimit counts as a new request.
                stateMachine.update { _ ->
                    (value as? AmountLimit)?.toOnlinePinState() ?: OnlinePinState.OnlinePinIdle
                }
            }
        }

        // Reports only the transition into the online PIN request
        internal fun mutate(prev: OnlinePinState, next: OnlinePinState) {
            when {
                // For the prev/next pairs Idle→Requested, Requested→Requested, Requested→Idle and
                // Idle→Requested, only the first and last are tracked.
                prev !is OnlinePinState.OnlinePinRequested && next is OnlinePinState.OnlinePinRequested ->
                    JSONObject().apply {
                        put("paymentSessionId", next.transaction.id)
                        put("sdkVersion", "1.30.1")
                        // The entryMode key is left out when the card status has no matching read
                        // method.
                        next.entryMode?.let { put("entryMode", it) }
                        reportRequestedPin(this)
                    }
            }
        }

        private fun reportRequestedPin(json: JSONObject) {
            analytics.track(AnalyticsEvent("Payments", "Card", "Payment", "RequestedOnlinePin", json))
        }

        fun AmountLimit.toOnlinePinState(): OnlinePinState {
            return OnlinePinState.OnlinePinRequested(transaction, reader.status.toEntryMode())
        }

        /**
         * Swiped, inserted and contactless reads map to Magstripe, Chip and Contactless; any other
         * status gives null.
         */
        fun CardStatus.toEntryMode(): CardReadMethod? = when(this) {
            CardStatus.CardSwiped -> CardReadMethod.Magstripe
            CardStatus.CardInserted -> CardReadMethod.Chip
            CardStatus.CtlsCardRead -> CardReadMethod.Contactless
            else -> null
        }

        fun onEvent(scheduler: Scheduler) = model.state.addListener(listener, scheduler)

        fun close() = model.state.removeListener(listener)
    }

    sealed class OnlinePinState {
        object OnlinePinIdle: OnlinePinState()

        class OnlinePinRequested(val transaction: TransactionConfig, val entryMode: CardReadMethod?): OnlinePinState()
    }
}
