/*
 * Runs GATT operations on one BluetoothGatt, driven by Handler messages. Each message code maps to
 * one call: 10 discovers services, 20 reads a characteristic, 30 writes a CharacteristicWrite, 40
 * reads a descriptor, 50 writes one, and 60 enables notifications. Only the platform's immediate
 * boolean is checked; a false result is logged and reported through FailureListener.onFailure,
 * while completion results come back through the GATT callback. Unknown codes throw.
 */
package gatt;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.os.Handler;
import android.os.Message;

import java.util.Objects;

import crypto.Packets;
import logging.Logger;

/**
 * Executes queued GATT commands.
 */

@TargetApi(18)
public class GattCommandHandler implements Handler.Callback {
    private final BluetoothGatt gatt;
    private final FailureListener listener;

    /**
     * Both references are kept for the handler's lifetime, and every command goes to this same
     * gatt.
     */
    public GattCommandHandler(BluetoothGatt gatt, FailureListener listener) {
        this.gatt = gatt;
        this.listener = listener;
    }

    private void discoverServices() {
        if (!gatt.discoverServices()) {
            Logger.error("Error discovering services");
            listener.onFailure();
        }
    }

    /**
     * On Android, setCharacteristicNotification only enables local delivery of notifications. A
     * remote device that needs its client configuration descriptor set needs a separate descriptor
     * write (code 50).
     */
    private void enableNotifications(BluetoothGattCharacteristic characteristic) {
        Objects.toString(characteristic.getUuid());
        if (!gatt.setCharacteristicNotification(characteristic, true)) {
            Logger.error("Error enabling notifications for " + characteristic.getUuid());
            listener.onFailure();
        }
    }

    private void readCharacteristic(BluetoothGattCharacteristic characteristic) {
        if (!gatt.readCharacteristic(characteristic)) {
            Logger.error("Error reading characteristic " + characteristic.getUuid());
            listener.onFailure();
        }
    }

    private void readDescriptor(BluetoothGattDescriptor descriptor) {
        if (!gatt.readDescriptor(descriptor)) {
            Logger.error("Error reading descriptor " + descriptor.getUuid());
            listener.onFailure();
        }
    }

    private void writeCharacteristic(CharacteristicWrite write) {
        BluetoothGattCharacteristic characteristic = write.getCharacteristic();
        final byte[] data = write.getValue();
        // The CharacteristicWrite's own array is passed to Packets.prepare and then stored. Any
        // change prepare makes in place is therefore what gets sent, and it is also visible to
        // anyone still holding that object.
        Packets.prepare(data, false);

        Objects.toString(characteristic.getUuid());
        // gatt.writeCharacteristic sends whatever value the characteristic object currently holds,
        // so setValue must come first.
        characteristic.setValue(data);
        if (!gatt.writeCharacteristic(characteristic)) {
            Logger.error("Error writing characteristic " + characteristic.getUuid());
            listener.onFailure();

        }
    }

    private void writeDescriptor(BluetoothGattDescriptor descriptor) {
        if (!gatt.writeDescriptor(descriptor)) {
            Logger.error("Error writing descriptor " + descriptor.getUuid());
            listener.onFailure();

        }
    }

    @Override
    public boolean handleMessage(Message message) {

        Objects.toString(message);

        // message.obj must be of the type that its case casts to, or a ClassCastException is
        // thrown. Any code other than 10, 20, 30, 40, 50 or 60 throws IllegalArgumentException on
        // the handler thread.
        switch (message.what) {
            case 10:
                discoverServices();
                break;

            case 20:
                readCharacteristic((BluetoothGattCharacteristic) message.obj);
                break;

            case 30:
                writeCharacteristic((CharacteristicWrite) message.obj);
                break;

            case 60:
                enableNotifications((BluetoothGattCharacteristic) message.obj);
                break;

            case 40:
                readDescriptor((BluetoothGattDescriptor) message.obj);
                break;

            case 50:
                writeDescriptor((BluetoothGattDescriptor) message.obj);
                break;

            default:
                throw new IllegalArgumentException("Unkown message type");
        }
        // Returning true tells the Handler the message was handled, so its own handleMessage is
        // not called.
        return true;
    }


    /**
     * Characteristic and the value to write to it.
     */
    public static class CharacteristicWrite {
        private final BluetoothGattCharacteristic characteristic;
        private final byte[] value;

        public CharacteristicWrite(BluetoothGattCharacteristic characteristic, byte[] value) {
            this.characteristic = characteristic;
            this.value = value;
        }

        public BluetoothGattCharacteristic getCharacteristic() {
            return characteristic;
        }

        public byte[] getValue() {
            return value;
        }
    }

    /**
     * Callback for failed GATT operations.
     */
    public interface FailureListener {
        void onFailure();
    }
}
