package callbacks

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import gatt.ExtendedGattProfile

/**
 * The extended profile's GATT events: as the plain ones, and once the device has taken the
 * payload (the digest of the text) the profile decodes in secured mode.
 */
class SecureCallbacks(private val profile: ExtendedGattProfile) : PlainCallbacks(profile) {

    override fun onCharacteristicWritten(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int, value: ByteArray?) {
        super.onCharacteristicWritten(gatt, characteristic, status, value)
        if (status == BluetoothGatt.GATT_SUCCESS) profile.enableSecurity()
    }
}
