package app.model

/** The outcome that every NEP response carries: its global status and the extended result codes. */
open class Envelope(var globalStatus: GlobalStatus, var extendedResultList: MutableList<Int>) {
    fun getErrorCodes(): MutableList<Int> = extendedResultList

    fun setErrorCodes(errorCodes: MutableList<Int>) { extendedResultList = errorCodes }
}
