/*
 * Builds the shared pool. Its core size is half the processors but at least two, so 8 cores give 4
 * and 2 cores give 2. The SynchronousQueue plus an unbounded maximum size means a task with no
 * idle thread gets a new thread, and threads beyond the core size end after 30 idle seconds.
 */
package app.http

import java.util.concurrent.SynchronousQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import kotlin.math.max

object SharedExecutorFactory : () -> ThreadPoolExecutor {
    override fun invoke(): ThreadPoolExecutor {
        return ThreadPoolExecutor(
            max(2, Runtime.getRuntime().availableProcessors() / 2),
            Int.MAX_VALUE,
            30L, TimeUnit.SECONDS,
            SynchronousQueue<Runnable>()
        )
    }
}
