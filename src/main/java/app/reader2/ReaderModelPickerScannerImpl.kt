/*
 * Runs one ReaderScanner at a time and copies the readers it finds into its own state. start swaps
 * Idle for a Started state that holds a scanner made by createScanner. mutate reacts to each
 * (previous, next) pair: when Started is entered, it subscribes scanObserver to that scanner and
 * dispatches Start, and when Started is left it does the reverse. scanObserver writes each
 * Scanning snapshot's devices into Started and keeps the model and scanner. stop sets Idle
 * whatever the current state, so calling it while Idle changes nothing.
 */
package app.reader2

import app.scheduler.Scheduler
import app.state2.StateListener
import observable.TraceableStateFlow
import app.reader2.ReaderModelPickerScanner.ScannerState
import app.reader2.ReaderScanner.ScanAction
import app.reader2.ReaderScanner.ScanState
import card.reader.DatecsVersion

internal class ReaderModelPickerScannerImpl(
    private val scheduler: Scheduler,
    private val createScanner: (DatecsVersion) -> ReaderScanner,
    initialState: ScannerState = ScannerState.Idle,
) : ReaderModelPickerScanner {
    private val state: TraceableStateFlow<ScannerState> =
        TraceableStateFlow.create(initialState, this::mutate)

    /**
     * Ignores the current state, so it works whether or not a scan is running.
     */
    internal object ResetToIdle : (ScannerState) -> ScannerState {
        override fun invoke(current: ScannerState): ScannerState {
            return ScannerState.Idle
        }
    }

    // Copies the devices of a scanning reader into the started state
    internal class ScanStateUpdate(
        private val scanState: ScanState.Scanning,
    ) : (ScannerState) -> ScannerState {
        /**
         * If stop has already set Idle, a late Scanning snapshot is dropped instead of bringing
         * Started back.
         */
        override fun invoke(previous: ScannerState): ScannerState {
            return if (previous is ScannerState.Started) {
                ScannerState.Started(
                    previous.model,
                    scanState.devices,
                    previous.scanner
                )
            } else previous
        }
    }

    private val scanObserver: StateListener<ScanState> =
        StateListener { current ->
            if (current is ScanState.Scanning) {
                // Other scan states, such as stopping, Done or FailedScan, are ignored, so Started
                // keeps the last list of readers it saw.
                this.getState().update(ScanStateUpdate(current))
            }
        }

    override fun getState(): TraceableStateFlow<ScannerState> {
        return this.state
    }

    /**
     * createScanner runs inside the update, so a failure to build a scanner leaves the state as it
     * was.
     */
    override fun start(model: DatecsVersion) {
        state.update { current ->
            if (current is ScannerState.Idle) {
                ScannerState.Started(model, emptyList(), this.createScanner.invoke(model))
            } else {
                // Calling start twice without stop in between throws here.
                throw AssertionError("Should stop before starting again")
            }
        }
    }

    override fun stop() {
        state.update(ResetToIdle)
    }

    private fun mutate(previous: ScannerState, next: ScannerState) {
        val started: Boolean = previous is ScannerState.Started
        if (!started && next is ScannerState.Started) {
            val nextStarted: ScannerState.Started = next
            nextStarted.scanner.getState().addListener(scanObserver, scheduler)
            nextStarted.scanner.dispatch(ScanAction.Start)
        }
        if (started && next !is ScannerState.Started) {
            // The cast holds because started was computed from previous just above.
            val startedPrevious: ScannerState.Started = previous as ScannerState.Started
            startedPrevious.scanner.getState().removeListener(scanObserver)
            startedPrevious.scanner.dispatch(ScanAction.Stop)
        }
    }
}
