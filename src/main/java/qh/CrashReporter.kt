package qh

import android.content.Context
import app.platform.Logger2

/**
 * The SDK's crash reporter for its own threads: [uncaughtExceptionHandler] gives a handler that
 * logs an uncaught exception with the app's package (the threads' composite handler then hands it
 * to the default handler).
 */
class CrashReporter private constructor(private val context: Context) {

    fun uncaughtExceptionHandler(): Thread.UncaughtExceptionHandler {
        val packageName = context.packageName
        return Thread.UncaughtExceptionHandler { thread, error ->
            logger.error("Uncaught exception in ${thread.name} ($packageName)", error)
        }
    }

    companion object {
        private val logger = Logger2.create("Crash")

        fun create(context: Context) = CrashReporter(context.applicationContext)
    }
}
