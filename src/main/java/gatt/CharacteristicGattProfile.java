/*
 * A QrCodeSource profile that binds four inherited characteristic fields from a discovered service
 * by fixed UUIDs, then enables notifications on the power characteristic. If any of the four
 * lookups fails, it logs a warning. It then throws a report when the Tracker is in debug mode, and
 * otherwise hands control to startPairing. The payload is the settings text encoded as bytes, and
 * PlainCallbacks is installed by createCallbacks.
 */
package gatt;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothGattService;
import android.content.Context;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import callbacks.PlainCallbacks;
import core.SupportedUuids;
import core.Tracker;
import events.EventSink;
import logging.Logger;

@TargetApi(18)
public class CharacteristicGattProfile extends QrCodeSource {

    private static final UUID WRITE_CHARACTERISTIC_UUID = UUID
            .fromString("B378DB85-4EC3-4DAA-828E-1B99607BD6A0");
    private static final UUID READ_CHARACTERISTIC_UUID = UUID
            .fromString("1F6B14C9-97FA-4F1E-AAA6-7E152FDD04F4");
    private static final UUID POWER_CHARACTERISTIC_UUID = UUID
            .fromString("22FFC547-1BEF-48E2-AA87-B87E23AC0BBD");
    private static final UUID WAKE_CHARACTERISTIC_UUID = UUID
            .fromString("F953144B-E33A-4079-B202-E3D7C1F3DBB0");

    public static final UUID SECONDARY_SERVICE_UUID = UUID
            .fromString("D839FC3C-84DD-4C36-9126-187B07255125");
    public static final UUID COMMAND_CHARACTERISTIC_UUID = UUID
            .fromString("D839FC3C-84DD-4C36-9126-187B07255126");
    public static final UUID RESPONSE_CHARACTERISTIC_UUID = UUID
            .fromString("D839FC3C-84DD-4C36-9126-187B07255128");
    public static final UUID NOTIFY_CHARACTERISTIC_UUID = UUID
            .fromString("D839FC3C-84DD-4C36-9126-187B07255127");
    public static final UUID STATUS_CHARACTERISTIC_UUID = UUID
            .fromString("D839FC3C-84DD-4C36-9126-187B07255129");
    public static final UUID CONFIG_CHARACTERISTIC_UUID = UUID
            .fromString("D839FC3C-84DD-4C36-9126-187B07255130");
    public static final UUID DATA_CHARACTERISTIC_UUID = UUID
            .fromString("134441A1-384E-4100-9C1D-D0CFF27C5A60");

    public static final UUID PAIRING_SERVICE_UUID = UUID
            .fromString("2d9d68c9-52fa-407b-8a8f-ca406ac390b7");
    /**
     * Lists the seven public UUID constants declared above. getServiceUuids in this class returns
     * SupportedUuids.getUuids() rather than this list.
     */
    public static final List<UUID> SUPPORTED_UUIDS = Arrays.asList(COMMAND_CHARACTERISTIC_UUID,
            RESPONSE_CHARACTERISTIC_UUID, NOTIFY_CHARACTERISTIC_UUID, STATUS_CHARACTERISTIC_UUID,
            CONFIG_CHARACTERISTIC_UUID, SECONDARY_SERVICE_UUID, DATA_CHARACTERISTIC_UUID);


    /**
     * Prints each of the four fields, so a missing one shows as null and the message names the
     * lookups that failed. It always throws IllegalStateException.
     */
    private void throwMissingCharacteristics() {

        String message = "";

        message += "write characteristic = " + writeCharacteristic + "\n";
        message += "read characteristic = " + readCharacteristic + "\n";
        message += "power characteristic = " + powerCharacteristic + "\n";
        message += "wake characteristic = " + wakeCharacteristic + "\n";
        throw new IllegalStateException("Characteristics cannot be null:\n" + message);
    }

    @Override
    public void onServiceDiscovered(BluetoothGattService service) {

        Objects.toString(service.getUuid());

        // getCharacteristic returns null when the service lacks that UUID. The four fields belong
        // to the superclass, which reads them after this method.
        writeCharacteristic = service.getCharacteristic(WRITE_CHARACTERISTIC_UUID);
        readCharacteristic = service.getCharacteristic(READ_CHARACTERISTIC_UUID);
        powerCharacteristic = service.getCharacteristic(POWER_CHARACTERISTIC_UUID);
        wakeCharacteristic = service.getCharacteristic(WAKE_CHARACTERISTIC_UUID);

        // A single missing characteristic is enough to take this branch. The return skips
        // enableNotifications, which would otherwise get a power characteristic that may be null.
        if (hasMissingCharacteristics()) {
            Logger.warn("One or more characteristics are missing");
            // Debug mode fails fast with the field report. Otherwise control goes to startPairing,
            // and setup stops here.
            if (Tracker.getInstance().isDebug()) throwMissingCharacteristics();
            else startPairing();
            return;
        }

        // Only the power characteristic is subscribed. Write, read and wake are bound but get no
        // notifications here.
        enableNotifications(powerCharacteristic, true);
    }

    public CharacteristicGattProfile(Context context, NotificationRequest request, EventSink sink) {
        super(context, request, sink);
    }

    private boolean hasMissingCharacteristics() {
        return writeCharacteristic == null || readCharacteristic == null || powerCharacteristic == null || wakeCharacteristic == null;
    }

    @Override
    public void createCallbacks() {
        callbacks = new PlainCallbacks(this);
    }

    @Override
    public List<UUID> getServiceUuids() {
        return SupportedUuids.getUuids();
    }

    @Override
    public byte[] getPayload() {
        // getBytes() with no argument uses the platform default charset. A null text would throw
        // NullPointerException at this line.
        String text = settings.getText();
        return text.getBytes();
    }
}
