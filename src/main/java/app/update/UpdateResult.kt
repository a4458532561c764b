package app.update

/**
 * How fetching a reader's update descriptors ended: still uploading (Progress), failed, or with no
 * update to apply.
 */
interface UpdateResult {
    interface Progress : UpdateResult {
        val progress: Double
    }

    interface Failed : UpdateResult

    object NoUpdate : UpdateResult {
        override fun toString(): String = "NoUpdate"
    }
}
