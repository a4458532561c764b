package ble.gatt;

import app.bluetooth.Dispatcher;

/**
 * One characteristic of a GATT service as the connection feeds it: write gets the bytes read or
 * notified, onComplete a write acknowledgement, onError a failed operation; close ends it.
 */
public interface CharacteristicWriter extends Dispatcher.Characteristic {
    void write(byte[] bs);

    void onError(Throwable e);

    void onComplete();

    void close();
}
