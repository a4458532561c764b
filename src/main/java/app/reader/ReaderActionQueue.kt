package app.reader

import app.payment.ReaderConfig
import app.payment.ReaderStateSource
import app.payment.ReaderStateSource.ReaderStateValue
import app.state2.MutableStateFlow
import app.state2.StateFlow
import card.reader.Level2

/**
 * Hands the reader store's settled states to the payment session: the readers a payment may use
 * while readers are restored (Ready, possibly empty), none otherwise (Idle).
 */
class ReaderActionQueue private constructor() : ReaderStateSink, ReaderStateSource {

    private val state = MutableStateFlow.create<ReaderStateValue>(ReaderStateValue.StateIdle)

    override fun getState(): StateFlow<ReaderStateValue> = state

    override fun emit(state: ReaderStore.State) {
        val value = when (state) {
            is ReaderStore.State.HasReaders -> ReaderStateValue.StateReady(state.readers.mapNotNull { summary ->
                state.readersByName[summary.key]?.let { entry ->
                    ReaderConfig(summary.key, summary.device, Level2.Unknown, true, entry.stateMachine)
                }
            })
            is ReaderStore.State.Empty -> ReaderStateValue.StateReady(emptyList())
            else -> ReaderStateValue.StateIdle
        }
        this.state.update { value }
    }

    companion object {
        fun create(): ReaderActionQueue = ReaderActionQueue()
    }
}
