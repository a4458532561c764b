package app.bluetooth

import android.bluetooth.BluetoothClass
import android.util.SparseArray
import java.util.UUID

/**
 * One device seen by a scan: ScanResultData for a low energy result, ScanResult2 for a classic
 * discovery.
 */
interface DiscoveredDevice {
    val serviceUuids: List<UUID>
    val address: String
    val manufacturerData: SparseArray<ByteArray>
    val rssi: Short
    val bluetoothClass: BluetoothClass?
    val name: String?
}
