package app.reader2

import logging.Logger

/**
 * Created on first use and shared by every caller of Logger.logger.
 */
private val pickerLogger = lazy { Logger.create("ReaderModelPicker") }

val Logger.Companion.logger: Logger
    get() = pickerLogger.value
