package tracking

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import com.zalsavel.payments.android.analytics.AnalyticsJobService
import java.util.concurrent.TimeUnit

/**
 * The periodic analytics upload job: [start] (re)schedules AnalyticsJobService every interval (at
 * least the job scheduler's shortest period), when a network is up.
 */
class PeriodicTask private constructor(private val context: Context, private val intervalMs: Long) {

    fun start() {
        val job = JobInfo.Builder(JOB_ID, ComponentName(context, AnalyticsJobService::class.java))
            .setPeriodic(maxOf(intervalMs, JobInfo.getMinPeriodMillis()))
            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
            .build()
        (context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler).schedule(job)
    }

    companion object {
        const val JOB_ID = 0x5a1e

        fun schedule(context: Context, interval: Long, unit: TimeUnit) =
            PeriodicTask(context.applicationContext, unit.toMillis(interval))
    }
}
