package payment.datecs

import app.auth3.Account
import app.network2.NetworkMonitor
import app.payment.CalendarKeysKt
import app.payment.PaymentError
import app.payment.ReaderCommand
import app.payment.TransactionEvent2
import card.reader.ByteEncoder
import app.scheduler.Scheduler
import app.state2.StateFlow
import app.state2.StateListener
import card.reader.DatecsVersion
import card.reader.PaymentRequestFactory
import card.reader.ScreenState
import card.reader.StateMachine
import java.util.Calendar

/**
 * Keeps one session per Datecs reader tag; each answers its reader's transaction states with
 * [DatecsReader.ReaderEvent] commands.
 */
internal class DatecsReaderImpl(
    private val networkMonitor: NetworkMonitor,
    private val calendar: () -> Calendar,
    private val resources: PaymentRequestFactory,
    private val scheduler: Scheduler,
    private val account: StateFlow<Account?>,
) : DatecsReader {
    private val sessions = linkedMapOf<String, Session>()

    override fun onEvent(tag: String, version: DatecsVersion?, stateMachine: StateMachine?) {
        if (stateMachine == null || version == null) return
        val session = synchronized(this) {
            if (tag in sessions) throw AssertionError("Reader with tag '$tag' already registered")
            Session(tag, stateMachine).also { sessions[tag] = it }
        }
        stateMachine.state.addListener(session, scheduler)
    }

    override fun onError(tag: String) {
        val session = synchronized(this) { sessions.remove(tag) } ?: return
        session.machine.state.removeListener(session)
    }

    /**
     * With the descriptors read (Completed), the reader gets the INIT_TRANSACTION command block with
     * the amount and the terminal's date and time; a card read that the reader confirms
     * (SessionStartedEvent) goes to authorisation and one it ends (SessionStartEvent) to validation,
     * each as a ReaderCommand on the card-payment channel.
     */
    private inner class Session(val tag: String, val machine: StateMachine) : StateListener<ScreenState> {
        /** The state seen last: a confirmed card read that only takes on the card's verification (33182) is sent once. */
        private var previous: ScreenState? = null

        override fun onChanged(value: ScreenState) {
            val repeated = previous?.javaClass == value.javaClass
            previous = value
            when (value) {
                is TransactionEvent2.Completed -> initTransaction(value)
                is SessionStartedEvent -> if (!repeated) machine.accept(
                    DatecsReader.ReaderEvent.CardDataReceived(
                        value.transaction.id,
                        ReaderCommand.create(value.context, value.cardType, value.cardInputMode, networkMonitor.connectCardPayment()),
                        value.payloads,
                    )
                )
                is SessionStartEvent -> machine.accept(
                    DatecsReader.ReaderEvent.TransactionDataSent(
                        value.transaction.id,
                        ReaderCommand.create(value.context, value.cardType, value.cardInputMode, networkMonitor.connectCardPayment()),
                        value.payloads,
                    )
                )
                else -> {}
            }
        }

        private fun initTransaction(state: TransactionEvent2.Completed) {
            val snapshot = state.session.snapshots["INIT_TRANSACTION"]
            if (snapshot == null || snapshot.entries.isEmpty()) {
                machine.accept(DatecsReader.ReaderEvent.ReaderStatusEvent(PaymentError.NoInitTransactionCommandError(resources)))
                return
            }
            val now = calendar()
            val builder = snapshot.entries[0].builder.apply {
                addField("AMOUNT", ByteEncoder.COMPANION.create(state.transaction.amount))
                addField("DATE", CalendarKeysKt.dateKey(now))
                addField("TIME", CalendarKeysKt.timeOfDayKey(now))
            }
            machine.accept(DatecsReader.ReaderEvent.ReaderRequest(builder, snapshot.context))
        }
    }
}
