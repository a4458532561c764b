package app.bluetooth

import java.io.Closeable

/**
 * An open Bluetooth SPP socket to a reader: frames are written to it, and it is closed when the
 * link ends.
 */
interface BluetoothSocket : ByteSink, Closeable
