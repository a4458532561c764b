package app.reader2

import app.bluetooth.Scanner
import app.reader.ReaderStore
import app.state2.StateFlow
import app.storage2.KeyStoreProvider
import card.reader.DatecsVersion
import card.reader.Device
import card.reader.DeviceColor

/**
 * Pairing of one new reader, as the reader screens see it: driven by BondingAction and reported
 * through BonderStateChange. app.statemachine.ReaderBonder implements it.
 */
interface BonderState {

    val state: StateFlow<BonderStateChange>

    fun onAction(action: BondingAction)

    enum class BondFailure {
        Cancelled,
        CodeRejected,
        ConfirmCodeTimeout,
        InvalidHardware,
        InvalidNonce,
        InvalidPublicKey,
        NoEncryption,
        TransportError,
    }

    sealed class BondingAction {
        object Start : BondingAction() {
            override fun toString() = "Start"
        }

        object Confirm : BondingAction() {
            override fun toString() = "Confirm"
        }

        object Cancelled : BondingAction() {
            override fun toString() = "Cancelled"
        }
    }

    sealed class BonderStateChange {
        object Idle : BonderStateChange() {
            override fun toString() = "Idle"
        }

        object InProgress : BonderStateChange() {
            override fun toString() = "InProgress"
        }

        class ConfirmCode(val code: Int) : BonderStateChange() {
            override fun toString() = "ConfirmCode"
        }

        class ConfirmCodeOnReader(val code: Int) : BonderStateChange() {
            override fun toString() = "ConfirmCodeOnReader"
        }

        object Working : BonderStateChange() {
            override fun toString() = "Working"
        }

        class Done(val readerId: String, val device: Device) : BonderStateChange() {
            override fun toString() = "Done($readerId)"
        }

        class Failed(val failure: BondFailure) : BonderStateChange() {
            override fun toString() = "Failed($failure)"
        }
    }

    companion object {
        /** The bonder of one scanned reader (app.statemachine.ReaderBonder). */
        fun create(
            scanner: Scanner, readerStore: ReaderStore, keyStoreProvider: KeyStoreProvider, model: DatecsVersion,
            name: String, serialNumber: String, productColor: DeviceColor,
        ): BonderState =
            // S4-PLACEHOLDER (pairing area): ReaderBonder (app/statemachine/ReaderBonder.kt) is not in the build yet.
            throw NotImplementedError("ReaderBonder for $name")
    }
}
