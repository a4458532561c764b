/*
 * Turns GATT callbacks into calls on a QrCodeSource profile: connection changes, discovered
 * services whose UUID is in the profile's serviceUuids, a confirmed switch-on of notifications,
 * and data from reads and notifications. Each callback that carries a status, apart from
 * connection changes, reports any status other than GATT_SUCCESS through onFailure. The class is
 * open, so a subclass can add to a callback after calling super.
 */
package callbacks

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothProfile
import gatt.GattEventDispatcher
import gatt.QrCodeSource

/**
 * A profile's GATT events (from its GattEventDispatcher): connect, services of the profile's UUIDs,
 * the notification switch confirmed, data from the device; an operation the device reports as
 * failed is passed on as a failure.
 */
open class PlainCallbacks(private val profile: QrCodeSource) : GattEventDispatcher.Listener {

    override fun onConnectionStateChanged(gatt: BluetoothGatt, status: Int, newState: Int) {
        // The status is not checked here, and the connecting and disconnecting states fall through
        // with no call.
        when (newState) {
            BluetoothProfile.STATE_CONNECTED -> profile.onConnected(gatt)
            BluetoothProfile.STATE_DISCONNECTED -> profile.onDisconnected()
        }
    }

    override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
        // A failed discovery stops here, so no service is handed on.
        if (status != BluetoothGatt.GATT_SUCCESS) return profile.onFailure()
        val uuids = profile.serviceUuids
        // Services with other UUIDs are skipped; if none match, the profile hears nothing.
        gatt.services.filter { it.uuid in uuids }.forEach { profile.onServiceDiscovered(it) }
    }

    override fun onCharacteristicWritten(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int, value: ByteArray?) {
        // A successful write calls nothing here; a subclass may act on it.
        if (status != BluetoothGatt.GATT_SUCCESS) profile.onFailure()
    }

    override fun onCharacteristicRead(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int, value: ByteArray?) {
        // A successful read with a null value is dropped without a call.
        if (status != BluetoothGatt.GATT_SUCCESS) profile.onFailure()
        else if (value != null) profile.onDataReceived(value)
    }

    override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, value: ByteArray?) {
        // Notifications carry no status, and a null value is ignored.
        if (value != null) profile.onDataReceived(value)
    }

    override fun onDescriptorRead(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int, value: ByteArray?) {
        if (status != BluetoothGatt.GATT_SUCCESS) profile.onFailure()
    }

    override fun onDescriptorWritten(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int, value: ByteArray?) {
        // Only a successful write of exactly ENABLE_NOTIFICATION_VALUE counts as notifications
        // switched on; other values, such as the disable value, trigger nothing.
        if (status != BluetoothGatt.GATT_SUCCESS) profile.onFailure()
        else if (value.contentEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) profile.onNotificationsEnabled()
    }

    override fun onReliableWriteCompleted(gatt: BluetoothGatt, status: Int) {
        if (status != BluetoothGatt.GATT_SUCCESS) profile.onFailure()
    }
}
