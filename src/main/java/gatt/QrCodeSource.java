package gatt;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import java.util.List;
import java.util.UUID;

import events.EventSink;

/**
 * Base of the GATT profiles. Its callbacks take the events of a GattEventDispatcher; once connected
 * the profile discovers the services, lets the subclass pick its characteristics, enables their
 * notifications, sends the payload (none in simulated mode) and passes what the device sends,
 * decoded, to the event sink.
 * GATT commands run one at a time through a GattCommandHandler on their own thread.
 */
@TargetApi(18)
public abstract class QrCodeSource implements GattCommandHandler.FailureListener {

    /** The Client Characteristic Configuration descriptor (0x2902). */
    private static final UUID CLIENT_CONFIGURATION_UUID = UUID
            .fromString("00002902-0000-1000-8000-00805f9b34fb");

    protected final Context context;
    protected final NotificationRequest settings;
    protected final EventSink eventSink;

    protected BluetoothGattCharacteristic writeCharacteristic;
    protected BluetoothGattCharacteristic readCharacteristic;
    protected BluetoothGattCharacteristic powerCharacteristic;
    protected BluetoothGattCharacteristic wakeCharacteristic;

    /** The listener to give a GattEventDispatcher for this profile's connection. */
    protected GattEventDispatcher.Listener callbacks;

    private HandlerThread commandThread;
    private Handler commands;
    private BluetoothGatt gatt;

    public QrCodeSource(Context context, NotificationRequest request, EventSink eventSink) {
        this.context = context;
        this.settings = request;
        this.eventSink = eventSink;
        createCallbacks();
    }

    /** The device is connected: commands go to it from here on and pairing starts. */
    public void onConnected(BluetoothGatt gatt) {
        this.gatt = gatt;
        commandThread = new HandlerThread("BtSmart-Commands");
        commandThread.start();
        commands = new Handler(commandThread.getLooper(), new GattCommandHandler(gatt, this));
        startPairing();
    }

    /** The device is gone: commands not yet run are dropped. */
    public void onDisconnected() {
        if (commandThread != null) {
            commands.removeCallbacksAndMessages(null);
            commandThread.quit();
            commandThread = null;
        }
    }

    /** Starts the setup from the beginning: the services are discovered again. */
    public void startPairing() {
        commands.obtainMessage(10).sendToTarget();
    }

    /** Sends the encoded payload on the write characteristic. */
    public void startPairingNow() {
        commands.obtainMessage(30, new GattCommandHandler.CharacteristicWrite(
                writeCharacteristic, encodePayload(getPayload()))).sendToTarget();
    }

    /** Turns notifications of the characteristic on or off, locally and on the device. */
    public void enableNotifications(BluetoothGattCharacteristic characteristic, boolean enable) {
        if (enable) commands.obtainMessage(60, characteristic).sendToTarget();
        else gatt.setCharacteristicNotification(characteristic, false);
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CONFIGURATION_UUID);
        descriptor.setValue(enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        commands.obtainMessage(50, descriptor).sendToTarget();
    }

    /** The device confirmed the notifications: the payload goes out once the profile is ready. */
    public void onNotificationsEnabled() {
        waitBeforeSetup();
    }

    /** Passes what the device sent on, decoded; what does not decode is passed on as a failure. */
    public void onDataReceived(byte[] value) {
        byte[] payload = decodePayload(value);
        if (payload == null) eventSink.onFailure();
        else eventSink.onPayload(payload);
    }

    @Override
    public void onFailure() {
        eventSink.onFailure();
    }

    /** Picks the profile's characteristics from a discovered service of getServiceUuids. */
    public abstract void onServiceDiscovered(BluetoothGattService service);

    /** Sets callbacks. */
    public abstract void createCallbacks();

    /** The services the profile takes. */
    public abstract List<UUID> getServiceUuids();

    /** What is sent to the device. */
    public abstract byte[] getPayload();

    public void waitBeforeSetup() {
        if (!settings.isSimulated()) startPairingNow();
    }

    public byte[] encodePayload(byte[] buffer) {
        return buffer;
    }

    public byte[] decodePayload(byte[] buffer) {
        return buffer;
    }
}
