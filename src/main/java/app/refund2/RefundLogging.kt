/*
 * Creates the Refund and RefundBackend loggers lazily, once each, and exposes them as properties
 * on LogTags.
 */
package app.refund2

import app.platform.Logger2

private val logger by lazy { Logger2.create("Refund") }

val Logger2.LogTags.refundLogger: Logger2
    get() = logger

private val backendLogger by lazy { Logger2.create("RefundBackend") }

val Logger2.LogTags.refundBackendLogger: Logger2
    get() = backendLogger
