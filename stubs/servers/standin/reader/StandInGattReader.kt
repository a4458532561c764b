// Stand-in for a Datecs V2 card reader at the other end of its BLE GATT link, under Robolectric's
// Bluetooth shadows (ShadowBluetoothDevice, ShadowBluetoothGatt). The reader offers one service with
// a TX characteristic (write, read) that takes request frames and an RX characteristic (notify,
// read, with its client configuration descriptor) that notifies the answers in 20-byte pieces once
// notifications are switched on. The frames themselves are answered by a StandInReader: every piece
// written to TX goes to it, and what it answers comes back as RX notifications.
package standin.reader

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import app.bluetooth.SppCharacteristic
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowBluetoothGatt
import java.util.Collections
import java.util.UUID

@Suppress("DEPRECATION")
class StandInGattReader(
    val reader: StandInReader,
    address: String = "00:11:22:33:44:55",
    name: String = "zalsaVel V2",
    /** The status the reader's service discovery ends with. */
    private val discoveryStatus: Int = BluetoothGatt.GATT_SUCCESS,
    /** A GATT status to answer every TX write with instead of success. */
    private val writeStatus: Int = BluetoothGatt.GATT_SUCCESS
) : AutoCloseable {

    val device: BluetoothDevice = ShadowBluetoothDevice.newInstance(address)

    val service = BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY)
    private val tx = BluetoothGattCharacteristic(
        TX,
        BluetoothGattCharacteristic.PROPERTY_WRITE or BluetoothGattCharacteristic.PROPERTY_READ,
        BluetoothGattCharacteristic.PERMISSION_WRITE
    )
    private val rx = BluetoothGattCharacteristic(
        RX,
        BluetoothGattCharacteristic.PROPERTY_NOTIFY or BluetoothGattCharacteristic.PROPERTY_READ,
        BluetoothGattCharacteristic.PERMISSION_READ
    )
    private val rxConfig = BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE)

    /** The size of every piece written to TX, in order. */
    val writes: MutableList<Int> = Collections.synchronizedList(mutableListOf<Int>())

    @Volatile
    private var gatt: BluetoothGatt? = null

    private val link by lazy { reader.sppDevice(name).services[0].characteristics[0] as SppCharacteristic }

    init {
        rx.addDescriptor(rxConfig)
        service.addCharacteristic(tx)
        service.addCharacteristic(rx)
        shadowOf(device).setName(name)
        shadowOf(device).setGattConnectionInterceptor { gatt ->
            this.gatt = gatt
            val shadow = shadowOf(gatt)
            shadow.addDiscoverableService(service)
            shadow.allowCharacteristicNotification(rx)
            shadow.setGattCallback(Peripheral(shadow.gattCallback))
            shadow.notifyConnection(address)
        }
    }

    /** The GATT link as the reader sees it: TX writes go to the frame reader, its answers come back on RX. */
    private inner class Peripheral(private val sdk: BluetoothGattCallback) : BluetoothGattCallback() {
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) =
            sdk.onConnectionStateChange(gatt, status, newState)

        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) =
            sdk.onServicesDiscovered(gatt, if (status == BluetoothGatt.GATT_SUCCESS) discoveryStatus else status)

        override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
            if (descriptor.uuid == CCCD && descriptor.characteristic.uuid == RX) startAnswering(gatt)
            sdk.onDescriptorWrite(gatt, descriptor, status)
        }

        override fun onCharacteristicRead(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) =
            sdk.onCharacteristicRead(gatt, characteristic, status)

        override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
            if (characteristic.uuid == TX && writeStatus == BluetoothGatt.GATT_SUCCESS) {
                val piece = characteristic.value.copyOf()
                writes.add(piece.size)
                link.socket.write(app.core.ByteArrayView.Companion.INSTANCE.createView(piece, 0, piece.size))
            }
            sdk.onCharacteristicWrite(gatt, characteristic, if (characteristic.uuid == TX) writeStatus else status)
        }

        override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) =
            sdk.onCharacteristicChanged(gatt, characteristic)

        private var answering = false

        /** Once RX notifications are on, every answer of the frame reader is notified in 20-byte pieces. */
        private fun startAnswering(gatt: BluetoothGatt) {
            if (answering) return
            answering = true
            Thread({
                while (true) {
                    val chunk = try { link.inputStream.read() } catch (e: Exception) { null } ?: break
                    val bytes = chunk.copyOfRange(0, chunk.length)
                    for (from in bytes.indices step 20) {
                        if (!rxConfig.value.contentEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) continue
                        synchronized(rx) {
                            rx.value = bytes.copyOfRange(from, minOf(from + 20, bytes.size))
                            sdk.onCharacteristicChanged(gatt, rx)
                        }
                    }
                }
            }, "standin-gatt-reader").apply { isDaemon = true }.start()
        }
    }

    /** The reader drops the link, as a reader that is switched off does. */
    fun powerOff() {
        gatt?.let { shadowOf(it).notifyDisconnection(device.address) }
    }

    val shadowGatt: ShadowBluetoothGatt? get() = gatt?.let { shadowOf(it) }

    override fun close() {
        reader.close()
    }

    companion object {
        val SERVICE: UUID = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e")
        val TX: UUID = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e")
        val RX: UUID = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e")
        val CCCD: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
    }
}
