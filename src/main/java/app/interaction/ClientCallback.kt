package app.interaction

import app.model.LoginResponse
import app.model.ResponseMessage
import app.model.TerminalInfoResponse

/** What the NEP client tells its host: the end of each request, and the UI requests of the terminal. */
interface ClientCallback {
    fun onLoginEnded(response: LoginResponse?)

    fun onTransactionEnded(response: ResponseMessage?)

    fun onTerminalInformationEnded(response: TerminalInfoResponse?)

    fun onOfflineTransactionsCount(offlineTransactions: Int)

    /** Shows [uiMessage]; returns the user's answer, or null. Called on the client's own thread. */
    fun onUiRequest(uiMessage: DisplayMessage?): String?
}
