package app.flow

import kotlin.coroutines.Continuation
import kotlinx.coroutines.flow.FlowCollector

// The suspending emit reference viewed as a plain three-argument function taking the continuation
@Suppress("UNCHECKED_CAST")
val emitFunction =
    FlowCollector<Any?>::emit as Function3<FlowCollector<Any?>, Any?, Continuation<Unit>, Any?>
