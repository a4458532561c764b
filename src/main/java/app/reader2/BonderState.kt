package app.reader2

import app.state2.StateFlow
import card.reader.Device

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
}
