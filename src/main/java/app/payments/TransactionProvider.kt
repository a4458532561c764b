package app.payments

import app.account.AccountListener
import app.auth.AuthService
import app.auth3.Account
import app.scheduler.Scheduler
import app.state2.MutableStateFlow
import app.state2.StateFlow
import app.tracking.Tracker

/**
 * The signed-in account as the running SDK sees it: [account] follows the AuthService's user
 * changes on [scheduler], and each change of account is tracked.
 */
class TransactionProvider(
    authService: AuthService,
    private val scheduler: Scheduler,
    private val tracker: Tracker,
) : QrCodeSource, AccountListener {

    private val mutableAccount = MutableStateFlow.create<Account?>(null)

    val account: StateFlow<Account?>
        get() = mutableAccount

    init {
        authService.addUserChangeListener { changed ->
            scheduler.post {
                if (mutableAccount.update { changed }) tracker.track("ChangedAccount")
            }
        }
    }
}
