// Stand-in for a paired Datecs V1 reader's Bluetooth serial port (SPP) under Robolectric's Bluetooth
// shadows: the reader's BluetoothDevice is bonded, and the serial socket that the system hands out
// for it (Robolectric hands out one socket for every device) carries the bytes to and from the
// StandInReader, in both directions, as the radio link would.
package standin.reader

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import app.bluetooth.SppCharacteristic
import app.core.ByteArrayView
import org.robolectric.Shadows.shadowOf
import java.io.IOException

/** Shows this reader as the bonded device [name] at [address] whose serial socket leads to it. */
fun StandInReader.pairedSppDevice(address: String, name: String): BluetoothDevice {
    val adapter = BluetoothAdapter.getDefaultAdapter()
    val device = adapter.getRemoteDevice(address)
    shadowOf(device).setName(name)
    shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED)
    shadowOf(adapter).setBondedDevices(setOf(device))
    val socket = shadowOf(device.createRfcommSocketToServiceRecord(StandInReader.SPP))
    val link = sppDevice(name).services.single().characteristics.single() as SppCharacteristic
    val toReader = socket.outputStreamSink
    val fromReader = socket.inputStreamFeeder
    Thread({
        val buffer = ByteArray(1024)
        try {
            while (true) {
                val n = toReader.read(buffer)
                if (n < 0) break
                link.socket.write(ByteArrayView.Companion.INSTANCE.createView(buffer.copyOf(n), 0, n))
            }
        } catch (e: IOException) {
        }
    }, "standin-spp-out").apply { isDaemon = true }.start()
    Thread({
        try {
            while (true) {
                val chunk = link.inputStream.read() ?: break
                fromReader.write(chunk.copyOfRange(0, chunk.length))
                fromReader.flush()
            }
        } catch (e: IOException) {
        }
    }, "standin-spp-in").apply { isDaemon = true }.start()
    return device
}
