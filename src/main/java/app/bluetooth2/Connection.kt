package app.bluetooth2

import app.bluetooth.BluetoothSocket
import app.bluetooth.ByteSource
import java.io.IOException
import java.util.UUID

/**
 * An open link to a device: readers and writers share it until the last one closes.
 */
interface Transport {
    @Throws(IOException::class)
    fun openReader(): ByteSource

    @Throws(IOException::class)
    fun openWriter(): BluetoothSocket

    fun close()
}

/**
 * A device's SPP channel (BluetoothConnection): opens transports on demand, and is told when the
 * device's link comes up again.
 */
interface Connection {
    @Throws(IOException::class)
    fun openReader(): ByteSource

    @Throws(IOException::class)
    fun openWriter(): BluetoothSocket

    fun getUuid(): UUID

    fun onLinkStateChanged(state: Int)

    fun close()
}
