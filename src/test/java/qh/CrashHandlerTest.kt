/*
 * Checks that once the crash reporter's handler is added to ThreadCrashHandlers, a crash on a
 * thread from the SDK's ThreadFactory is logged once under the tag Crash and still reaches the
 * process's default handler exactly once.
 */
package qh

import app.scheduler.ThreadFactory
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

/** initialize's first step: the crash handler is registered with the SDK's threads. */
@RunWith(RobolectricTestRunner::class)
class CrashHandlerTest {

    @Test
    fun aCrashOnAnSdkThreadIsLoggedOnceAndReachesTheDefaultHandlerOnce() {
        val seenByDefault = mutableListOf<Throwable>()
        // The earlier default handler is saved and restored in finally, so the recording handler
        // does not outlive this test.
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { _, e -> seenByDefault += e }
        try {
            ThreadCrashHandlers.instance().addUncaughtExceptionHandler(CrashReporter.create(RuntimeEnvironment.getApplication()).uncaughtExceptionHandler())

            val thread = ThreadFactory.factory.newThread("crashing", true) { throw IllegalStateException("boom") }
            thread.start()
            // Waits up to 5 s for the thread to die; uncaught-exception handlers run on the dying
            // thread, so both have run before the asserts.
            thread.join(5000)

            assertEquals(listOf("boom"), seenByDefault.map { it.message })
            val logged = ShadowLog.getLogsForTag("Crash").filter { it.throwable?.message == "boom" }
            assertEquals(1, logged.size)
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous)
        }
    }
}
