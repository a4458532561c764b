package com.fenvevo.identity.helper

import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

internal class TaskScheduler(
    private val executor: ScheduledExecutorService,
) {

    /**
     * The delay is in milliseconds. The returned future can cancel the block before it runs.
     */
    fun schedule(delay: Long, block: () -> Unit): ScheduledFuture<*> {
        // Wrap the block in a Runnable so the Runnable overload of schedule is used
        return executor.schedule(
            Runnable { block() },
            delay,
            TimeUnit.MILLISECONDS,
        )
    }
}
