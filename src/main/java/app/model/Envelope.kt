package app.model

/** The outcome that every NEP response carries: its global status and the extended result codes. */
open class Envelope(var globalStatus: GlobalStatus, var extendedResultList: MutableList<Int>) {

    /** The result code as the back office gives it (see protocol.ResultCode); sets the global status too. */
    var errorText: String? = null
        set(value) {
            field = value
            globalStatus = GlobalStatus.of(value)
        }

    constructor(errorText: String?, errorCodes: List<Int>?) : this(GlobalStatus.of(errorText), errorCodes.orEmpty().toMutableList()) {
        this.errorText = errorText
    }

    fun getErrorCodes(): MutableList<Int> = extendedResultList

    fun setErrorCodes(errorCodes: MutableList<Int>?) { extendedResultList = errorCodes ?: mutableListOf() }
}
