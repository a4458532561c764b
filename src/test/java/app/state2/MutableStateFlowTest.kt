/*
 * Checks MutableStateFlow.create. Listeners run on the scheduler they were added with, so each
 * test drains the main looper before reading what they saw. The change callback passed to create
 * runs inside update itself, which is why the last test throws without any draining.
 */
package app.state2

import android.os.Looper
import app.scheduler.Scheduler
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MutableStateFlowTest {

    private fun runMain() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun listenerGetsCurrentValueThenChangesUntilRemoved() {
        val changes = mutableListOf<Pair<Int, Int>>()
        // The callback gets the old and new value of each change, which is only (1, 2) by the time
        // of the check.
        val flow = MutableStateFlow.create(1) { old, new -> changes += old to new }
        val seen = mutableListOf<Int>()
        val listener = StateListener<Int> { seen += it }

        // A new listener is sent the current value first, which is why seen starts with 1.
        flow.addListener(listener, Scheduler.main())
        // update returns true when the new value is a different instance.
        assertTrue(flow.update { it + 1 })
        runMain()

        assertEquals(listOf(1, 2), seen)
        assertEquals(listOf(1 to 2), changes)
        assertEquals(2, flow.value)

        flow.removeListener(listener)
        flow.update { 3 }
        runMain()
        assertEquals(listOf(1, 2), seen)
    }

    @Test
    fun sameInstanceIsNoChange() {
        val value = listOf("a")
        val flow = MutableStateFlow.create(value)
        val seen = mutableListOf<List<String>>()
        flow.addListener({ seen += it }, Scheduler.main())

        // Returning the same instance is no change: update returns false and nothing is delivered.
        assertFalse(flow.update { it })
        // An equal but distinct instance is a change.
        assertTrue(flow.update { listOf("a") })
        runMain()

        // The value current when the listener was added, plus the one change.
        assertEquals(2, seen.size)
    }

    @Test(expected = AssertionError::class)
    fun updateFromChangeListenerIsRejected() {
        lateinit var flow: MutableStateFlow<Int>
        // lateinit because the callback refers to flow before it is assigned; calling update from
        // inside the callback throws the expected AssertionError.
        flow = MutableStateFlow.create(0) { _, new -> if (new == 1) flow.update { 2 } }
        flow.update { 1 }
    }
}
