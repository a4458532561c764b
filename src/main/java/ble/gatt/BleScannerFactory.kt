/*
 * Exposes a single Factory that builds a BlePeripheral for one device. It uses scan settings
 * derived from the default platform's device info and a callback that opens a GattConnection for
 * that same context, device and lock.
 */
package ble.gatt

import android.bluetooth.BluetoothDevice
import android.content.Context
import app.bluetooth.ConnectionLock
import app.bluetooth.Dispatcher
import app.bluetooth.ScanSource as ScanListener
import app.platform.Platform
import app.bluetooth.Scanner

interface BleScannerFactory : Dispatcher {
    companion object {
        val FACTORY: Factory = Factory
    }

    object Factory {
        fun create(context: Context, scanner: Scanner, listener: ScanListener?, lock: ConnectionLock, device: BluetoothDevice): BleScannerFactory {
            return BlePeripheral(scanner, ScanConfigs.createScanSettings(Platform.DEFAULT.deviceInfo), device, listener, lock, { s -> GattConnection.FACTORY.invoke(s, context, device, lock) })
        }
    }
}
