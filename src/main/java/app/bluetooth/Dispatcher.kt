package app.bluetooth

import java.io.Closeable
import java.util.UUID

/**
 * A reader's Bluetooth device as the transports see it: its name and the services it offers,
 * each with its characteristics.
 */
interface Dispatcher {
    val name: String
    val services: List<Service>

    interface Service {
        val uuid: UUID
        val characteristics: List<Characteristic>
    }

    interface Characteristic {
        val uuid: UUID
    }
}

/**
 * A connection attempt opened through the scanner (Scanner.connect); closing it ends the attempt.
 */
interface ScanOperation : Closeable
