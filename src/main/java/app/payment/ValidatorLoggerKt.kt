/*
 * Provides one shared, lazily created payment logger tagged ReaderTransactionValidator, reachable
 * from Logger's companion.
 */
package app.payment

import app.platform.Logger
import app.platform.Logger2

private val validatorLogger by lazy { paymentLogger(Logger2).withTag("ReaderTransactionValidator") }

val Logger.Companion.readerTransactionValidator: Logger
    get() = validatorLogger
