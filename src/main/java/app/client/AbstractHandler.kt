package app.client

import app.interaction.ClientCallback
import app.interaction.DisplayMessage
import app.model.AuthRequest
import app.model.TransactionRequest

/**
 * A NEP client as its host uses it: each request returns at once and its outcome comes back
 * through the client's callback.
 */
abstract class AbstractHandler {
    /** Where a request processor's dialogs and login answers go (payment.RequestProcessor). */
    @JvmField
    protected var dialogCallback: ClientCallback? = null

    abstract fun start()

    abstract fun getVersion(): String

    abstract fun login(request: AuthRequest)

    abstract fun logoff()

    abstract fun getTerminalInformation()

    abstract fun fetchOfflineTransactionList()

    abstract fun startTransaction(request: TransactionRequest)

    abstract fun startUIRequest(request: DisplayMessage)

    abstract fun abort()
}
