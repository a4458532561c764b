/*
 * Builds a not-yet-started coroutine from a suspending function that has a receiver, and lets
 * callers route a continuation through its interceptor. It does this with the stdlib's internal
 * continuation classes, which is why the suppressions are needed. A compiled suspend lambda builds
 * its own state machine. Any other function is wrapped in a two-step coroutine: the first resume
 * runs the block and the second returns its result.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.coroutines

import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.jvm.internal.BaseContinuationImpl
import kotlin.coroutines.jvm.internal.ContinuationImpl
import kotlin.coroutines.jvm.internal.RestrictedContinuationImpl
import kotlin.coroutines.jvm.internal.probeCoroutineCreated

fun <R, T> ((R, Continuation<T>) -> Any?)
.createCoroutineUnintercepted(receiver: R, completion: Continuation<T>): Continuation<Unit> {
    // Every branch links to the probed completion rather than the raw one, so the creation hook
    // sees this coroutine.
    val probeCompletion = probeCoroutineCreated(completion)
    return when (this) {
        is BaseContinuationImpl ->
            create(receiver, probeCompletion)
        else -> {
            val context = probeCompletion.context
            // An empty context cannot hold an interceptor, so the restricted base is enough, since
            // it accepts only EmptyCoroutineContext. Any other context is carried along so that
            // intercepted() can use it.
            if (context === EmptyCoroutineContext)
                UnconfinedCoroutine(probeCompletion, block = this, receiver)
            else
                ContextCoroutine(probeCompletion, context, block = this, receiver)
        }
    }
}

@Suppress("UNCHECKED_CAST")
fun <T> (Continuation<T>)
.intercepted(): Continuation<T> = ((this as? ContinuationImpl)?.intercepted() ?: this) as Continuation<T>

@Suppress("UNCHECKED_CAST")
private class UnconfinedCoroutine<R, T>(
    completion: Continuation<T>,
    private val block: (R, Continuation<T>) -> Any?,
    private val receiver: R
) : RestrictedContinuationImpl(completion as Continuation<Any?>) {
    private var label = 0

    // At label 0 the first resume runs the block, and if the block returns without suspending,
    // that value completes the coroutine. At label 1 the block suspended and was resumed through
    // this, so its result is passed on. Any resume after that is an error.
    override fun invokeSuspend(result: Result<Any?>): Any? = when (label) {
        0 -> {
            label = 1
            result.getOrThrow()
            block(receiver, this as Continuation<T>) // run block
        }
        1 -> {
            label = 2
            result.getOrThrow() // return result
        }
        else -> error("This coroutine had already completed")
    }
}

@Suppress("UNCHECKED_CAST")
private class ContextCoroutine<R, T>(
    completion: Continuation<T>,
    context: CoroutineContext,
    private val block: (R, Continuation<T>) -> Any?,
    private val receiver: R
) : ContinuationImpl(completion as Continuation<Any?>, context) {
    private var label = 0

    override fun invokeSuspend(result: Result<Any?>): Any? = when (label) {
        0 -> {
            label = 1
            result.getOrThrow()
            block(receiver, this as Continuation<T>) // run block
        }
        1 -> {
            label = 2
            result.getOrThrow() // return result
        }
        else -> error("This coroutine had already completed")
    }
}
