package app.platform

/**
 * Writes messages under a tag to the shared sink (android.util.Log through LoggerHolder). log is
 * the debug level.
 */
open class Logger(val tag: String) {

	fun log(message: String, throwable: Throwable? = null) = write(LogLevel.DEBUG, message, throwable)

	fun debug(message: String, throwable: Throwable? = null) = write(LogLevel.DEBUG, message, throwable)

	fun info(message: String, throwable: Throwable? = null) = write(LogLevel.INFO, message, throwable)

	fun warn(message: String, throwable: Throwable? = null) = write(LogLevel.WARN, message, throwable)

	fun error(message: String, throwable: Throwable? = null) = write(LogLevel.ERROR, message, throwable)

	/** A child logger whose tag is this tag, ":" and the given one. */
	open fun withTag(tag: String): Logger = Logger("${this.tag}:$tag")

	private fun write(level: LogLevel, message: String, throwable: Throwable?) =
		LoggerHolder.getLogger().log(level, tag, message, throwable)

	/** Receiver for the named loggers that other files declare as extensions. */
	object LogTags

	/** Declared in android.util.Log priority order; AndroidLogSink maps by ordinal. */
	enum class LogLevel { VERBOSE, DEBUG, INFO, WARN, ERROR, ASSERT }

	interface LogSink {
		fun log(logLevel: LogLevel, tag: String, message: String, throwable: Throwable?)
	}

	companion object {
		fun create(tag: String): Logger = Logger(tag)
	}
}
