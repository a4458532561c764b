/*
 * Declares a device link that takes Actions through send and reports progress through a StateFlow
 * of States. Callers connect, send Frames and disconnect, then watch state to see whether a Frame
 * was sent, not sent, received or timed out.
 */
package app.transaction

import app.state2.StateFlow
import emv.Frame

interface DeviceLink {
    val state: StateFlow<State>
    /**
     * Returns nothing, so callers follow its effect through state.
     */
    fun send(action: Action)

    sealed class Action {
        object Connect : Action() {
            /**
             * Singleton actions and states override toString so logs show their names rather than
             * default object identifiers.
             */
            override fun toString(): String = "Connect"
        }

        // withAck is true unless the caller passes false.
        class Send(val message: Frame, val withAck: Boolean = true) : Action() {
            override fun toString(): String = "Send ($message, $withAck)"
        }

        object Disconnect : Action() {
            override fun toString(): String = "Disconnect"
        }
    }

    sealed class State {
        object Disconnected : State() {
            override fun toString(): String = "Disconnected"
        }

        object Connecting : State() {
            override fun toString(): String = "Connecting"
        }

        /**
         * Every state from Ready through Timeout carries the connection. Disconnected, Connecting,
         * Invalid and Disconnecting have none.
         */
        class Ready(override val connection: TouchSession) : State(), ActiveConnection {
            override fun toString(): String = "Ready"
        }

        class Sent(override val connection: TouchSession,
                   val message: Frame,
                   val flag: Boolean) : State(), ActiveConnection {
            override fun toString(): String = "Sent"
        }

        class NotSent(override val connection: TouchSession,
                      val message: Frame) : State(), ActiveConnection {
            override fun toString(): String = "NotSent"
        }

        /**
         * reply is nullable, so a Received state may hold no reply Frame.
         */
        class Received(override val connection: TouchSession,
                       val reply: Frame?,
                       val message: Frame) : State(), ActiveConnection {
            override fun toString(): String = "Received"
        }

        /**
         * message is private, so observers of a Timeout can read only its connection.
         */
        class Timeout(override val connection: TouchSession,
                      private val message: Frame) : State(), ActiveConnection {
            override fun toString(): String = "Timeout"
        }

        object Invalid : State() {
            override fun toString(): String = "Invalid"
        }

        object Disconnecting : State() {
            override fun toString(): String = "Disconnecting"
        }
    }
}
