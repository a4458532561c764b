package payment;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import java.util.logging.Logger;

/**
 * Recognises the USB payment terminals by the layout of their interfaces: which interface holds
 * the bulk endpoints that carry the NEP frames.
 */
final class ContextHelper {
    private static final int PAX_VENDOR_ID = 12216;

    private ContextHelper() {
    }

    /** The first attached device that is a known terminal, or null. */
    static UsbDevice findDevice(final UsbManager manager, final Logger logger) {
        for (final UsbDevice device : manager.getDeviceList().values()) {
            logger.info("findDevice() " + device.getDeviceName() + " vid " + device.getVendorId() + " pid " + device.getProductId());
            if (isLayoutZero(device) || isLayoutOne(device) || isLayoutTwo(device) || isLayoutThree(device)
                    || device.getVendorId() == 1504 || device.getVendorId() == 10355) {
                return device;
            }
        }
        logger.warning("findDevice() no terminal attached");
        return null;
    }

    /** A PAX terminal with its one interface carrying the frames. */
    static boolean isLayoutZero(final UsbDevice device) {
        return device.getVendorId() == PAX_VENDOR_ID && device.getInterfaceCount() == 1;
    }

    /** A CDC terminal: communication interface 0, data on interface 1. */
    static boolean isLayoutOne(final UsbDevice device) {
        return device.getInterfaceCount() > 1
                && device.getInterface(0).getInterfaceClass() == UsbConstants.USB_CLASS_COMM
                && device.getInterface(1).getInterfaceClass() == UsbConstants.USB_CLASS_CDC_DATA;
    }

    /** A PAX terminal with the frames on interface 2. */
    static boolean isLayoutTwo(final UsbDevice device) {
        return device.getVendorId() == PAX_VENDOR_ID && device.getInterfaceCount() > 2;
    }

    /** A composite terminal with the frames on its vendor-specific interface 3. */
    static boolean isLayoutThree(final UsbDevice device) {
        return device.getVendorId() != PAX_VENDOR_ID && device.getInterfaceCount() > 3
                && device.getInterface(3).getInterfaceClass() == UsbConstants.USB_CLASS_VENDOR_SPEC;
    }
}
