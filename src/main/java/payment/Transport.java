/*
 * Byte-link contract shared by SocketTransport and UsbTransport: open2 an address, then send2,
 * receive and discardInput, and close2 when done.
 */
package payment;

public interface Transport {

    int send2(final byte[] data, final int length);

    int close2();

    int receive(final byte[] buffer, final int offset, final int length, final int timeout, final boolean blocking);

    void flush();

    int discardInput();

    boolean waitForData(final int timeout);

    int open2(String address);

}
