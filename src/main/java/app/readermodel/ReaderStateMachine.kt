package app.readermodel

import app.bluetooth.Scanner
import app.transaction.ReaderModule
import card.reader.DatecsVersion
import card.reader.Device
import card.reader.StateMachine

/**
 * The state machine of a stored reader, by its model: a Datecs V1 reader over Bluetooth Classic,
 * a Datecs V2 reader over BLE, the Touch terminal's built-in reader from the reader module.
 */
fun createReaderStateMachine(
    companion: StateMachine.StateMachineCompanion,
    reader: ReaderModule,
    scanner: Scanner,
    address: String,
    device: Device,
): StateMachine = when (device.model) {
    // S4-PLACEHOLDER: ActionProcessor (app/statemachine/ActionProcessor.kt) does not compile yet.
    DatecsVersion.DatecsV1 -> throw NotImplementedError("Datecs V1 reader machine for $address")
    // S4-PLACEHOLDER: ReaderStateMachine2 (app/statemachine/ReaderStateMachine2.kt) does not compile yet.
    DatecsVersion.DatecsV2 -> throw NotImplementedError("Datecs V2 reader machine for $address")
    DatecsVersion.DatecsTouchV1 -> reader.createReader()
}
