package app.contract

/** A barcode scanner on a reader: [tag] names the reader; its states are Idle, Ready and one ScanResult per scan. */
interface BarcodeScanner {
    val tag: String

    sealed class State {
        object Idle : State() {
            override fun toString(): String = "Idle"
        }

        object Ready : State() {
            override fun toString(): String = "Ready"
        }

        class ScanResult(val barcode: String) : State() {
            override fun toString(): String = "ScanResult"
        }
    }
}
