package app.bluetooth

import app.core.ByteArrayView
import java.io.IOException

/**
 * Where frames and containers are written: an SPP socket, a GATT characteristic writer.
 */
interface ByteSink {
    @Throws(IOException::class)
    fun write(data: ByteArrayView)
}
