/*
 * Sends a completion command to each registered reader's state machine once its transaction
 * reaches a result. One CompletionSession per reader tag listens to screen states. A card event
 * arms a delayed id command, an error or cancel disarms it, and an authorisation sends a command
 * at once. The session map is guarded by the reporter lock, while session start and stop run
 * outside it.
 */
package app.payment

import app.payment.SessionCommand.ReaderDisconnected
import app.payment.TransactionEvent2.Authorised
import app.scheduler.Scheduler
import app.state2.StateListener
import card.reader.CardStatus
import card.reader.DatecsVersion
import card.reader.PaymentRequestFactory
import card.reader.ReaderListener
import card.reader.ScreenState
import card.reader.StateMachine
import java.util.concurrent.TimeUnit

class CompletionReporter(private val device: PaymentRequestFactory, private val logger: Scheduler): ReaderListener {
    private val sessions = mutableMapOf<String, CompletionSession>()

    override fun onEvent(tag: String, version: DatecsVersion?, model: StateMachine?) {
        if (version == null || model == null) return
        val session = synchronized(this) {
            // A second onEvent for the same tag without an onError between them throws instead of
            // replacing the live session.
            if (sessions.containsKey(tag)) throw AssertionError("Reader with tag '$tag' already registered")
            CompletionSession(tag, version, model, device, logger).also { sessions[tag] = it }
        }
        session.start()
    }

    override fun onError(tag: String) {
        val session = synchronized(this) {
            sessions.remove(tag)
        }
        session?.stop()
    }

    class CompletionSession(tag: String, private val reader: DatecsVersion, private val model: StateMachine, private val device: PaymentRequestFactory, private val logger: Scheduler) {
        /**
         * Prefixed per reader, and the same key is used to schedule and to cancel, so each
         * reader's delayed task is kept apart.
         */
        private val tag = "completed_message_$tag"

        private val listener = object : StateListener<ScreenState> {
            override fun onChanged(value: ScreenState) {
                when(value) {
                    is ScreenState.ErrorState, is ScreenState.CancelledState -> cancelTimeout()
                    is Authorised -> handleCompleted(value)
                    is ReaderCardEvent -> scheduleTimeout(value)
                }
            }
        }

        private fun cancelTimeout() {
            logger.cancel(tag)
        }

        private fun scheduleTimeout(event: ReaderCardEvent) {
            // DatecsTouchV1 readers wait longer before the command is sent
            val delay = when(reader) {
                DatecsVersion.DatecsTouchV1 -> 2500L
                else -> 1500L
            }
            // If no error or cancel arrives within the delay, the id command is sent anyway; for
            // example, a DatecsTouchV1 reader waits 2500 ms and any other version waits 1500 ms.
            logger.postDelayed(tag, delay, TimeUnit.MILLISECONDS) {
                model.accept(TransactionCommand.TransactionIdCommand(event.transaction.id))
            }
        }

        private fun handleCompleted(authorised: Authorised) {
            // Branches are tried in order, so a skipped authorisation sends ReaderDisconnected
            // even when the card was read contactless.
            when {
                authorised.isSkipped -> model.accept(ReaderDisconnected(authorised.transaction.id))
                authorised.reader.status == CardStatus.CtlsCardRead || reader == DatecsVersion.DatecsTouchV1 -> {
                    val account = device.getString(PaymentRequestFactory.ResourceCategory.Account, ResourceKeys.ACCOUNT_MESSAGE)
                    model.accept(TransactionCommand.TransactionAccountCommand(authorised.transaction.id, account))
                }
                else -> model.accept(TransactionCommand.TransactionIdCommand(authorised.transaction.id))
            }
        }

        fun start() = model.state.addListener(listener, logger)

        /**
         * Also cancels any pending timeout, so no delayed id command is left scheduled after the
         * session stops.
         */
        fun stop() = model.state.removeListener(listener).also { cancelTimeout() }
    }
}
