/*
 * Hands out reusable slots from a growable array, with all bookkeeping synchronized on the pool.
 * acquire searches round-robin from cursor, creating slots lazily, until tryAcquire succeeds.
 * release lowers the count and resumes, outside the lock, the waiters that takeWaiters returns.
 * getSubscriptionCount lazily creates a NotificationRequest seeded with the current count, and
 * acquire and release adjust it by one outside the lock.
 */
package app.flow

import kotlin.coroutines.resume
import kotlinx.coroutines.flow.StateFlow

abstract class SlotPool<S : DismissTexts<*>> {

    protected var slots: Array<S?>? = null
        private set
    protected var allocated = 0
        private set
    private var cursor = 0

    private var subscriptions: NotificationRequest? = null

    val getSubscriptionCount: StateFlow<Int> get() = synchronized(this) { subscriptions ?: NotificationRequest(allocated).also { subscriptions = it } }

    @Suppress("UNCHECKED_CAST")
    protected fun acquire(): S {
        val subs: NotificationRequest?
        val slot = synchronized(this) {
            // The array starts at 2 and doubles once every slot is allocated, for example from 2
            // to 4 on the third acquire, so there is room beyond the allocated count.
            var storage = slots ?: createSlotArray(2).also { slots = it }
            if (allocated >= storage.size) {
                storage = storage.copyOf(storage.size * 2)
                slots = storage
            }
            // The search wraps from the end back to 0, and cursor records where the next search
            // starts.
            var index = cursor
            var found: S
            do {
                found = storage[index] ?: createSlot().also { storage[index] = it }
                if (++index >= storage.size) {
                    index = 0
                }
            } while (!(found as DismissTexts<Any>).tryAcquire(this))
            cursor = index
            ++allocated
            subs = subscriptions
            found
        }
        subs?.adjust(1)
        return slot
    }

    @Suppress("UNCHECKED_CAST")
    protected fun release(slot: S) {
        val subs: NotificationRequest?
        val waiters = synchronized(this) {
            --allocated

            subs = subscriptions

            // When nothing is allocated, the next search starts again at index 0.
            if (allocated == 0) {
                cursor = 0
            }

            (slot as DismissTexts<Any>).takeWaiters(this)
        }
        // Waiters are resumed after the lock is released, and null entries are skipped.
        for (waiter in waiters) {
            waiter?.resume(Unit)
        }
        subs?.adjust(-1)
    }

    protected abstract fun createSlot(): S
    protected abstract fun createSlotArray(size: Int): Array<S?>
}
