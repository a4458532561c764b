package app.model

/** A login of a merchant to a NEP terminal ([terminalAddress], "host:port") and its payment servers. */
class AuthRequest(
    val merchantId: String,
    val serverList: Array<String>,
    val attachment: Attachment,
    val terminalAddress: String,
) {
    private var primaryOption = true
    private var secondaryOption = true
    private var type = 0

    /** Read by payment.RequestProcessor's password change (a new password follows its marker prefix). */
    var password: String? = null
    var terminalId: String? = null

    fun setPrimaryOptionEnabled(enabled: Boolean) { primaryOption = enabled }
    fun isPrimaryOptionEnabled() = primaryOption
    fun setSecondaryOptionEnabled(enabled: Boolean) { secondaryOption = enabled }
    fun isSecondaryOptionEnabled() = secondaryOption
    fun setTerminalType(terminalType: Int) { type = terminalType }
    fun getTerminalType() = type
}
