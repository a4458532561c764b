package qh

import app.scheduler.ThreadFactory

/** Registers uncaught-exception handlers with every thread that the SDK's thread factory makes. */
object d_2 {
    fun h() = this

    fun i(handler: Thread.UncaughtExceptionHandler) = ThreadFactory.factory.addUncaughtExceptionHandler(handler)
}
