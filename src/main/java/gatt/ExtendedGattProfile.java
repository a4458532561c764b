/*
 * A QrCodeSource profile with two characteristic layouts, chosen by the UUID of the discovered
 * service. It also sends a hashed payload and decodes buffers through PayloadCodec. The secured
 * flag is set by enableSecurity, which the constructor calls when settings are in test mode.
 * Nothing clears the flag, and only decodePayload reads it. waitBeforeSetup either calls
 * startPairingNow directly or, with simulated settings, only starts a thread that sleeps for 2000
 * ms.
 */
package gatt;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import callbacks.SecureCallbacks;
import codec.PayloadCodec;
import crypto.Digest;
import events.EventSink;

@TargetApi(18)
public class ExtendedGattProfile extends QrCodeSource {

    public static final UUID BASE_CHARACTERISTIC_UUID = UUID
            .fromString("BC2F4CC6-AAEF-4351-9034-D66268E328F0");
    public static final UUID SECONDARY_CHARACTERISTIC_UUID = UUID
            .fromString("BC2F4CC6-AAEF-4351-9034-D66268E328F1");
    public static final UUID PAIRING_CHARACTERISTIC_UUID = UUID
            .fromString("E3BBC0AC-6AB5-4D40-A86C-F6AB146C9B4B");
    public static final UUID PAIRING_ACK_CHARACTERISTIC_UUID = UUID
            .fromString("E3BBC0AC-6AB5-4D40-A86C-F6AB146C9B4C");

    public static final UUID FIRMWARE_CHARACTERISTIC_UUID = UUID
            .fromString("11A7A236-D841-42D1-A99C-061C6E909BF9");
    public static final UUID FIRMWARE_ACK_CHARACTERISTIC_UUID = UUID
            .fromString("11A7A236-D841-42D1-A99C-061C6E909BFA");
    public static final UUID DATA_CHARACTERISTIC_UUID = UUID
            .fromString("11A7A236-D841-42D1-A99C-061C6E909BFB");

    /**
     * getServiceUuids returns this list. The four private SECURE_* UUIDs below are not part of it.
     */
    public static final List<UUID> SUPPORTED_UUIDS = Arrays.asList(
            BASE_CHARACTERISTIC_UUID,
            SECONDARY_CHARACTERISTIC_UUID,
            PAIRING_CHARACTERISTIC_UUID,
            PAIRING_ACK_CHARACTERISTIC_UUID,
            FIRMWARE_CHARACTERISTIC_UUID,
            FIRMWARE_ACK_CHARACTERISTIC_UUID,
            DATA_CHARACTERISTIC_UUID);
    private static final UUID SECURE_CHARACTERISTIC_UUID = UUID
            .fromString("06D1E5E7-79AD-4A71-8FAA-373789F7D93C");
    private static final UUID SECURE_DATA_UUID = UUID
            .fromString("D329A8CB-B872-4C13-971B-72BCA85EF0CD");
    private static final UUID SECURE_STATUS_UUID = UUID
            .fromString("4E6EFAB4-7028-49D4-8458-95E69A93607D");
    private static final UUID SECURE_CONFIG_UUID = UUID
            .fromString("D1F4C2D0-F8C2-4565-9349-E0312EFFD1EE");

    /**
     * Starts false, and enableSecurity is the only thing that changes it, setting it to true.
     */
    private boolean secured;

    public ExtendedGattProfile(Context context, NotificationRequest request, EventSink eventSink) {
        super(context, request, eventSink);
        // Reads settings from the superclass, so this line relies on super(...) having set that
        // field first.
        if (settings.isTestMode()) enableSecurity();
    }

    @Override
    public void onServiceDiscovered(BluetoothGattService service) {

        // Compares the service's own UUID with five of the public UUIDs. A match selects the
        // four-field layout. Any other service, including one with the BASE or SECONDARY UUID,
        // gets the single-characteristic layout.
        if ((service.getUuid().equals(PAIRING_CHARACTERISTIC_UUID) ||
                service.getUuid().equals(PAIRING_ACK_CHARACTERISTIC_UUID) ||
                service.getUuid().equals(FIRMWARE_CHARACTERISTIC_UUID) ||
                service.getUuid().equals(FIRMWARE_ACK_CHARACTERISTIC_UUID) ||
                service.getUuid().equals(DATA_CHARACTERISTIC_UUID))) {

            writeCharacteristic = service.getCharacteristic(SECURE_CONFIG_UUID);
            // Read and write share the config characteristic, while power and wake come from the
            // data and status UUIDs. Any of these is null if the service lacks it.
            readCharacteristic = writeCharacteristic;
            powerCharacteristic = service.getCharacteristic(SECURE_DATA_UUID);
            wakeCharacteristic = service.getCharacteristic(SECURE_STATUS_UUID);

            enableNotifications(powerCharacteristic, true);

        } else {

            BluetoothGattCharacteristic characteristic = service.getCharacteristic(SECURE_CHARACTERISTIC_UUID);
            writeCharacteristic = characteristic;
            readCharacteristic = characteristic;

            // This branch does not assign powerCharacteristic or wakeCharacteristic, so they keep
            // their earlier values. Notifications are enabled on the shared read/write
            // characteristic instead.
            enableNotifications(writeCharacteristic, true);
        }
    }

    @Override
    public void waitBeforeSetup() {
        // With simulated settings, the only action is starting a background thread that sleeps for
        // 2000 ms. Otherwise startPairingNow runs on the calling thread.
        if (settings.isSimulated()) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(2000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        } else {
            startPairingNow();
        }
    }

    @Override
    public byte[] getPayload() {
        // The payload sent is the Digest hash of the default-charset text bytes, not the text
        // itself. The whole array goes into a single update call.
        byte[] payload = settings.getText().getBytes();
        Digest digest = new Digest();
        digest.update(payload, 0, payload.length);
        return digest.digest();
    }

    @Override
    public void createCallbacks() {
        callbacks = new SecureCallbacks(this);
    }

    public void enableSecurity() {
        secured = true;
    }

    @Override
    public byte[] encodePayload(byte[] buffer) {
        return PayloadCodec.encode(buffer);
    }

    @Override
    public byte[] decodePayload(byte[] buffer) {
        // Decoding depends on the flag at call time, so enableSecurity must run before a decode
        // for that decode to use it. encodePayload never reads the flag.
        return PayloadCodec.decode(buffer, secured);
    }

    @Override
    public List<UUID> getServiceUuids() {
        return SUPPORTED_UUIDS;
    }
}
