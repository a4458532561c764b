/*
 * Opens, uses and closes one Bluetooth RFCOMM link per instance. open2 turns the address into a
 * MAC, connects, and keeps the socket and its two streams in fields. send2, receive, discardInput
 * and waitForData use those fields, and close2 clears them. Errors are logged or swallowed and
 * reported as -1 (false for waitForData) rather than thrown. With no open link, send2 and receive
 * return -1 and waitForData returns false. Incoming data is polled through available() in 5 ms
 * steps.
 */
package payment;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * The Bluetooth link to a terminal: an RFCOMM socket on the serial port profile, to the address
 * in "BT..." or "btspp://AABBCCDDEEFF:1;authenticate=false;..." form. Failures are negative
 * results, a time-out 0, as for every Transport.
 */
public final class SettingsHolder implements Transport {
    /**
     * Service record UUID used for both the secure and the insecure RFCOMM socket in open2.
     */
    private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private BluetoothSocket socket;
    private InputStream input;
    private OutputStream output;

    @Override
    public int open2(final String address) {
        // Any earlier link is closed first, so one instance holds at most one socket.
        close2();
        String hex = address.startsWith("btspp://") ? address.substring(8).split("[:;]")[0] : address.substring(2);
        // Separators are stripped, so "BTAA:BB:CC:DD:EE:FF" also ends up as twelve hex digits.
        hex = hex.replaceAll("[^0-9A-Fa-f]", "");
        if (hex.length() != 12) {
            DebugLogger.instance.severe("BT::open() bad address " + address);
            return -1;
        }
        // Rebuilds the upper-case, colon-separated form that getRemoteDevice expects:
        // "aabbccddeeff" becomes "AA:BB:CC:DD:EE:FF".
        final StringBuilder mac = new StringBuilder();
        for (int i = 0; i < 12; i += 2) {
            mac.append(i == 0 ? "" : ":").append(hex.substring(i, i + 2).toUpperCase());
        }
        try {
            final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (adapter == null) {
                DebugLogger.instance.severe("BT::open() no Bluetooth");
                return -1;
            }
            final BluetoothDevice device = adapter.getRemoteDevice(mac.toString());
            // An authenticated socket is made only when the address contains authenticate=true;
            // any other address gets the insecure variant.
            socket = address.contains("authenticate=true")
                    ? device.createRfcommSocketToServiceRecord(SERIAL_PORT)
                    : device.createInsecureRfcommSocketToServiceRecord(SERIAL_PORT);
            adapter.cancelDiscovery();
            // connect blocks until the link is up or throws; the catch then closes the half-made
            // socket and returns -1.
            socket.connect();
            input = socket.getInputStream();
            output = socket.getOutputStream();
            return 1;
        } catch (Exception e) {
            DebugLogger.instance.severe("BT::open() " + e);
            close2();
            return -1;
        }
    }

    @Override
    public int send2(final byte[] data, final int length) {
        if (output == null) {
            return -1;
        }
        try {
            // The whole length is written in one call, so success always returns length.
            output.write(data, 0, length);
            output.flush();
            return length;
        } catch (Exception e) {
            DebugLogger.instance.severe("BT::send() " + e);
            return -1;
        }
    }

    /** Waits up to timeout ms (0: no wait) for data, then reads what is there, up to length bytes. */
    @Override
    public int receive(final byte[] buffer, final int offset, final int length, final int timeout, final boolean blocking) {
        if (input == null) {
            return -1;
        }
        try {
            // Waits for data in 5 ms steps; a time-out returns 0, which is distinct from the -1
            // for a missing or failed link.
            final long start = System.currentTimeMillis();
            while (input.available() == 0) {
                if (CommonUtils.hasElapsed(start, timeout)) {
                    return 0;
                }
                CommonUtils.sleep(5);
            }
            // Asks only for bytes already reported available: with 3 bytes waiting and length 10,
            // at most 3 are read.
            return input.read(buffer, offset, Math.min(length, input.available()));
        } catch (Exception e) {
            DebugLogger.instance.severe("BT::recv() " + e);
            return -1;
        }
    }

    @Override
    public void flush() {
    }

    @Override
    public int discardInput() {
        try {
            if (input != null) {
                // Drops only the bytes already received; data that arrives later stays.
                input.skip(input.available());
            }
            return 0;
        } catch (Exception e) {
            return -1;
        }
    }

    @Override
    public boolean waitForData(final int timeout) {
        try {
            // The field is read once into a local, so the loop keeps the same stream even if
            // close2 clears the field meanwhile.
            final InputStream in = input;
            if (in == null) {
                return false;
            }
            final long start = System.currentTimeMillis();
            while (in.available() == 0) {
                if (CommonUtils.hasElapsed(start, timeout)) {
                    return false;
                }
                CommonUtils.sleep(5);
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public int close2() {
        // Streams are cleared before the socket closes, so send2 and receive return -1 from here
        // on even if close fails.
        input = null;
        output = null;
        if (socket == null) {
            return 1;
        }
        try {
            socket.close();
            return 1;
        } catch (Exception e) {
            return -1;
        } finally {
            // The socket is dropped whatever close did, so a second close2 returns 1 at once.
            socket = null;
        }
    }
}
