/*
 * Records masked session-ending tokens under one lock, logs each line as it is added, and hands
 * out copies of the record.
 */
package app.logs

import app.logging.LogMessage
import app.logging.Loggable
import app.logging.Logger

/**
 * Keeps a record of the tokens that sessions ended with, masked.
 */
class LogFileManager(override val logger: Logger) : Loggable {
    override val tag: String = "LogFileManager"

    private val entries = mutableListOf<String>()

    @Synchronized
    fun record(token: String?, revoked: Boolean) {
        // Only the first and last two characters stay, so "abcdef" gives "ab***ef"; a null token
        // prints as "null".
        val masked = token?.let { it.take(2) + "***" + it.takeLast(2) }
        val entry = if (revoked) "revoked $masked" else "issued $masked"
        entries += entry
        log(LogMessage(entry))
    }

    @Synchronized
    fun entries(): List<String> = entries.toList()
}
