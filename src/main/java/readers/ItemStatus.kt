package readers

/**
 * Where a reader's software update stands, as a reader summary reports it (ReaderSummary.Update).
 */
sealed class ItemStatus {
    object Started : ItemStatus()

    /** [value] percent of the update sent to the reader. */
    data class Progress(val value: Double) : ItemStatus()

    /** The reader is installing or rebooting. */
    object Busy : ItemStatus()

    object Done : ItemStatus()

    object Error : ItemStatus()
}
