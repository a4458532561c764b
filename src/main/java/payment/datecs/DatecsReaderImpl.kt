package payment.datecs

import app.auth3.Account
import app.network2.NetworkMonitor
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

    private inner class Session(val tag: String, val machine: StateMachine) : StateListener<ScreenState> {
        override fun onChanged(value: ScreenState) {
        }
    }
}
