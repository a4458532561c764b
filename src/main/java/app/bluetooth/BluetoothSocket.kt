package app.bluetooth

import java.io.Closeable

/**
 * The writing end of a reader link (an SPP socket's writer): frames are written to it, and closing
 * it gives back its use of the link.
 */
interface BluetoothSocket : ByteSink, Closeable
