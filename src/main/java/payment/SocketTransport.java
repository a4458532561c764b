/*
 * Carries the Transport contract over a TCP socket to a "host:port" address. open2 parses the
 * address, connects and keeps the socket and its streams, which send2 and receive reuse. When the
 * socket is null, send2 and receive first call reopen with the last address. close2 drops the
 * streams and socket. Success gives 1 or a byte count, failure -1, and receive gives 0 on a read
 * timeout.
 */
package payment;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.logging.Level;

public final class SocketTransport implements Transport {

    /**
     * Last value passed to open2, kept even when that open fails so reopen can retry it.
     */
    private String address = null;
    private String host = null;
    private int port = 0;

    private Socket socket = null;
    private OutputStream output = null;
    private InputStream input = null;
    private PushbackInputStream pushback = null;

    /**
     * Reconnects to the stored address and returns open2's result, sleeping one second first when
     * that result is not positive.
     */
    private int reopen() {
        int result = open2(this.address);
        if (result <= 0) CommonUtils.sleep(1000);
        return result;
    }


    /**
     * Writes length bytes of data and flushes, returning length; returns -1 if no socket can be
     * reopened, if the input probe fails, or if the write throws, the last case also closing the
     * socket.
     */
    @Override
    public final int send2(final byte[] data, final int length) {
        if (SocketTransport.this.socket == null) {
            DebugLogger.instance.severe("send() socket closed");
            reopen();
            if (SocketTransport.this.socket == null) return -1;
        }
        // discardInput only probes input with available(); a broken stream aborts before anything
        // is written.
        if (discardInput() < 0) return -1;
        try {
            SocketTransport.this.output.write(data, 0, length);
            SocketTransport.this.output.flush();
        } catch (IOException e) {
            DebugLogger.instance.severe("send() Write error..." + e);
            close2();
            return -1;
        }
        if (DebugLogger.instance.isLoggable(Level.FINE)) {
            DebugLogger.instance.fine(CommonUtils.hexDump(1, data, 0, length));
        } else if (DebugLogger.instance.isLoggable(Level.INFO)) {
            DebugLogger.instance.info("send() bytes sent :" + length);
        }
        return length;
    }


    /**
     * Streams are cleared before the socket check so they never outlive it; returns 1 even when
     * already closed, and -1 only when close throws, with the socket still set to null.
     */
    @Override
    public final int close2() {
        SocketTransport.this.output = null;
        SocketTransport.this.input = null;
        SocketTransport.this.pushback = null;
        if (SocketTransport.this.socket == null) return 1;
        try {
            SocketTransport.this.socket.close();
            DebugLogger.instance.severe("close() Client Socket closed...");
            SocketTransport.this.socket = null;
        } catch (IOException e) {
            DebugLogger.instance.severe("close() Socket close error :" + e);
            SocketTransport.this.socket = null;
            return -1;
        }
        return 1;
    }


    /**
     * Reads up to length bytes into buffer at offset after setting SO_TIMEOUT to timeout ms, where
     * 0 lets a read block without limit; returns the count read, 0 on a read timeout, or -1 on
     * failure.
     */
    @Override
    public final int receive(final byte[] buffer, final int offset, final int length, final int timeout, final boolean flag) {
        if (SocketTransport.this.socket == null) {
            DebugLogger.instance.severe("recv() socket closed");
            reopen();
            if (SocketTransport.this.socket == null) return -1;
        }
        long start = System.currentTimeMillis();
        try {
            SocketTransport.this.socket.setSoTimeout(timeout);
        }
        catch (SocketException e) {
            DebugLogger.instance.severe("recv() Timeout Initialisation error :" + e);
            close2();
            return -1;
        }
        int result;
        do {
            try {
                result = SocketTransport.this.input.read(buffer, offset, length);
            }
            catch (SocketTimeoutException e) {
                DebugLogger.instance.severe("recv() Read timeout" + e);
                return 0;
            }
            catch (Exception e) {
                DebugLogger.instance.severe("recv() Read error..." + e);
                // Errors other than a timeout replace the socket through reopen, so the next call
                // starts on a fresh connection.
                reopen();
                return -1;
            }
        } while (result == 0 && !CommonUtils.isTimedOut(start, timeout));
        if (result > 0) {
            if (DebugLogger.instance.isLoggable(Level.FINE)) {
                DebugLogger.instance.fine(CommonUtils.hexDump(0, buffer, offset, result));
            } else if (DebugLogger.instance.isLoggable(Level.INFO)) {
                DebugLogger.instance.info("recv() bytes received :" + result);
            }
        } else if (result == 0) {
            DebugLogger.instance.info("recv() nothing...");
        } else {
            DebugLogger.instance.severe("recv() error :" + result);
            close2();
        }
        return result;
    }


    @Override
    public final void flush() {
    }


    @Override
    public final int discardInput() {
        try {
            SocketTransport.this.input.available();
        } catch (Exception e) {
            DebugLogger.instance.severe("trash() " + e);
            return -1;
        }
        return 0;
    }


    /**
     * Reports at once whether available() shows buffered bytes; if input is null, the caught
     * exception leads to a reconnect and false.
     */
    @Override
    public final boolean waitForData(int timeout) {
        long start = System.currentTimeMillis();
        try {
            return (SocketTransport.this.input.available() > 0);
        }
        catch (Exception e) {
            DebugLogger.instance.severe("wait() available error..." + e);
            if (SocketTransport.this.input == null) reopen();
        }
        return false;
    }


    /**
     * Closes any current socket, then connects to host:port with a 3499 ms connect timeout;
     * returns 1 on success and -1 on a bad address or port, or a failed lookup or connect.
     */
    @Override
    public final int open2(String address) {
        DebugLogger.instance.info("IPV4Network::open() eftAddress " + address);
        SocketTransport.this.address = address;
        close2();
        // Exactly two parts are required, so "host:port" passes, while text with no colon or with
        // extra colons, such as an IPv6 literal, returns -1.
        String[] data = address.split(":");
        if (data == null || data.length != 2) {
            DebugLogger.instance.severe("IPV4Network::open() bad eftAddress " + address);
            return -1;
        }
        SocketTransport.this.host = data[0];
        try {
            SocketTransport.this.port = Integer.parseInt(data[1]);
        } catch (Exception e) {
            DebugLogger.instance.severe("IPV4Network::open() " + e);
            return -1;
        }
        try {
            final InetSocketAddress socketAddress = new InetSocketAddress(InetAddress.getByName(SocketTransport.this.host), SocketTransport.this.port);
            (SocketTransport.this.socket = new Socket()).connect(socketAddress, 3499);
            try {
                SocketTransport.this.output = SocketTransport.this.socket.getOutputStream();
                SocketTransport.this.input = SocketTransport.this.socket.getInputStream();
            } catch (IOException e) {
                DebugLogger.instance.severe("IPV4Network::open():" + e);
                return -1;
            }
            try {
                // Reads default to a 100 ms timeout until receive sets its own.
                SocketTransport.this.socket.setSoTimeout(100);
            } catch (SocketException e) {
                DebugLogger.instance.severe("IPV4Network::open():" + e);
                return  -1;
            }
        } catch (Exception e) {
            DebugLogger.instance.severe("IPV4Network::open() " + e);
            SocketTransport.this.host = null;
            SocketTransport.this.socket = null;
            SocketTransport.this.port = 0;
            return -1;
        }
        return 1;
    }




}
