/*
 * Receives GATT client events after they leave the Bluetooth callback thread. Characteristic
 * events arrive as service, UUID and value, any of which may be null; connection, descriptor and
 * discovery events arrive with the raw platform objects and status codes.
 */
package ble.gatt;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import java.util.UUID;

public interface GattEventListener {
    void onCharacteristicChanged(BluetoothGattService service, UUID uuid, byte[] value);

    void onCharacteristicRead(int status, BluetoothGattService service, UUID uuid, byte[] value);

    void onCharacteristicWrite(int status, BluetoothGattService service, UUID uuid, byte[] value);

    void onConnectionState(BluetoothGatt gatt, int status, int newState);

    void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status);

    void onServicesDiscovered(BluetoothGatt gatt, int status);
}
