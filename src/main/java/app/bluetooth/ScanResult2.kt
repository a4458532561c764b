package app.bluetooth

import android.bluetooth.BluetoothClass
import android.bluetooth.BluetoothDevice
import android.util.SparseArray
import java.util.UUID

/**
 * A device found by classic discovery (ACTION_FOUND) with the signal strength reported with it.
 * Classic discovery carries no manufacturer data; service UUIDs are those the device has cached.
 */
class ScanResult2(device: BluetoothDevice, override val rssi: Short) : DiscoveredDevice {
    override val address: String = device.address
    override val name: String? = device.name
    override val bluetoothClass: BluetoothClass? = device.bluetoothClass
    override val serviceUuids: List<UUID> = device.uuids?.map { it.uuid } ?: emptyList()
    override val manufacturerData: SparseArray<ByteArray> = SparseArray()
}
