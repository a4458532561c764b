/*
 * Posts tagged, delayed tasks on Scheduler.main() and moves the paused main-looper clock by hand
 * to see which tasks have run.
 */
package app.scheduler

import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class SchedulerTest {

    @Test
    fun tasksRunInTimeOrderAndCancelRemovesTaggedOnes() {
        val scheduler = Scheduler.main()
        val ran = mutableListOf<String>()

        scheduler.postDelayed("late", delay = 200, timeUnit = TimeUnit.MILLISECONDS) { ran += "late" }
        scheduler.postDelayed("early", delay = 100, timeUnit = TimeUnit.MILLISECONDS) { ran += "early" }
        scheduler.postDelayed("cancelled", delay = 50, timeUnit = TimeUnit.MILLISECONDS) { ran += "cancelled" }
        // Has no delay, so it runs at the first idle, before any delayed task.
        scheduler.post { ran += "now" }
        // Cancelling by tag before the clock moves means the 50 ms task never runs.
        scheduler.cancel("cancelled")

        // 150 ms passes the 100 ms task but not the 200 ms one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150))
        assertEquals(listOf("now", "early"), ran)

        // 250 ms have now passed, beyond the 200 ms task.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        assertEquals(listOf("now", "early", "late"), ran)
    }
}
