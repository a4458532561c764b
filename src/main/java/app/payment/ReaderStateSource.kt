package app.payment

import app.state2.StateFlow

interface ReaderStateSource {
    sealed class ReaderStateValue {
        object StateIdle : ReaderStateValue()

        /**
         * Only the ready state carries the list of reader configs.
         */
        class StateReady(val readers: List<ReaderConfig>) : ReaderStateValue()

        object StateFailed : ReaderStateValue()
    }

    fun getState(): StateFlow<ReaderStateValue>
}
