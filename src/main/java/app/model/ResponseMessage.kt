/*
 * Adds a transaction's read-only details to the Envelope outcome fields, which stay mutable
 * through errorText and setErrorCodes.
 */
package app.model

/** The answer to a transaction: its outcome, tickets and card details. */
class ResponseMessage(
    globalStatus: GlobalStatus,
    extendedResultList: MutableList<Int>,
    val authorizationCode: String?,
    val merchantTicket: String?,
    val customerTicket: String?,
    val handWrittenTicket: String?,
    val smsTicket: String?,
    val maskedPan: String?,
    val cardEndOfValidity: String?,
    val localTransactionsCount: Int,
    val merchantLabel: String?,
    val initialDebitTransactionId: String?,
    val dateTime: String?,
    val scheme: String?,
    val aid: String?,
    val applicationName: String?,
    val amount: Long,
    val tipsAmount: Long,
    val adviceId: String?,
    val entryMode: String?,
    val testCard: Boolean,
    val localMode: Boolean,
    val trsRecorded: Boolean,
) : Envelope(globalStatus, extendedResultList) {
    /**
     * Only the outcome, amount and authorization code appear here; the tickets and card details
     * are left out of the text.
     */
    override fun toString() = "ResponseMessage($globalStatus $extendedResultList, $amount, $authorizationCode)"
}
