/*
 * Byte-level USB link that connects, exchanges raw byte arrays under a millisecond timeout and
 * disconnects, reporting failures as ConnectionException.
 */
package usb.device;

import connection.ConnectionException;

public interface UsbTransport {

    public void connect() throws ConnectionException;

    public void setTimeout(final int ms);

    public void write(final byte[] bytes) throws ConnectionException;

    public byte[] read() throws ConnectionException;

    public void disconnect() throws ConnectionException;

}
