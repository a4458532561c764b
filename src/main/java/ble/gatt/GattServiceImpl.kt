/*
 * Wraps one BluetoothGattService as a peripheral. At construction, each characteristic is turned
 * by the factory into a writer chosen from its property bits, and characteristics that match no
 * mask are dropped. Later callbacks, keyed by characteristic UUID, are forwarded to the matching
 * writer.
 */
package ble.gatt

import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import app.bluetooth.Dispatcher.Characteristic
import java.util.UUID

class GattServiceImpl(service: BluetoothGattService, private val connection: CharacteristicFactory) :
    GattPeripheral {

    override val uuid: UUID = service.uuid

    /**
     * The first matching branch wins, so masks with more bits come first. Example: properties
     * containing all of 0x1a's bits also contain 0x0a's bits but take the first branch.
     */
    private val writers = service.characteristics
        .asSequence()
        .mapNotNull { characteristic ->
            val properties = characteristic.properties
            // True when the indicate bit is set; the factories receive the negated value.
            val writable = (properties and BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0
            when {
                // Checked from the widest property set to the narrowest
                properties has 0x1a -> connection.createStreamableWritable(characteristic, !writable)
                properties has 0x12 -> connection.createNotifiable(
                    characteristic,
                    !writable
                )
                properties has 0x0a -> connection.createWritable(
                    characteristic
                )
                properties has 0x08 -> connection.createReadableWriteable(
                    characteristic
                )
                properties has 2 -> connection.createReadable(characteristic)
                else -> null
            }
        }
        .toList()

    override val characteristics: List<Characteristic>
        get() = writers

    override fun onConnectionChanged(characteristicUuid: UUID) {
        finWriter(characteristicUuid)?.onComplete()
    }

    override fun close() {
        writers.forEach { it.close() }
    }

    override fun onFailure(characteristicUuid: UUID, error: Throwable) {
        finWriter(characteristicUuid)?.onError(error)
    }

    override fun onData(characteristicUuid: UUID, data: ByteArray) {
        finWriter(characteristicUuid)?.write(data)
    }

    /**
     * Returns the first writer with that UUID. Unknown UUIDs give null, so the callback is
     * ignored.
     */
    private fun finWriter(characteristicUuid: UUID): CharacteristicWriter? =
        writers.firstOrNull { it.uuid == characteristicUuid }
}
