package app.sync

import android.content.Context
import app.network2.Environment

/**
 * Background sync: [start] schedules the periodic sync job, whose runs go through [stateMachine].
 */
class SyncService private constructor(
    private val context: Context,
    private val environment: Environment,
    val stateMachine: SyncStateMachine,
) {
    fun start() {
        current = this
        SyncScheduler(context.applicationContext).ensureScheduled()
    }

    companion object {
        /** The started sync service, which the sync job runs. */
        @Volatile
        var current: SyncService? = null
            private set

        fun create(context: Context, environment: Environment, stateMachine: SyncStateMachine) =
            SyncService(context, environment, stateMachine)
    }
}
