/*
 * Holds the terminal's details as read-only values; nothing here parses or checks them.
 */
package app.model

/** What the NEP terminal tells of itself. */
class TerminalInfoResponse(
    val clientVersion: String?,
    val firmwareVersion: String?,
    val model: String?,
    val offlineTransactionsCount: Int,
    val serialNumber: String?,
    val supplier: String?,
) {
    /**
     * The client version and offline count are left out.
     */
    override fun toString() = "TerminalInfoResponse($supplier $model $serialNumber, firmware $firmwareVersion)"
}
