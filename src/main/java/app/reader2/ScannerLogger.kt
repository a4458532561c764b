/*
 * Hands out one lazily created logger named ReaderScanner, whatever tags are passed.
 */
package app.reader2

import app.platform.Logger2

object ScannerLogger {

    private val scannerLogger by lazy {
        Logger2.create("ReaderScanner")
    }

    fun logger(logTags: Logger2.LogTags): Logger2 {
        return scannerLogger
    }
}
