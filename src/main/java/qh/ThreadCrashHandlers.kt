package qh

import app.scheduler.ThreadFactory

/** Registers uncaught-exception handlers with every thread that the SDK's thread factory makes. */
object ThreadCrashHandlers {
    fun instance() = this

    fun addUncaughtExceptionHandler(handler: Thread.UncaughtExceptionHandler) = ThreadFactory.factory.addUncaughtExceptionHandler(handler)
}
