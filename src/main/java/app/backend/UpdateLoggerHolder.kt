/*
 * Exposes one lazily created ReaderUpdater logger through a Logger2.Companion extension.
 */
package app.backend

import app.platform.Logger2

private val readerUpdaterLogger = lazy {
    Logger2.create("ReaderUpdater")
}

val Logger2.Companion.readerUpdater: Logger2
    get() = readerUpdaterLogger.value
