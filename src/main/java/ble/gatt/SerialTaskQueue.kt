package ble.gatt

import android.os.Handler
import java.util.ArrayDeque

class SerialTaskQueue(
    @Volatile private var handler: Handler?
) : TaskRunner {

    private var running = false
    private val queue = ArrayDeque<() -> Boolean>()


    /**
     * Runs only on the handler thread; reset() asserts this, which is why running is not
     * synchronized.
     */
    private fun runNext() {
        // Do not run another command until previous is finished
        if (running) return

        synchronized(queue) {
            queue.poll()
        }?.also { task ->
            // Task is started. No need to start one more
            running = true
            // A task that returns true has nothing left to wait for, so the next run is posted
            val isRepeat = task()
            if (isRepeat) {
                running = false
                handler?.post(::runNext)
            }
        }
    }

    override fun reset() {
        val handler = handler ?: return
        val currentThread = Thread.currentThread()
        if (currentThread != handler.looper.thread) throw AssertionError()
        running = false
        runNext()
    }

    override fun awaitCondition(condition: () -> Boolean) {
        val isNeedRun = synchronized(queue) {
            queue.add(condition)
            // Only the first task of an empty queue needs a post. Later ones start from reset()
            // after the current task finishes.
            queue.size == 1
        }
        if (isNeedRun) {
            handler?.post(::runNext)
        }
    }

    override fun shutdown() {
        val handler = handler
        // Cleared before quitting, so later posts, schedules and resets do nothing.
        this.handler = null
        handler?.looper?.quit()
    }

    override fun schedule(delayMillis: Long, action: () -> Unit) {
        handler?.postDelayed(action, delayMillis)
    }
}
