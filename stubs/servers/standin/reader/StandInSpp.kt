// Stand-in for a paired Datecs V1 reader's Bluetooth serial port (SPP) under Robolectric's Bluetooth
// shadows: the reader's BluetoothDevice is bonded, and the serial socket that the system hands out
// for it leads to the StandInReader (StandInReader.bridgeSpp).
package standin.reader

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import org.robolectric.Shadows.shadowOf

/** Shows this reader as the bonded device [name] at [address] whose serial socket leads to it. */
fun StandInReader.pairedSppDevice(address: String, name: String): BluetoothDevice {
    val adapter = BluetoothAdapter.getDefaultAdapter()
    val device = adapter.getRemoteDevice(address)
    shadowOf(device).setName(name)
    shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED)
    shadowOf(adapter).setBondedDevices(setOf(device))
    bridgeSpp(address)
    return device
}
