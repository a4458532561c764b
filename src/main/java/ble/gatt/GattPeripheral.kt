package ble.gatt

import android.bluetooth.BluetoothGattService
import app.bluetooth.Dispatcher
import java.util.UUID

/**
 * One discovered GATT service: the connection hands it the results for its characteristics.
 */
interface GattPeripheral : Dispatcher.Service {
    fun onData(characteristicUuid: UUID, data: ByteArray)

    fun onFailure(characteristicUuid: UUID, error: Throwable)

    /** A write to the characteristic was acknowledged. */
    fun onConnectionChanged(characteristicUuid: UUID)

    fun close()
}

/**
 * Builds the peripheral for each discovered service.
 */
interface PeripheralFactory {
    fun createPeripheral(service: BluetoothGattService, factory: CharacteristicFactory): GattPeripheral
}

class DefaultPeripheralFactory : PeripheralFactory {
    override fun createPeripheral(service: BluetoothGattService, factory: CharacteristicFactory): GattPeripheral =
        GattServiceImpl(service, factory)
}
