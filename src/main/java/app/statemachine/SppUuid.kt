package app.statemachine

import java.util.UUID

/** The Bluetooth Serial Port Profile UUID, which the Datecs V1 reader serves. */
fun sppUuid(): UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
