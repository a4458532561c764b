package app.bluetooth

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
