package app.bluetooth

import java.io.IOException

/**
 * The serial port (SPP) characteristic of a classic Bluetooth reader: reading socket connects it;
 * inputStream gives the bytes the reader sends.
 */
interface SppCharacteristic : Dispatcher.Characteristic {
    @get:Throws(IOException::class)
    val socket: BluetoothSocket
    @get:Throws(IOException::class)
    val inputStream: ByteSource
}
