package app.transaction

import app.contract.BarcodeScanner
import card.reader.AccessibilityConfig
import card.reader.ScreenState
import app.state2.StateListener

/**
 * Gives a built-in reader its barcode scanner: the scanner is built (createScanner) when the reader
 * reports its first state, once per reader; from then on it follows the reader's device link.
 */
class BarcodeScannerRegistrar(
    private val config: AccessibilityConfig,
    private val createScanner: () -> BarcodeScanner,
) : StateListener<ScreenState> {

    var scanner: BarcodeScanner? = null
        private set

    override fun onChanged(value: ScreenState) {
        if (scanner == null) scanner = createScanner()
    }
}
