/*
 * Declares a reader link that is driven only by commands: callers pass a Command to send and learn
 * the outcome by watching state, since send returns nothing. The sealed classes let a when over
 * Command or State cover every case without an else branch.
 */
package app.statemachine

import app.bluetooth.BluetoothSocket
import app.bluetooth.Dispatcher
import app.state2.StateFlow
import emv.Frame
import emv.StreamFrameReader

/**
 * The frame link to a Datecs V1 reader over Bluetooth SPP (ReaderV1Transport): commands in, link
 * state out. Every state from Ready to RequestFailed holds the open channel and socket.
 */
interface ReaderTransport {
    val state: StateFlow<State>

    fun send(command: Command)

    sealed class Command {
        class Connect(val address: String, val device: Dispatcher) : Command() {
            /**
             * Only the address is printed, so the Dispatcher stays out of logs.
             */
            override fun toString(): String = "Connect($address)"
        }

        // replyExpected says whether the link should wait for an answer frame after sending
        // packet.
        class Request(val packet: Frame, val replyExpected: Boolean) : Command() {
            override fun toString(): String = "Request($packet, $replyExpected)"
        }

        object Disconnect : Command() {
            override fun toString(): String = "Disconnect"
        }
    }

    sealed class State {
        object Disconnected : State() {
            override fun toString(): String = "Disconnected"
        }

        class Connecting(val address: String, val device: Dispatcher) : State() {
            override fun toString(): String = "Connecting"
        }

        /**
         * Sealed, so code that needs the channel or socket can match Connection once instead of
         * each of the five subclasses below.
         */
        sealed class Connection(val channel: StreamFrameReader, val socket: BluetoothSocket) : State()

        class Ready(channel: StreamFrameReader, socket: BluetoothSocket) : Connection(channel, socket) {
            override fun toString(): String = "Ready"
        }

        class Requesting(
            channel: StreamFrameReader, socket: BluetoothSocket,
            val request: Frame, val replyExpected: Boolean
        ) : Connection(channel, socket) {
            override fun toString(): String = "Requesting"
        }

        /** expected is the request still waiting for its reply, null when none is. */
        class Listening(
            channel: StreamFrameReader, socket: BluetoothSocket,
            val expected: Frame?, val received: Frame
        ) : Connection(channel, socket) {
            override fun toString(): String = "Listening"
        }

        /**
         * Keeps the request frame, so a listener can tell which request the state is about.
         */
        class TimedOut(channel: StreamFrameReader, socket: BluetoothSocket, val request: Frame) : Connection(channel, socket) {
            override fun toString(): String = "TimedOut"
        }

        /**
         * Like TimedOut, it carries the request frame while the channel and socket stay open.
         */
        class RequestFailed(channel: StreamFrameReader, socket: BluetoothSocket, val request: Frame) : Connection(channel, socket) {
            override fun toString(): String = "RequestFailed"
        }

        object Disconnecting : State() {
            override fun toString(): String = "Disconnecting"
        }

        object NotPaired : State() {
            override fun toString(): String = "NotPaired"
        }
    }
}
