package ble.gatt

import android.os.Handler
import android.os.HandlerThread
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.Collections

@RunWith(RobolectricTestRunner::class)
class SerialTaskQueueTest {

    /** A task with nothing to wait for (no gatt) lets the next one run; one that waits holds it until reset(). */
    @Test
    fun finishedTaskMovesOnAndWaitingTaskHoldsTheQueue() {
        val thread = HandlerThread("queue").apply { start() }
        val handler = Handler(thread.looper)
        val queue = SerialTaskQueue(handler)
        val ran = Collections.synchronizedList(mutableListOf<Int>())

        queue.awaitCondition { ran.add(1); true }
        queue.awaitCondition { ran.add(2); false }
        queue.awaitCondition { ran.add(3); false }
        shadowOf(thread.looper).idle()
        assertEquals(listOf(1, 2), ran)

        handler.post { queue.reset() }
        shadowOf(thread.looper).idle()
        assertEquals(listOf(1, 2, 3), ran)
        queue.shutdown()
    }
}
