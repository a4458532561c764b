package app.bluetooth

import app.platform.Logger

/**
 * The root bluetooth logger, built lazily once. The scanner logger is derived from it.
 */
private val logLazy = lazy { Logger.create("Bluetooth") }

val Logger.LogTags.bluetooth: Logger
    get() = logLazy.value
