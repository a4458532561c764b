/*
 * Lazily creates a child logger tagged "Scanner" from the bluetooth logger.
 */
package app.bluetooth

import app.platform.Logger
import app.platform.Logger2

private val logLazy = lazy { Logger.LogTags.bluetooth.withTag("Scanner") }

val Logger.LogTags.scanner: Logger2
    get() = logLazy.value
