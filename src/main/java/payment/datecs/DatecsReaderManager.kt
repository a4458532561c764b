/*
 * Registers a session per reader tag when a reader reports both a state machine and a version. The
 * session listens to that machine's screen states on the scheduler. The listener is removed again
 * when the reader reports an error for its tag.
 */
package payment.datecs

import app.auth.LoginState
import app.core.StateHolder
import app.core.UserAgentInfo
import app.network2.NetworkMonitor
import app.platform.Platform
import app.scheduler.Scheduler
import app.state2.StateFlow
import app.state2.StateListener
import card.reader.DatecsVersion
import card.reader.ReaderListener
import card.reader.ScreenState
import card.reader.StateMachine

/**
 * Keeps one session per Datecs reader tag that tells the backend about transactions the reader
 * ended after the backend had answered.
 */
class DatecsReaderManager(
    private val networkMonitor: NetworkMonitor,
    private val userAgent: UserAgentInfo,
    private val platform: Platform,
    private val location: StateHolder,
    private val loginState: StateFlow<LoginState>,
    private val scheduler: Scheduler,
) : ReaderListener {
    /**
     * Keyed by reader tag; guarded by this instance's lock in onEvent and onError.
     */
    private val sessions = linkedMapOf<String, Session>()

    override fun onEvent(tag: String, version: DatecsVersion?, stateMachine: StateMachine?) {
        if (stateMachine == null || version == null) return
        val session = synchronized(this) {
            // A second registration for a tag that is still registered throws; once onError has
            // removed the tag, it can register again.
            if (tag in sessions) throw AssertionError("Reader with tag '$tag' already registered")
            Session(stateMachine).also { sessions[tag] = it }
        }
        stateMachine.state.addListener(session, scheduler)
    }

    override fun onError(tag: String) {
        val session = synchronized(this) { sessions.remove(tag) } ?: return
        session.machine.state.removeListener(session)
    }

    private inner class Session(val machine: StateMachine) : StateListener<ScreenState> {
        override fun onChanged(value: ScreenState) {
        }
    }
}
