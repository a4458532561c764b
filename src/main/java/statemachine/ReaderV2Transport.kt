/*
 * Models the reader link as a state machine driven by commands: callers hand Command values to
 * execute and follow the link through the state flow. Each State class holds as fields the handles
 * it has at that point: first the name and GATT dispatcher, then the PW and CN streams, then the
 * RX reader and TX writer, and last an optional cipher engine. The marker interfaces let code take
 * those handles from any state that has them without matching every class.
 */
package statemachine

import app.bluetooth.ByteSource
import app.bluetooth.CharacteristicStream
import app.bluetooth.Dispatcher
import app.state2.StateFlow
import app.storage2.CipherEngine
import emv.Frame
import emv.ResponseReader

/**
 * The frame link to a Datecs V2 reader over BLE (app.statemachine.ReaderStateMachine): PW tells the
 * reader's power, CN takes the wake-up bytes, TX takes the request containers and RX notifies the
 * reply containers.
 */
interface ReaderV2Transport {

    /**
     * The current link state. A response to a request shows up here as a Responded state, because
     * execute returns nothing.
     */
    val state: StateFlow<State>

    /**
     * Returns nothing, so the outcome of a command can only be seen in a later state.
     */
    fun execute(command: Command)

    sealed class Command {
        // Its text form prints only the name and leaves the GATT dispatcher out.
        class Connect(val name: String, val gatt: Dispatcher) : Command() {
            override fun toString() = "Connect($name)"
        }

        object Disconnect : Command() {
            override fun toString() = "Disconnect"
        }

        // The text form shows only the frame's code and the awaitResponse flag, not the frame's
        // bytes.
        class Request(val command: Frame, val awaitResponse: Boolean) : Command() {
            override fun toString() = "Request(${command.code}, $awaitResponse)"
        }

        // Its text form leaves out the cipher engine.
        class SetEncryption(val encryption: CipherEngine) : Command() {
            override fun toString() = "SetEncryption"
        }

        // Its text form leaves out the wake-up bytes.
        class WakeUp(val data: ByteArray) : Command() {
            override fun toString() = "WakeUp"
        }
    }

    /** The open PW reader and the CN reader and writer. */
    class PwConnection(val pwReader: ByteSource, val cnReader: ByteSource, val cnWriter: CharacteristicStream)

    /** The open RX reader and TX writer. */
    class RxConnection(val reader: ResponseReader, val writer: CharacteristicStream)

    /** A state in which PW is connected. */
    interface PwConnectedState {
        val name: String
        val gatt: Dispatcher
        val pw: PwConnection
    }

    /** A state in which RX and TX are connected too. */
    interface RxConnectedState : PwConnectedState {
        val rx: RxConnection
    }

    /** A state that may carry the link's encryption. */
    interface EncryptedState {
        /**
         * Null where no cipher engine is set. Encrypted overrides it as non-null.
         */
        val encryption: CipherEngine?
    }

    sealed class State {
        object Idle : State() {
            override fun toString() = "Idle"
        }

        /**
         * Only the name and dispatcher exist yet. No PW connection is held.
         */
        class ConnectingPw(val name: String, val gatt: Dispatcher) : State() {
            override fun toString() = "ConnectingPw"
        }

        /** The connection was dropped while PW was still being opened. */
        object Aborting : State() {
            override fun toString() = "Aborting"
        }

        class PwConnected(
            override val name: String,
            override val gatt: Dispatcher,
            override val pw: PwConnection,
        ) : State(), PwConnectedState {
            override fun toString() = "PwConnected"
        }

        /**
         * Adds the CN value to the open PW connection. WakingUp keeps that value and adds the
         * wake-up bytes.
         */
        class PoweredOff(
            override val name: String,
            override val gatt: Dispatcher,
            override val pw: PwConnection,
            val cnValue: ByteArray,
        ) : State(), PwConnectedState {
            override fun toString() = "PoweredOff"
        }

        class WakingUp(
            override val name: String,
            override val gatt: Dispatcher,
            override val pw: PwConnection,
            val cnValue: ByteArray,
            val wakeUpData: ByteArray,
        ) : State(), PwConnectedState {
            override fun toString() = "WakingUp"
        }

        /**
         * Holds only the PW connection. RX and TX are not yet part of the state.
         */
        class ConnectingRx(
            override val name: String,
            override val gatt: Dispatcher,
            override val pw: PwConnection,
        ) : State(), PwConnectedState {
            override fun toString() = "ConnectingRx"
        }

        /**
         * The first state that holds both connections. It has no cipher engine.
         */
        class Connected(
            override val name: String,
            override val gatt: Dispatcher,
            override val pw: PwConnection,
            override val rx: RxConnection,
        ) : State(), RxConnectedState {
            override fun toString() = "Connected"
        }

        class Encrypted(
            override val name: String,
            override val gatt: Dispatcher,
            override val pw: PwConnection,
            override val rx: RxConnection,
            override val encryption: CipherEngine,
        ) : State(), RxConnectedState, EncryptedState {
            override fun toString() = "Encrypted"
        }

        /**
         * The engine is nullable, so this one class serves a request on either a plain or an
         * encrypted link. It keeps the frame and the awaitResponse flag for the reply.
         */
        class Requesting(
            override val name: String,
            override val gatt: Dispatcher,
            override val pw: PwConnection,
            override val rx: RxConnection,
            override val encryption: CipherEngine?,
            val request: Frame,
            val awaitResponse: Boolean,
        ) : State(), RxConnectedState, EncryptedState {
            override fun toString() = "Requesting(${request.code})"
        }

        /**
         * The request is nullable, so a response can be held with no request tied to it.
         */
        class Responded(
            override val name: String,
            override val gatt: Dispatcher,
            override val pw: PwConnection,
            override val rx: RxConnection,
            override val encryption: CipherEngine?,
            val request: Frame?,
            val response: Frame,
        ) : State(), RxConnectedState, EncryptedState {
            override fun toString() = "Responded(${response.code})"
        }

        /**
         * RequestTimedOut and RequestFailed keep the request frame and both connections, so the
         * frame that did not get through is still at hand.
         */
        class RequestTimedOut(
            override val name: String,
            override val gatt: Dispatcher,
            override val pw: PwConnection,
            override val rx: RxConnection,
            override val encryption: CipherEngine?,
            val request: Frame,
        ) : State(), RxConnectedState, EncryptedState {
            override fun toString() = "RequestTimedOut(${request.code})"
        }

        class RequestFailed(
            override val name: String,
            override val gatt: Dispatcher,
            override val pw: PwConnection,
            override val rx: RxConnection,
            override val encryption: CipherEngine?,
            val request: Frame,
        ) : State(), RxConnectedState, EncryptedState {
            override fun toString() = "RequestFailed(${request.code})"
        }

        /**
         * PW is nullable here, so RX can be closed whether or not a PW connection is still held.
         */
        class DisconnectingRx(val pw: PwConnection?, val rx: RxConnection) : State() {
            override fun toString() = "DisconnectingRx"
        }

        /**
         * Only the PW connection remains to be closed.
         */
        class DisconnectingPw(val pw: PwConnection) : State() {
            override fun toString() = "DisconnectingPw"
        }
    }
}
