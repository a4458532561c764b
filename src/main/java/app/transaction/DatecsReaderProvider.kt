package app.transaction

import app.platform.Logger2

/**
 * Returns one shared logger tagged for this reader, created lazily on the first request.
 */
fun Logger2.Companion.getDatecsReader(): Logger2 {
    return readerHolder
}

private val readerHolder: Logger2 by lazy {
    Logger2.create("DatecsReaderTouchV1")
}
