/*
 * A contract for scanning one model at a time: start begins scanning for a model, getState
 * publishes Idle or Started with the readers found so far, and stop returns to Idle.
 */
package app.reader2

import app.state2.StateFlow
import card.reader.DatecsVersion

interface ReaderModelPickerScanner {
    sealed class ScannerState {
        object Idle : ScannerState()

        class Started(
            val model: DatecsVersion,
            val devices: List<DiscoveredReader>,
            val scanner: ReaderScanner,
        ) : ScannerState()
    }

    fun getState(): StateFlow<ScannerState>
    fun start(model: DatecsVersion)
    fun stop()
}
