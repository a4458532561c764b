/*
 * Implements BluetoothGateway over the default Android adapter, which is looked up on every call.
 * With no adapter, as on a device without Bluetooth, device lookup returns null and isEnabled
 * returns false.
 */
package app.platform;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

public final class DefaultBluetoothGateway implements BluetoothGateway {

    @Override
    public BluetoothDevice getRemoteDevice(String str) {
        BluetoothAdapter defaultAdapter = BluetoothAdapter.getDefaultAdapter();
        if (defaultAdapter != null) {
            // Android rejects a malformed address here with an IllegalArgumentException.
            return defaultAdapter.getRemoteDevice(str);
        }
        return null;
    }

    @Override
    public boolean isEnabled() {
        BluetoothAdapter defaultAdapter = BluetoothAdapter.getDefaultAdapter();
        return defaultAdapter != null && defaultAdapter.isEnabled();
    }
}
