package app.environment

import app.bluetooth.Dispatcher
import app.platform.Logger2
import statemachine.ReaderV2Transport

/**
 * What a Datecs V2 reader state machine (app.statemachine.ReaderStateMachine2) runs with: the BLE
 * frame link to its reader ([channel], app.statemachine.ReaderStateMachine), the reader's GATT
 * peripheral that the link connects to, and its loggers.
 */
class Environment(
    val channel: ReaderV2Transport,
    val gatt: Dispatcher,
) {
    fun createLogger(name: String): Logger2 = Logger2.create(name)
}
