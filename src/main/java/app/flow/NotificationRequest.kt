package app.flow

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

/** A [SlotPool]'s count of taken slots, as a state flow that [adjust] moves by a delta. */
class NotificationRequest(initialValue: Int) : StateFlow<Int> {
    private val count = MutableStateFlow(initialValue)

    override val value: Int get() = count.value

    override val replayCache: List<Int> get() = count.replayCache

    override suspend fun collect(collector: FlowCollector<Int>): Nothing = count.collect(collector)

    fun adjust(delta: Int) = count.update { it + delta }
}
