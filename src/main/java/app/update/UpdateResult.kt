package app.update

/**
 * Where a reader software update stands (UploadState: Preparing, InProgress).
 */
interface UpdateResult {
    /** An update under way, [progress] percent done. */
    interface Progress {
        val progress: Double
    }

    /** The reader's software needs no update. */
    object NoUpdate : UpdateResult
}
