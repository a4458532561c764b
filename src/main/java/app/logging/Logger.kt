package app.logging

/**
 * Where the auth library's log lines go.
 */
interface Logger {
    fun log(tag: String, message: LogMessage)

    fun logError(tag: String, message: String, throwable: Throwable?)
}

/**
 * One line of log text.
 */
class LogMessage(val text: String) {
    override fun toString() = text
}

/**
 * A class that logs under its own [tag] through its [logger].
 */
interface Loggable {
    val tag: String
    val logger: Logger

    fun log(message: LogMessage) = logger.log(tag, message)

    fun logError(message: String, throwable: Throwable?) = logger.logError(tag, message, throwable)
}

/**
 * Writes a line to the Android log.
 */
open class LogWriter {
    open fun write(priority: Int, tag: String, text: String, throwable: Throwable?) {
        android.util.Log.println(priority, tag, if (throwable == null) text else text + "\n" + android.util.Log.getStackTraceString(throwable))
    }
}

/**
 * The logger used unless the configuration names another: debug lines and errors to [writer].
 */
class DefaultLogger(private val writer: LogWriter) : Logger {
    override fun log(tag: String, message: LogMessage) = writer.write(android.util.Log.DEBUG, tag, message.text, null)

    override fun logError(tag: String, message: String, throwable: Throwable?) = writer.write(android.util.Log.ERROR, tag, message, throwable)
}
