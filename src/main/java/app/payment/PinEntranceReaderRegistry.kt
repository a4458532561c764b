/*
 * Reports a card-not-present abort to analytics for each registered reader. The registry keeps one
 * reporter per reader tag, created and subscribed when a reader reports its state machine, and
 * removed and unsubscribed on error. Each reporter folds amount-screen states into an Idle or
 * Aborted state, and the flow's change callback sends the analytics event when the state turns
 * Aborted.
 */
package app.payment

import app.analytics.Analytics
import app.analytics.AnalyticsEvent
import app.scheduler.Scheduler
import app.state2.MutableStateFlow
import app.state2.StateListener
import card.reader.CardStatus
import card.reader.DatecsVersion
import card.reader.ReaderListener
import card.reader.ScreenState
import card.reader.StateMachine
import org.json.JSONObject

class PinEntranceReaderRegistry(
    private val analytics: Analytics,
    private val scheduler: Scheduler
) : ReaderListener {
    private val readers = mutableMapOf<String, PinEntranceAnalyticsReporter>()

    override fun onEvent(tag: String, version: DatecsVersion?, stateMachine: StateMachine?) {
        if (version == null || stateMachine == null) return
        synchronized(this) {
            // A second registration for a live tag fails with an AssertionError instead of
            // replacing the reporter.
            if (readers.contains(tag)) throw AssertionError("Reader with tag '$tag' already registered")
            val tracer = PinEntranceAnalyticsReporter(stateMachine, analytics).also {
                readers[tag] = it
            }

            tracer
        }.subscribe(scheduler)
    }

    override fun onError(tag: String) {
        synchronized(this) {
            readers.remove(tag)
        }?.unsubscribe()
    }

    class PinEntranceAnalyticsReporter(
        private val store: StateMachine,
        private val analytics: Analytics
    ) {
        /**
         * mutate receives the previous and next state, so the analytics side effect sits there
         * rather than in the reducer.
         */
        private val stateStore: MutableStateFlow<PinEntranceState> = MutableStateFlow.create(PinEntranceState.Idle, this::mutate)
        private val observer: StateListener<ScreenState> = PinEventObserver()

        inner class PinEventObserver : StateListener<ScreenState> {
            override fun onChanged(state: ScreenState) {
                // Only amount screens can change the state; every other screen state leaves it as
                // it is.
                stateStore.update { current ->
                    when (state) {
                        is TransactionEvent2.Amount -> reduceNotPresented(state, current)
                        else -> current
                    }
                }
            }
        }

        private fun sendAbortedEvent(json: JSONObject) {
            analytics.track(
                AnalyticsEvent(
                    "Payments",
                    "Card",
                    "Background",
                    "AbortedPayment",
                    json
                )
            )
        }

        internal fun mutate(prev: PinEntranceState, next: PinEntranceState) {
            // Sends only on entering Aborted; nothing in this reporter leads back to Idle, so each
            // reporter sends at most one abort event.
            if (prev !is PinEntranceState.Aborted && next is PinEntranceState.Aborted) {
                sendAbortedEvent(JSONObject().apply {
                    put("paymentSessionId", next.transaction.id)
                    // putOpt leaves the reference out when the reference id is null.
                    putOpt("reference", next.transaction.amountDetails.referenceId)
                    put("amount", next.transaction.amount)
                    put("reason", "CardNotPresent")
                    put("sdkVersion", "1.30.1")
                })
            }
        }

        fun reduceNotPresented(current: TransactionEvent2.Amount, previous: PinEntranceState): PinEntranceState = when {
            // A card reported as not presented on an amount screen aborts; any other card status
            // keeps the earlier state.
            current.reader.status == CardStatus.NotPresented -> PinEntranceState.Aborted(current.transaction)
            else -> previous
        }

        fun subscribe(scheduler: Scheduler) = store.state.addListener(observer, scheduler)

        fun unsubscribe() = store.state.removeListener(observer)
    }

    sealed class PinEntranceState {
        class Aborted(
            val transaction: TransactionConfig
        ) : PinEntranceState()

        object Idle : PinEntranceState()
    }
}
