package qh

import android.content.Context
import app.platform.Logger2

/**
 * The SDK's crash reporter for its own threads: [j] gives a handler that logs an uncaught
 * exception with the app's package (the threads' composite handler then hands it to the default
 * handler).
 */
class e_2 private constructor(private val context: Context) {

    fun j(): Thread.UncaughtExceptionHandler {
        val packageName = context.packageName
        return Thread.UncaughtExceptionHandler { thread, error ->
            logger.error("Uncaught exception in ${thread.name} ($packageName)", error)
        }
    }

    companion object {
        private val logger = Logger2.create("Crash")

        fun a_2(context: Context) = e_2(context.applicationContext)
    }
}
