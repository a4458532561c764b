package app.model

/** The answer to a login. */
class LoginResponse(
    globalStatus: GlobalStatus,
    extendedResultList: MutableList<Int>,
    val merchantLabel: String?,
    val localTransactionCount: Int,
    val terminalSerialNumber: String?,
) : Envelope(globalStatus, extendedResultList)
