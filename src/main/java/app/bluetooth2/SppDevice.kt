package app.bluetooth2

import app.bluetooth.BluetoothSocket
import app.bluetooth.ByteSource
import app.bluetooth.Dispatcher
import app.bluetooth.SppCharacteristic
import java.util.UUID

/**
 * A classic Bluetooth reader as the V1 transport sees it: one SPP service whose characteristic
 * opens the device's shared SPP connection for writing (socket) and reading (inputStream).
 */
class SppDevice(override val name: String, private val connection: Connection) : Dispatcher {

    override val services: List<Dispatcher.Service> = listOf(object : Dispatcher.Service {
        override val uuid: UUID = connection.getUuid()
        override val characteristics: List<Dispatcher.Characteristic> = listOf(object : SppCharacteristic {
            override val uuid: UUID = connection.getUuid()
            override val socket: BluetoothSocket get() = connection.openWriter()
            override val inputStream: ByteSource get() = connection.openReader()
        })
    })
}
