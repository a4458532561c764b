/*
 * Provides a logger for `Logger2.Companion`, tagged "InfoFragment" and created only on first
 * access, then reused.
 */
package app.reader3

import app.platform.Logger2

private val logger = lazy { Logger2.create("InfoFragment") }

internal val Logger2.Companion.logger: Logger2
    get() = loadLogger(this)

private fun loadLogger(loggerCompanion: Logger2.Companion): Logger2  = logger.value
