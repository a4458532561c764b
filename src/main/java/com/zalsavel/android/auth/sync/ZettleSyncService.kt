package com.zalsavel.android.auth.sync

import android.app.job.JobParameters
import android.app.job.JobService
import app.sync.SyncService

/**
 * The periodic sync job that SyncScheduler schedules: one sync run of the started SyncService; a
 * failed run is rescheduled.
 */
class ZettleSyncService : JobService() {

    override fun onStartJob(params: JobParameters?): Boolean {
        val service = SyncService.current ?: return false
        service.stateMachine.sync { success -> jobFinished(params, !success) }
        return true
    }

    override fun onStopJob(params: JobParameters?): Boolean = true
}
