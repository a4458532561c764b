/*
 * Exposes one lazily created "Bluetooth" logger as an extension property on Logger.LogTags.
 */
package app.bluetooth

import app.platform.Logger
import app.platform.Logger2

private val logLazy = lazy { Logger2.create("Bluetooth") }

val Logger.LogTags.bluetooth: Logger2
    get() = logLazy.value
