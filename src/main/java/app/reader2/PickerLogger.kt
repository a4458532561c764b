/*
 * Exposes one lazily created picker logger as an extension property on Logger's companion.
 */
package app.reader2

import app.platform.Logger2
import logging.Logger

private val pickerLogger = lazy { Logger2.create("ReaderModelPicker") }

val Logger.Companion.logger: Logger2
    get() = pickerLogger.value
