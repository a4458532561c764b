package app.readermodel

import app.bluetooth.Scanner
import app.statemachine.ActionProcessor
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
    reader: ReaderModule?,
    scanner: Scanner,
    address: String,
    device: Device,
): StateMachine = when (device.model) {
    // The scanner opens the reader's Bluetooth device; the machine talks to it over
    // ReaderV1Link(ReaderV1Transport(address)).
    DatecsVersion.DatecsV1 -> ActionProcessor(
        scanner.openSession(address, device.model.code) ?: throw IllegalStateException("No Bluetooth device $address"),
        address
    )
    // The V2 machine (app/statemachine/ReaderStateMachine2.kt) is not in the build yet (#7).
    DatecsVersion.DatecsV2 -> throw NotImplementedError("Datecs V2 reader machine for $address")
    DatecsVersion.DatecsTouchV1 -> checkNotNull(reader).createReader()
}
