/*
 * Hands out a single lazily created Transaction logger for the whole process.
 */
package app.payment

import app.platform.Logger2

object TransactionLoggerHolder {
    // A single shared "Transaction" logger.
    private val lazyLogger: Lazy<Logger2> = lazy { Logger2.create("Transaction") }

    /**
     * The tag argument does not select a logger; all tags get the same instance.
     */
    fun getTransactionLogger(tag: Logger2.LogTags): Logger2 = lazyLogger.value
}
