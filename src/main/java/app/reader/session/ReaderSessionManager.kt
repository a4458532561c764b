package app.reader.session

import app.auth3.Account
import app.core.StateHolder
import app.core.UserAgentInfo
import app.network2.NetworkMonitor
import app.platform.Platform
import app.scheduler.Scheduler
import app.state2.StateFlow
import app.storage2.ConfigTable
import card.reader.DatecsVersion
import card.reader.PaymentRequestFactory
import card.reader.ReaderListener
import card.reader.StateMachine

/**
 * Configures each connected reader: keeps one session per reader tag, which fetches the reader's
 * configuration ("datecs/config") from the payment backend and keeps it in the config table.
 */
class ReaderSessionManager(
    private val configTable: ConfigTable,
    private val networkMonitor: NetworkMonitor,
    private val userAgentInfo: UserAgentInfo,
    private val platform: Platform,
    private val stateHolder: StateHolder,
    private val profile: StateFlow<Account?>,
    private val requestFactory: PaymentRequestFactory,
    private val scheduler: Scheduler,
) : ReaderListener {

    override fun onEvent(tag: String, version: DatecsVersion?, stateMachine: StateMachine?) {
    }

    override fun onError(tag: String) {
    }
}
