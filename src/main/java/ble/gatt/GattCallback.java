/*
 * Receives GATT events on whatever thread the Bluetooth stack calls back on and re-posts each one
 * to a Handler. The GattEventListener therefore sees events only on the handler's thread, in the
 * order they were posted. Characteristic events are flattened into service, UUID and value.
 * Connection, descriptor and discovery events pass the BluetoothGatt and descriptor through
 * unchanged, and those three plus characteristic changes are logged with the device address. A
 * null gatt or characteristic becomes null fields rather than an exception.
 */
package ble.gatt;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;

import java.util.UUID;

import app.platform.Logger;

public final class GattCallback extends BluetoothGattCallback {
    /**
     * Posting target; its Looper's thread is where every listener method runs.
     */
    private final Handler handler;
    private final GattEventListener listener;

    @Override // android.bluetooth.BluetoothGattCallback
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        final byte[] value;
        Logger log = GattUtils.INSTANCE.getWrapperLogger();
        UUID uuid = null;
        BluetoothDevice device = gatt != null ? gatt.getDevice() : null;
        log.debug("Characteristic changed: " + (characteristic != null ? characteristic.getUuid() : null) + " device: " + (device != null ? device.getAddress() : null), null);
        if (characteristic != null) {
            // The value is read here, when the event arrives, rather than inside the posted task,
            // which runs later on another thread.
            value = characteristic.getValue();
        } else {
            value = null;
        }
        final GattEventListener gattEventListener = this.listener;
        Handler handler = this.handler;
        if (characteristic != null) {
            uuid = characteristic.getUuid();
        }
        final UUID uuid2 = uuid;
        // The service is looked up only when the task runs; the UUID and value were fixed before
        // posting.
        handler.post(new Runnable() {
            public final void run() {
                gattEventListener.onCharacteristicChanged(characteristic != null ? characteristic.getService() : null, uuid2, value);
            }
        });
    }

    @Override // android.bluetooth.BluetoothGattCallback
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        final byte[] value;
        if (characteristic != null) {
            value = characteristic.getValue();
        } else {
            value = null;
        }
        final byte[] bytes = value;
        final GattEventListener gattEventListener = this.listener;
        this.handler.post(new Runnable() {
            public final void run() {
                // Unlike a change event, a read carries its status, so the listener can tell a
                // failed read from a successful one; reads and writes write no log line.
                gattEventListener.onCharacteristicRead(status, characteristic != null ? characteristic.getService() : null, characteristic != null ? characteristic.getUuid() : null, bytes);
            }
        });
    }

    @Override // android.bluetooth.BluetoothGattCallback
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        final byte[] value;
        if (characteristic != null) {
            value = characteristic.getValue();
        } else {
            value = null;
        }
        final byte[] bytes = value;
        final GattEventListener gattEventListener = this.listener;
        this.handler.post(new Runnable() {
            public final void run() {
                gattEventListener.onCharacteristicWrite(status, characteristic != null ? characteristic.getService() : null, characteristic != null ? characteristic.getUuid() : null, bytes);
            }
        });
    }

    @Override // android.bluetooth.BluetoothGattCallback
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        Logger log = GattUtils.INSTANCE.getWrapperLogger();
        BluetoothDevice device = gatt != null ? gatt.getDevice() : null;
        // newState is the connection state reached and status the result code of the transition;
        // both are logged as raw integers.
        log.debug("New connection state for [" + (device != null ? device.getAddress() : null) + "] state: " + newState + ", status " + status, null);
        final GattEventListener gattEventListener = this.listener;
        this.handler.post(new Runnable() {
            public final void run() {
                // The BluetoothGatt itself is forwarded so the listener acts on the same client
                // object the stack reported.
                gattEventListener.onConnectionState(gatt, status, newState);
            }
        });
    }

    @Override // android.bluetooth.BluetoothGattCallback
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        Logger log = GattUtils.INSTANCE.getWrapperLogger();
        BluetoothDevice device = gatt != null ? gatt.getDevice() : null;
        log.debug("Descriptor updated: " + (descriptor != null ? descriptor.getUuid() : null) + " device: " + (device != null ? device.getAddress() : null), null);
        final GattEventListener gattEventListener = this.listener;
        this.handler.post(new Runnable() {
            public final void run() {
                gattEventListener.onDescriptorWrite(gatt, descriptor, status);
            }
        });
    }

    @Override // android.bluetooth.BluetoothGattCallback
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        Logger log = GattUtils.INSTANCE.getWrapperLogger();
        BluetoothDevice device = gatt != null ? gatt.getDevice() : null;
        log.debug("Services discovered: " + status + " device: " + (device != null ? device.getAddress() : null), null);
        final GattEventListener gattEventListener = this.listener;
        this.handler.post(new Runnable() {
            public final void run() {
                gattEventListener.onServicesDiscovered(gatt, status);
            }
        });
    }

    /**
     * Both arguments are stored as given; a null handler fails at the first post, and a null
     * listener fails inside the posted task on the handler thread.
     */
    public GattCallback(Handler handler, GattEventListener listener) {
        this.handler = handler;
        this.listener = listener;
    }
}
