/*
 * Tracks strong customer authentication challenges per card reader and reports them to analytics.
 * The registry keeps one reporter per reader tag, created when a reader reports its state machine
 * and removed on error. Each reporter reduces screen states into Idle, Started, Challenging,
 * Completed or Failed. The flow's change callback sends an initiated, failed or completed event
 * when the state moves between particular pairs.
 */
package app.payment

import app.analytics.Analytics
import app.analytics.AnalyticsEvent
import app.payment.ReaderAction.ScaChallenge
import app.scheduler.Scheduler
import app.state2.MutableStateFlow
import app.state2.StateListener
import card.reader.DatecsVersion
import card.reader.ReaderListener
import card.reader.ScreenState
import card.reader.StateMachine
import org.json.JSONObject

class ScaReaderRegistry(
    private val analytics: Analytics,
    private val scheduler: Scheduler
) : ReaderListener {
    private val readers = mutableMapOf<String, ScaAnalyticsReporter>()

    override fun onEvent(tag: String, version: DatecsVersion?, stateMachine: StateMachine?) {
        if (version == null || stateMachine == null) return
        synchronized(this) {
            // Duplicate tags fail with an AssertionError, and subscribing happens outside the
            // lock.
            if (readers.contains(tag)) throw AssertionError("Reader with tag '$tag' already registered")
            val tracer = ScaAnalyticsReporter(stateMachine, analytics).also {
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

    class ScaAnalyticsReporter(
        private val store: StateMachine,
        private val analytics: Analytics
    ) {
        /**
         * mutate compares each previous and next state, so events come from transitions and not
         * from the reducers.
         */
        private val stateStore: MutableStateFlow<ScaState> = MutableStateFlow.create(ScaState.Idle, this::mutate)
        private val observer: StateListener<ScreenState> = ScaEventObserver()

        inner class ScaEventObserver : StateListener<ScreenState> {
            override fun onChanged(state: ScreenState) {
                stateStore.update { current ->
                    when (state) {
                        is TransactionEvent2.Completed -> reduceChallenge(current, state)
                        is TransactionEvent2.Cancelled -> reduceResult(current, state)
                        is TerminalLifecycleEvent -> reduceTransaction(current, state)
                        is ScreenState.RetryingState -> current
                        else -> ScaState.Idle
                    }
                }
            }
        }

        private fun sendScaEvent(eventName: String, json: JSONObject) {
            // The passed JSONObject is changed in place before it is tracked.
            json.put("sdkVersion", "1.30.1")

            analytics.track(
                AnalyticsEvent(
                    "Payments",
                    "SCA",
                    "Background",
                    eventName,
                    json
                )
            )
        }

        internal fun mutate(prev: ScaState, next: ScaState) {
            // Initiated needs Started followed by Challenging for the same transaction id; going
            // from Idle straight to Challenging sends nothing.
            if (prev is ScaState.Started && next is ScaState.Challenging && prev.transaction.id == next.transaction.id) {
                sendScaEvent("InitiatedSCATransaction", JSONObject().apply {
                    put("paymentSessionId", next.transaction.id)
                })
            }

            // Failed and completed are reported only out of Challenging, so a failure reached from
            // Idle or Started changes the state but sends no event.
            if (prev is ScaState.Challenging && next is ScaState.Failed) {
                sendScaEvent("FailedSCATransaction", JSONObject().apply {
                    put("paymentSessionId", next.transaction.id)
                    put("reason", EnumNames.describeFailure(next.reason))
                })
            }

            if (prev is ScaState.Challenging && next is ScaState.Completed) {
                sendScaEvent("CompletedSCATransaction", JSONObject().apply {
                    put("paymentSessionId", next.transaction.id)
                })
            }
        }

        fun reduceChallenge(current: ScaState, action: TransactionEvent2.Completed): ScaState = when {
            // A completion in challenge mode moves to Completed from any state, but it is reported
            // only when the previous state was Challenging.
            action.transaction.entryMode == ScaChallenge -> ScaState.Completed(action.transaction)
            else -> current
        }

        fun reduceResult(current: ScaState, action: TransactionEvent2.Cancelled): ScaState = when {
            // From Idle only a challenge-mode cancel counts as a failure; Started or Challenging
            // fail on any cancel, and Completed and Failed stay as they are.
            current is ScaState.Idle -> when {
                action.transaction.entryMode == ScaChallenge -> ScaState.Failed(action.transaction, action.error)
                else -> current
            }
            current is ScaState.Challenging || current is ScaState.Started -> ScaState.Failed(action.transaction, action.error)
            else -> current
        }

        fun reduceTransaction(current: ScaState, action: TerminalLifecycleEvent): ScaState = when {
            // Example: a normal-mode lifecycle event moves Idle to Started, and a later
            // challenge-mode one moves it to Challenging and sends the initiated event; Completed
            // or Failed return to Idle on the next lifecycle event.
            current is ScaState.Idle -> when {
                action.transaction.entryMode == ScaChallenge -> ScaState.Challenging(action.transaction)
                else -> ScaState.Started(action.transaction)
            }
            current is ScaState.Started -> when {
                action.transaction.entryMode == ScaChallenge -> ScaState.Challenging(action.transaction)
                else -> current
            }
            // Once Challenging, lifecycle events change nothing until a completion, a cancel or an
            // unlisted screen arrives.
            current is ScaState.Challenging -> current
            else -> ScaState.Idle
        }

        fun subscribe(scheduler: Scheduler) = store.state.addListener(observer, scheduler)

        fun unsubscribe() = store.state.removeListener(observer)
    }

    sealed class ScaState {
        object Idle : ScaState()

        class Started(
            val transaction: TransactionConfig
        ) : ScaState()

        class Completed(
            val transaction: TransactionConfig
        ) : ScaState()

        class Failed(
            val transaction: TransactionConfig,
            val reason: PaymentError
        ) : ScaState()

        class Challenging(
            val transaction: TransactionConfig
        ) : ScaState()
    }
}
