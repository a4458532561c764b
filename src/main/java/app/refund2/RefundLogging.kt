package app.refund2

import app.platform.Logger2

/**
 * Created once, on the first use of refundLogger.
 */
private val logger by lazy { Logger2.create("Refund") }

val Logger2.LogTags.refundLogger: Logger2
    get() = logger
