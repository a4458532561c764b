/*
 * Extends the USB transport with listing known devices, each with its connection state and
 * interfaces, and with opening a chosen device and interface.
 */
package usb.device;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;

import java.util.ArrayList;

public interface UsbDeviceSource extends UsbTransport {

    public ArrayList<UsbDeviceSource.UsbDeviceInfo> getDeviceInfos();

    public void open(final UsbDevice device, final UsbInterface usbInterface, final int nfc);

    public static interface UsbDeviceInfo {

        public boolean isConnected();

        public UsbDevice getDevice();

        public ArrayList<UsbInterface> getInterfaces();

    }
}
