/*
 * Registers a periodic JobScheduler job that runs ZettleSyncService, at most once for each
 * instance.
 */
package app.sync

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import com.zalsavel.android.auth.sync.ZettleSyncService

internal class SyncScheduler(private val context: Context) {

    @Volatile
    private var scheduled = false

    private fun scheduleJob() {
        val serviceName = ComponentName(context, ZettleSyncService::class.java)
        // The job uses id 0 and a period of 900000 ms, which is 15 minutes, and it needs any
        // network connection.
        val builder = JobInfo.Builder(0, serviceName)
        builder.setPeriodic(900000)
        builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
        val scheduler = context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
        scheduler.schedule(builder.build())
    }

    /**
     * Only the first call on an instance schedules the job; later calls return immediately.
     */
    fun ensureScheduled() {
        if (scheduled) return
        scheduled = true
        scheduleJob()
    }
}
