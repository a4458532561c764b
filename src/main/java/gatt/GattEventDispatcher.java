/*
 * Moves BluetoothGatt callbacks from the platform's callback thread onto a dedicated
 * HandlerThread, then forwards them to a Listener. Each callback wraps its arguments, including
 * the characteristic or descriptor value as read at callback time, into an event object and posts
 * it with a code from 1 to 8. MessageCallback switches on that code, unpacks the event and calls
 * the matching Listener method. Because one looper handles all of them, the listener receives
 * events one at a time in posting order. Connection changes are also reported to the Tracker.
 * close() drops pending messages and stops the thread.
 */
package gatt;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import java.util.HashMap;

import codec.StatusFormatter;
import core.Tracker;
import events.TrackingEvent;

@TargetApi(18)
public class GattEventDispatcher extends BluetoothGattCallback {

    /**
     * There is one looper thread per dispatcher. The constructor starts it before building the
     * Handler, because getLooper returns null for a thread that has not started.
     */
    private final HandlerThread thread = new HandlerThread("BtSmart-Receiver");
    private final Handler handler;
    private final Listener listener;
    /**
     * Set by close(). After that, a disconnect callback is only tracked and is not posted to the
     * listener.
     */
    private boolean closed;

    public GattEventDispatcher(Listener listener) {
        thread.start();
        handler = new Handler(thread.getLooper(), new MessageCallback());
        this.listener = listener;
    }

    /**
     * Passing a null token removes every pending message and callback. quit() then stops the
     * looper, and messages sent to a quit looper are not delivered.
     */
    public void close() {
        handler.removeCallbacksAndMessages(null);
        thread.quit();
        closed = true;
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        // The status slot is null because change notifications have no status. Case 5 passes no
        // status to the listener, so that null is never unboxed.
        Message message = handler.obtainMessage(5,
                new CharacteristicEvent(
                        gatt, characteristic, null, characteristic.getValue()));
        message.sendToTarget();
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        // The value is taken from the characteristic here, on the callback thread, instead of when
        // the handler later runs.
        handler.obtainMessage(3,
                new CharacteristicEvent(
                        gatt, characteristic, status, characteristic.getValue())
        ).sendToTarget();
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        handler.obtainMessage(4,
                new CharacteristicEvent(
                        gatt, characteristic, status, characteristic.getValue())
        ).sendToTarget();
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        // When the dispatcher is closed and the new state is disconnected, the change is only
        // tracked. In every other case it is posted to the handler first and then tracked. Both
        // paths record success as true.
        if (closed && newState == BluetoothProfile.STATE_DISCONNECTED)
            Tracker.getInstance().track(new TrackingEvent("BtCycle", new HashMap<String, String>() {{
                put("bt_cycle", StatusFormatter.format(newState));
                put("bt_status", String.valueOf(status));
                put("success", String.valueOf(true));
            }}));
        else {
            // The GATT status goes into statusCode and newState into the event's own status field.
            // Case 1 passes them back in that order.
            handler.obtainMessage(1,
                    new ConnectionStateEvent(gatt, status, newState)

            ).sendToTarget();

            Tracker.getInstance().track(new TrackingEvent("BtCycle", new HashMap<String, String>() {{
                put("bt_cycle", StatusFormatter.format(newState));
                put("bt_status", String.valueOf(status));
                put("success", String.valueOf(true));
            }}));
        }
    }

    @Override
    public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        // Descriptor reads and writes both use DescriptorEvent, and only the message code (6 or 7)
        // tells them apart.
        handler.obtainMessage(6,
                new DescriptorEvent(
                        gatt, descriptor, status, descriptor.getValue())
        ).sendToTarget();
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {

        handler.obtainMessage(7,
                new DescriptorEvent(
                        gatt, descriptor, status, descriptor.getValue())
        ).sendToTarget();
    }

    @Override
    public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
        // Carries only gatt and status, in the base GattEvent type. Case 8 unboxes that status,
        // which is always set here.
        handler.obtainMessage(8,
                new GattEvent(
                        gatt, status)
        ).sendToTarget();
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        // Service discovery also uses a plain GattEvent, so the listener must get the services
        // from the gatt itself.
        handler.obtainMessage(2,
                new GattEvent(
                        gatt, status)
        ).sendToTarget();
    }

    /**
     * Every method is called on the dispatcher's HandlerThread, never on the callback thread.
     */
    public interface Listener {

        void onConnectionStateChanged(BluetoothGatt gatt, int status, int newState);

        void onServicesDiscovered(BluetoothGatt gatt, int status);

        void onCharacteristicWritten(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status, byte[] value);

        void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status, byte[] value);

        void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value);

        void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status, byte[] value);

        void onDescriptorWritten(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status, byte[] value);

        void onReliableWriteCompleted(BluetoothGatt gatt, int status);

    }

    /**
     * A non-static inner class, so each event holds a reference to the dispatcher. statusCode is
     * an Integer so that null can mark events without a status, such as change notifications.
     */
    public class GattEvent {

        private BluetoothGatt gatt;
        private Integer statusCode;

        public GattEvent(BluetoothGatt gatt, Integer statusCode) {
            this.gatt = gatt;
            this.statusCode = statusCode;
        }

        public BluetoothGatt getGatt() {
            return gatt;
        }

        public Integer getStatusCode() {
            return statusCode;
        }
    }

    /**
     * getStatus returns the new connection state from the callback. The GATT status is in
     * getStatusCode.
     */
    public class ConnectionStateEvent extends GattEvent {

        private int status;

        public ConnectionStateEvent(BluetoothGatt gatt, Integer statusCode, int status) {
            super(gatt, statusCode);
            this.status = status;
        }

        public int getStatus() {
            return status;
        }
    }

    /**
     * The value is fixed at construction, so the listener receives the bytes captured by the
     * callback, paired with the characteristic they came from.
     */
    public class CharacteristicEvent extends GattEvent {

        private final byte[] value;
        private BluetoothGattCharacteristic characteristic;

        public CharacteristicEvent(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
                                   Integer statusCode, byte[] value) {
            super(gatt, statusCode);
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
     * Has the same shape as CharacteristicEvent but for descriptors, used by codes 6 and 7.
     */
    public class DescriptorEvent extends GattEvent {

        private final byte[] value;
        private BluetoothGattDescriptor descriptor;

        public DescriptorEvent(BluetoothGatt gatt, BluetoothGattDescriptor descriptor,
                               Integer statusCode, byte[] value) {
            super(gatt, statusCode);
            this.descriptor = descriptor;
            this.value = value;
        }

        public BluetoothGattDescriptor getDescriptor() {
            return descriptor;
        }

        public byte[] getValue() {
            return value;
        }
    }

    /**
     * Runs on the HandlerThread. The private constructor means only this dispatcher creates it.
     */
    public class MessageCallback implements Handler.Callback {

        private MessageCallback() {}

        @Override
        public boolean handleMessage(Message message) {

            switch (message.what) {
                case 1: {
                    ConnectionStateEvent event = (ConnectionStateEvent) message.obj;
                    // getStatusCode is unboxed into an int here. For code 1 it is never null,
                    // because onConnectionStateChange always supplies a status.
                    listener.onConnectionStateChanged(event.getGatt(), event.getStatusCode(), event.getStatus());
                }
                break;

                case 2: {
                    GattEvent event = (GattEvent) message.obj;
                    listener.onServicesDiscovered(event.getGatt(), event.getStatusCode());
                }
                break;

                case 3: {
                    CharacteristicEvent event = (CharacteristicEvent) message.obj;
                    listener.onCharacteristicRead(event.getGatt(), event.getCharacteristic(), event.getStatusCode(), event.getValue());
                }
                break;

                case 4: {
                    CharacteristicEvent event = (CharacteristicEvent) message.obj;
                    listener.onCharacteristicWritten(event.getGatt(), event.getCharacteristic(), event.getStatusCode(), event.getValue());
                }
                break;

                case 5: {
                    CharacteristicEvent event = (CharacteristicEvent) message.obj;
                    // Code 5 leaves out the status, which onCharacteristicChanged stored as null.
                    // Unboxing it here would throw NullPointerException.
                    listener.onCharacteristicChanged(event.getGatt(), event.getCharacteristic(), event.getValue());
                }
                break;

                case 6: {
                    DescriptorEvent event = (DescriptorEvent) message.obj;
                    listener.onDescriptorRead(event.getGatt(), event.getDescriptor(), event.getStatusCode(), event.getValue());
                }
                break;

                case 7: {
                    DescriptorEvent event = (DescriptorEvent) message.obj;
                    listener.onDescriptorWritten(event.getGatt(), event.getDescriptor(), event.getStatusCode(), event.getValue());
                }
                break;

                case 8: {
                    GattEvent event = (GattEvent) message.obj;
                    listener.onReliableWriteCompleted(event.getGatt(), event.getStatusCode());
                }
                break;

                // Every code this class posts (1 to 8) has a case, so this branch is reached only
                // if a message with another code reaches this handler.
                default:
                    throw new IllegalArgumentException("Unkown message type");
            }
            return true;
        }
    }
}
