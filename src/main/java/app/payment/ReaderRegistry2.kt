/*
 * Keeps one subscription per reader tag and watches that reader's screen state. When a reader
 * reports a cancellation, the subscription sends it a tagged canceled message. On a terminal
 * signal, it schedules a disconnect command two seconds later under a per-tag timer key. Error and
 * cancelled states, as well as unregistering, cancel that pending timer.
 */
package app.payment

import app.scheduler.Scheduler
import app.state2.StateListener
import card.reader.DatecsVersion
import card.reader.PaymentRequestFactory
import card.reader.ReaderListener
import card.reader.ScreenState
import card.reader.StateMachine
import java.util.concurrent.TimeUnit

class ReaderRegistry2(
    private val resources: PaymentRequestFactory,
    private val timers: Scheduler,
) : ReaderListener {

    private val subscriptions = mutableMapOf<String, ReaderSubscription>()

    /**
     * Ignores events that lack a version or a state machine. A second event for a tag that is
     * already registered throws. The lock covers only the map update, and subscribe runs outside
     * it.
     */
    override fun onEvent(tag: String, version: DatecsVersion?, stateMachine: StateMachine?) {
        if (version == null || stateMachine == null) return
        val record = synchronized(this) {
            if (tag in subscriptions) throw AssertionError("Reader with tag '$tag' already registered")
            val newRecord = ReaderSubscription(tag, stateMachine, resources, timers)
            subscriptions[tag] = newRecord
            newRecord
        }
        record.subscribe()
    }

    override fun onError(tag: String) {
        // Unknown tags are ignored. The record leaves the map under the lock before its listener
        // is detached.
        val record = synchronized(this) { subscriptions.remove(tag) } ?: return
        record.unsubscribe()
    }

    class ReaderSubscription(
        tag: String,
        private val reader: StateMachine,
        private val resources: PaymentRequestFactory,
        private val timers: Scheduler,
    ) {
        /**
         * One key per tag, so cancelling with this key reaches only this tag's delayed notice.
         */
        private val messageKey = "payment_canceled_message_$tag"

        private val listener = object : StateListener<ScreenState> {
            override fun onChanged(state: ScreenState) {
                when (state) {
                    is ScreenState.ErrorState -> cancelMessage()
                    is ScreenState.CancelledState -> cancelMessage()
                    is TransactionEvent2.Cancelled -> sendCancelRequest(state)
                    is TerminalSignal -> scheduleCancelNotice(state)
                }
            }
        }

        fun subscribe() {
            reader.state.addListener(listener, timers)
        }

        fun unsubscribe() {
            reader.state.removeListener(listener)
            cancelMessage()
        }

        private fun cancelMessage() {
            timers.cancel(messageKey)
        }

        private fun sendCancelRequest(event: TransactionEvent2.Cancelled) {
            val message = resources.getString(PaymentRequestFactory.ResourceCategory.Account, ErrorStrings.paymentCanceledMessage)
            reader.accept(MessageEvent.TaggedMessage(event.transaction.id, message))
        }

        /**
         * Uses the same key that cancelMessage cancels. An error or cancelled state that arrives
         * within the two seconds therefore stops the disconnect command.
         */
        private fun scheduleCancelNotice(signal: TerminalSignal) {
            timers.postDelayed(messageKey, 2, TimeUnit.SECONDS) {
                reader.accept(SessionCommand.ReaderDisconnected(signal.transaction.id))
            }
        }
    }
}
