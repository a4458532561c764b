/*
 * Abstracts the Bluetooth adapter's enabled state and device lookup by address.
 */
package app.platform;

import android.bluetooth.BluetoothDevice;

public interface BluetoothGateway {

    boolean isEnabled();

    BluetoothDevice getRemoteDevice(String str);
}
