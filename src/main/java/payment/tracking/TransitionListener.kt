package payment.tracking

import app.connection.ConnectionMachine

/**
 * Told of every state change of a QR-code transaction, with the event that caused it.
 */
fun interface TransitionListener {
    fun onTransition(
        oldState: ConnectionMachine.ConnectionState,
        newState: ConnectionMachine.ConnectionState,
        event: ConnectionMachine.ConnectionEvent,
    )
}
