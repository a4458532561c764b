package app.contract

import app.analytics.Analytics
import app.analytics.AnalyticsEvent
import org.json.JSONObject

/** Reports a barcode scanner's state changes: each scan goes to analytics as a "BarcodeScanned" event. */
class BarcodeScannerMutator private constructor(private val tag: String, private val analytics: Analytics) {

    fun applyMutation(old: BarcodeScanner.State, new: BarcodeScanner.State) {
        if (new is BarcodeScanner.State.ScanResult && new !== old) {
            analytics.track(AnalyticsEvent("CardReader", "BarcodeScanner", tag, "BarcodeScanned", JSONObject()))
        }
    }

    companion object {
        fun create(tag: String, analytics: Analytics) = BarcodeScannerMutator(tag, analytics)
    }
}
