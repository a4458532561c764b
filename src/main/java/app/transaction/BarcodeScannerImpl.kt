package app.transaction

import app.contract.BarcodeScanner
import app.contract.BarcodeScannerMutator
import app.protocol.toBarcode
import app.scheduler.Scheduler
import app.state.MutableState
import app.state2.StateListener

class BarcodeScannerImpl(
    override val tag: String,
    private val mutator: BarcodeScannerMutator,
    deviceLink: DeviceLink,
    scheduler: Scheduler,
    initialState: BarcodeScanner.State = BarcodeScanner.State.Idle,
): BarcodeScanner, StateListener<DeviceLink.State> {

    val state: MutableState<BarcodeScanner.State> = MutableState.create(initialState, ::mutate)

    private fun mutate(old: BarcodeScanner.State, new: BarcodeScanner.State) {
        mutator.applyMutation(old, new)
    }

    init {
        deviceLink.state.addListener(this, scheduler)
    }

    /**
     * Link states not matched below, including replies with any other code, leave the scanner
     * state unchanged.
     */
    override fun onChanged(value: DeviceLink.State) {
        when {
            value is DeviceLink.State.Disconnected -> {
                state.update {
                    BarcodeScanner.State.Idle
                }
            }
            value is DeviceLink.State.Ready -> {
                state.update {
                    BarcodeScanner.State.Ready
                }
            }
            // 1285 is the reply code that carries a scanned barcode
            value is DeviceLink.State.Received && value.message.code == 1285 -> {
                // The scan result is published and then at once replaced by Ready, so each barcode
                // is only a passing state. Swapping these two updates would leave the scanner on
                // the result instead of Ready.
                state.update {
                    BarcodeScanner.State.ScanResult(value.message.toBarcode())
                }
                state.update {
                    BarcodeScanner.State.Ready
                }
            }
        }
    }
}
