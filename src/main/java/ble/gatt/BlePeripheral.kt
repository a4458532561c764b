package ble.gatt

import android.bluetooth.BluetoothDevice
import android.bluetooth.le.ScanSettings
import app.bluetooth.ConnectionLock
import app.bluetooth.Dispatcher
import app.bluetooth.ScanSource
import app.bluetooth.Scanner

/**
 * A BLE reader as the transports see it (BleScannerFactory.Factory): asking for its services opens
 * the GATT connection (a new one once the previous has closed) and waits for service discovery.
 */
class BlePeripheral(
    scanner: Scanner,
    config: ScanSettings,
    private val device: BluetoothDevice,
    listener: ScanSource?,
    lock: ConnectionLock,
    private val gattFactory: (String) -> GattConnection
) : BleScannerFactory {

    private var connection: GattConnection? = null

    override val name: String
        get() = device.name ?: device.address

    override val services: List<Dispatcher.Service>
        get() = synchronized(this) {
            connection?.takeIf { it.isConnected } ?: gattFactory(name).also { connection = it }
        }.services
}
