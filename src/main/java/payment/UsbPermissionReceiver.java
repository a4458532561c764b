/*
 * Listens for the USB permission broadcast, logs whether the user granted it and wakes the thread
 * waiting on this receiver's monitor; both constructors ignore their argument.
 */
package payment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;

/** Wakes the thread waiting for the user's answer to the USB permission request. */
final class UsbPermissionReceiver extends BroadcastReceiver {

    UsbPermissionReceiver(UsbTransport outer) {
    }

    UsbPermissionReceiver(UsbCardReaderThread outer) {
    }

    @Override
    public final void onReceive(final Context context, final Intent intent) {
        if (intent.getAction().equals("com.nepting.mpos.USB_PERMISSION"))
            synchronized (this) {
                final UsbDevice device = intent.getParcelableExtra("device");
                if (intent.getBooleanExtra("permission", false)) {
                    DebugLogger.instance.info("permission granted for USB device: " + device);
                } else {
                    DebugLogger.instance.info("permission denied for USB device: " + device);
                }
                // notify requires the monitor to be held, and waking requestPermission here lets
                // it read the final permission state.
                notify();
            }
    }

}
