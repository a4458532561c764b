/*
 * Attaches a thank-you handler to each registered reader's state machine, with the same
 * one-per-tag rule and lock as the payment registry. On a terminal event the handler sends the
 * account thank-you message for the transaction. On a PIN event it schedules a ReaderDisconnected
 * command two seconds later, and an error or cancelled screen state cancels that pending task.
 * unsubscribe removes the listener and cancels any pending task.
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

class ReaderRegistry3(
    private val resources: PaymentRequestFactory,
    private val scope: Scheduler
) : ReaderListener {
    private val handlers = linkedMapOf<String, ThankYouHandler>()

    override fun onEvent(tag: String, version: DatecsVersion?, stateMachine: StateMachine?) {
        if (version == null || stateMachine == null) return
        val handler = synchronized(this) {
            if (tag in handlers) {
                throw AssertionError("Reader with tag '$tag' already registered")
            }

            ThankYouHandler(tag, stateMachine, resources, scope).also { handlers[tag] = it }
        }

        handler.subscribe()
    }

    override fun onError(tag: String) {
        val handler = synchronized(this) { handlers.remove(tag) }

        handler?.unsubscribe()
    }

    class ThankYouHandler(
        tag: String,
        private val callback: StateMachine,
        private val resources: PaymentRequestFactory,
        private val scope: Scheduler
    ) {
        /**
         * This scheduler key is unique to the reader tag, so cancelling affects only this reader's
         * delayed task.
         */
        private val messageTag = "thankyou_message_$tag"

        private val observer = object : StateListener<ScreenState> {
            override fun onChanged(state: ScreenState) {
                // Error and cancel are checked first; a state matching none of the three cases is
                // ignored.
                when {
                    state is ScreenState.ErrorState || state is ScreenState.CancelledState -> cancelPending()

                    state is TerminalEvent -> sendAccountResult(state)

                    state is PinEvent -> scheduleDelayedResult(state)
                }
            }
        }

        private fun sendAccountResult(event: TerminalEvent) {
            val message = resources.getString(PaymentRequestFactory.ResourceCategory.Account, MessageKey.THANK_YOU)
            callback.accept(TransactionEvent.TransactionIdEvent(event.transaction.id, message))
        }

        private fun cancelPending() = scope.cancel(messageTag)

        /**
         * Posted under messageTag so that cancelPending can drop it before the two seconds pass.
         */
        private fun scheduleDelayedResult(event: PinEvent) {
            scope.postDelayed(messageTag, 2L, TimeUnit.SECONDS) {
                callback.accept(SessionCommand.ReaderDisconnected(event.transaction.id))
            }
        }

        fun subscribe() {
            callback.state.addListener(observer, scope)
        }

        /**
         * Also cancels any pending delayed command for this reader.
         */
        fun unsubscribe() {
            callback.state.removeListener(observer)
            cancelPending()
        }
    }
}
