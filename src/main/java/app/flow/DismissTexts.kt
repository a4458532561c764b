package app.flow

import kotlin.coroutines.Continuation

/**
 * A slot of a [SlotPool], held by one user at a time: [tryAcquire] takes it for the pool if it is
 * free; [takeWaiters] frees it and hands back the continuations that waited on it, to be resumed.
 */
abstract class DismissTexts<F> {
    abstract fun tryAcquire(pool: F): Boolean

    abstract fun takeWaiters(pool: F): Array<Continuation<Unit>?>
}
