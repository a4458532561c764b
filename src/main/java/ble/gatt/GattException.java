/*
 * IOException that keeps an integer GATT code alongside its message text.
 */
package ble.gatt;

import java.io.IOException;

public final class GattException extends IOException {
    private final int gattCode;

    public GattException(int gattCode, String message) {
        super(message);
        this.gattCode = gattCode;
    }
}
