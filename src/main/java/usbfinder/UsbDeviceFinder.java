/*
 * Lists the attached USB devices, each marked by whether any of its interfaces has a bulk IN and
 * OUT endpoint pair. It also gives sources that open one device on such an interface. A source is
 * used in order: open picks the device, connect claims the interface and its endpoints, write and
 * read move bytes by bulk transfer within the set time-out, and disconnect releases the interface.
 * All sources share the one UsbManager of the finder for the whole process.
 */
package usbfinder;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import connection.ConnectionException;
import java.util.ArrayList;
import java.util.Arrays;
import usb.device.UsbDeviceSource;

/**
 * Finds the USB devices attached to the Android device and gives one UsbDeviceSource that talks
 * to the device opened, over the bulk endpoints of its interface.
 */
public final class UsbDeviceFinder {
    /**
     * One finder per process. It is built on the application context, so it holds no activity.
     */
    private static UsbDeviceFinder instance;
    private final UsbManager manager;

    private UsbDeviceFinder(final Context context) {
        this.manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
    }

    /**
     * Synchronized so that two first calls cannot both build a finder.
     */
    public static synchronized UsbDeviceFinder getInstance(final Context context) {
        if (instance == null) {
            instance = new UsbDeviceFinder(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Each call gives a new source with its own device, connection and buffer.
     */
    public UsbDeviceSource getSource() {
        return new BulkSource();
    }

    /** The interface's bulk endpoints, IN then OUT, or null. */
    private static UsbEndpoint[] bulkEndpoints(final UsbInterface usbInterface) {
        UsbEndpoint in = null;
        UsbEndpoint out = null;
        // When an interface has several bulk endpoints in one direction, the last one wins.
        for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
            final UsbEndpoint endpoint = usbInterface.getEndpoint(i);
            if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                    in = endpoint;
                } else {
                    out = endpoint;
                }
            }
        }
        // Null unless both directions are found. Index 0 is IN and index 1 is OUT.
        return in != null && out != null ? new UsbEndpoint[] {in, out} : null;
    }

    private final class BulkSource implements UsbDeviceSource {
        private UsbDevice device;
        private UsbInterface usbInterface;
        private UsbDeviceConnection connection;
        private UsbEndpoint in;
        private UsbEndpoint out;
        /**
         * The time-out in milliseconds for every bulk transfer, reads and writes alike, until
         * setTimeout changes it.
         */
        private int timeout = 500;
        /**
         * Caps one read at 16384 bytes. read returns a copy, so this buffer is reused across
         * reads.
         */
        private final byte[] readBuffer = new byte[16384];

        @Override
        public ArrayList<UsbDeviceInfo> getDeviceInfos() {
            final ArrayList<UsbDeviceInfo> infos = new ArrayList<>();
            for (final UsbDevice attached : manager.getDeviceList().values()) {
                final ArrayList<UsbInterface> interfaces = new ArrayList<>();
                boolean usable = false;
                for (int i = 0; i < attached.getInterfaceCount(); i++) {
                    interfaces.add(attached.getInterface(i));
                    // A device counts as connected when any one interface has a bulk pair. The
                    // flag says nothing about an open connection.
                    usable |= bulkEndpoints(attached.getInterface(i)) != null;
                }
                // Copied into a final local for the anonymous class below.
                final boolean connected = usable;
                infos.add(new UsbDeviceInfo() {
                    @Override
                    public boolean isConnected() {
                        return connected;
                    }

                    @Override
                    public UsbDevice getDevice() {
                        return attached;
                    }

                    @Override
                    public ArrayList<UsbInterface> getInterfaces() {
                        return interfaces;
                    }
                });
            }
            return infos;
        }

        /** Picks the device and interface to connect; a null interface means its first with bulk endpoints. */
        @Override
        public void open(final UsbDevice device, final UsbInterface usbInterface, final int nfc) {
            // Nothing is opened here; connect does that work.
            this.device = device;
            this.usbInterface = usbInterface;
        }

        @Override
        public void connect() throws ConnectionException {
            // Calling connect before open fails here.
            if (device == null) {
                throw new ConnectionException("no USB device opened");
            }
            UsbInterface chosen = usbInterface;
            // Runs only when open was given no interface, and stops at the first interface with a
            // bulk pair.
            for (int i = 0; chosen == null && i < device.getInterfaceCount(); i++) {
                if (bulkEndpoints(device.getInterface(i)) != null) {
                    chosen = device.getInterface(i);
                }
            }
            // An interface given to open that has no bulk pair is rejected the same way.
            final UsbEndpoint[] endpoints = chosen == null ? null : bulkEndpoints(chosen);
            if (endpoints == null) {
                throw new ConnectionException("no bulk endpoints on " + device.getDeviceName());
            }
            connection = manager.openDevice(device);
            // With force set to true, claimInterface detaches any kernel driver that holds the
            // interface. If the claim fails, the connection is closed so it is not left open.
            if (connection == null || !connection.claimInterface(chosen, true)) {
                if (connection != null) {
                    connection.close();
                    connection = null;
                }
                throw new ConnectionException("cannot open " + device.getDeviceName());
            }
            // Stored so that disconnect releases the interface that was claimed.
            usbInterface = chosen;
            in = endpoints[0];
            out = endpoints[1];
        }

        @Override
        public void setTimeout(final int ms) {
            timeout = ms;
        }

        @Override
        public void write(final byte[] bytes) throws ConnectionException {
            // A short transfer, or a failed one where bulkTransfer returns a negative count,
            // counts as a write failure.
            if (connection == null || connection.bulkTransfer(out, bytes, bytes.length, timeout) != bytes.length) {
                throw new ConnectionException("USB write failed");
            }
        }

        /** The bytes read within the time-out; empty when none came. */
        @Override
        public byte[] read() throws ConnectionException {
            if (connection == null) {
                throw new ConnectionException("USB device not connected");
            }
            final int n = connection.bulkTransfer(in, readBuffer, readBuffer.length, timeout);
            // A zero or negative count, as on a time-out, gives an empty array rather than an
            // error.
            return n > 0 ? Arrays.copyOf(readBuffer, n) : new byte[0];
        }

        @Override
        public void disconnect() {
            // Does nothing when there is no connection, so a second call has no effect. The device
            // stays stored, so connect can run again.
            if (connection != null) {
                connection.releaseInterface(usbInterface);
                connection.close();
                connection = null;
            }
        }
    }
}
