package app.readermodel

import app.bluetooth.Scanner
import app.environment.Environment
import app.statemachine.ActionProcessor
import app.statemachine.ReaderState
import app.statemachine.ReaderStateMachine
import app.statemachine.ReaderStateMachine2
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
    // The scanner opens the reader's BLE peripheral; the machine talks to it over its V2 transport
    // (app.statemachine.ReaderStateMachine).
    DatecsVersion.DatecsV2 -> ReaderStateMachine2(
        Environment(
            ReaderStateMachine(address),
            scanner.openSession(address, device.model.code) ?: throw IllegalStateException("No Bluetooth device $address")
        ),
        address,
        device.mode,
        // Idle until connected, as the V1 machine starts: a session that opens on an error state
        // is taken as a lost link by those who listen from the start (the bonder).
        initialState = ReaderState.BaseState.Initial
    )
    DatecsVersion.DatecsTouchV1 -> checkNotNull(reader).createReader()
}
