package app.payment

import app.platform.Logger

/**
 * Created on first access and shared by every reader's per-tag logger.
 */
private val validatorLogger by lazy { Logger.paymentLogger.withTag("ReaderTransactionValidator") }

val Logger.Companion.readerTransactionValidator: Logger
    get() = validatorLogger
