/*
 * Logs a debug entry when a Datecs reader ends a transaction while still in an active step. For
 * each DatecsV1, DatecsV2 or DatecsTouchV1 reader tag, a TransactionMonitor listens to screen
 * states and keeps a MonitorState. Card read, amount and swipe screens mark it Active with a step
 * label, and cancel, error, loading, closed and success screens end it. Other reader versions are
 * ignored, and the monitor map is changed only under the registry lock.
 */
package app.payment

import app.core.ApiException
import app.platform.Logger2
import app.payment.TransactionEvent2.Amount
import app.payment.TransactionEvent2.CardRead
import app.payment.TransactionEvent2.CardSwipe
import app.scheduler.Scheduler
import app.state2.StateListener
import card.reader.DatecsVersion
import card.reader.ReaderListener
import card.reader.ScreenState
import card.reader.StateMachine

class ReaderRegistry5(private val environment: Scheduler) : ReaderListener {
    private val monitors = mutableMapOf<String, TransactionMonitor>()

    override fun onEvent(tag: String, version: DatecsVersion?, device: StateMachine?) {
        if (version == null || device == null) return
        when(version) {
            DatecsVersion.DatecsV1, DatecsVersion.DatecsV2, DatecsVersion.DatecsTouchV1 -> {
                val monitor = synchronized(this) {
                    // A tag registered twice without an onError in between throws instead of
                    // replacing the first monitor.
                    if (monitors.containsKey(tag)) throw AssertionError("Reader with tag '$tag' already registered")
                    TransactionMonitor(version, device).also { monitors[tag] = it }
                }
                monitor.start(environment)
            }
            else -> {}
        }
    }

    override fun onError(tag: String) {
        val monitor = synchronized(this) {
            monitors.remove(tag)
        }
        monitor?.stop()
    }

    class TransactionMonitor(private val model: DatecsVersion, private val device: StateMachine, private val logger: Logger2 = Logger2.create("ReaderTransactionMonitor")) {
        /**
         * Fixed key passed as the first ApiException argument for every logged disconnect.
         */
        private val tag = "DisconnectOnTx"

        private var state: MonitorState = MonitorState.Idle

        private val listener = object : StateListener<ScreenState> {
            override fun onChanged(value: ScreenState) {
                // RetryingState leaves the current step in place, so a retry during PIN entry
                // still counts as active. Any other unlisted state resets to Idle without logging.
                when(value) {
                    is CardRead -> setAuthorizing()
                    is Amount -> setPinEntrance()
                    is CardSwipe -> setValidating()
                    is ScreenState.CancelledState -> transition("Sleeping")
                    is ScreenState.ErrorState -> transition("Disconnected")
                    is ScreenState.LoadingState -> transition("Disconnecting")
                    is ScreenState.ClosedState -> transition("Invalid")
                    is ScreenState.SuccessState -> transition("FallingInSleep")
                    is ScreenState.RetryingState -> { }
                    else -> setIdle()
                }
            }
        }

        // Logs when the reader leaves an active transaction step, then resets to idle
        private fun transition(event: String) {
            // For example, an error screen during PinEntrance logs the message [reader
            // version]PinEntrance -> Disconnected; from Idle nothing is logged.
            when(val mode = state) {
                is MonitorState.Active -> logger.debug("Reader disconnected during tx", ApiException(tag, "[${model}]${mode.label} -> $event"))
                is MonitorState.Idle -> { }
            }
            // The state is reset in both cases, so a later terminal screen does not log the same
            // step twice.
            state = MonitorState.Idle
        }

        private fun setAuthorizing() {
            state = MonitorState.Active("Authorizing")
        }

        private fun setIdle() {
            state = MonitorState.Idle
        }

        private fun setPinEntrance() {
            state = MonitorState.Active("PinEntrance")
        }

        private fun setValidating() {
            state = MonitorState.Active("Validating")
        }

        fun start(scheduler: Scheduler) = device.state.addListener(listener, scheduler)

        fun stop() = device.state.removeListener(listener)
    }

    sealed class MonitorState {
        object Idle: MonitorState()

        class Active(val label: String): MonitorState()
    }
}
