package ble.gatt

import app.bluetooth.CharacteristicStream
import app.bluetooth.DataWriter
import app.core.ByteArrayView
import java.io.IOException
import java.util.concurrent.atomic.AtomicBoolean

/**
 * One use of a characteristic's writer: each frame is handed on in pieces of chunkSize bytes, each
 * piece waiting for the previous one's acknowledgement; closing gives the connection usage back once.
 */
internal class OneShotSink(
    private val writer: DataWriter,
    private val chunkSize: Int,
    private val release: () -> Unit
) : CharacteristicStream {

    private val closed = AtomicBoolean()

    override fun write(data: ByteArrayView) {
        if (closed.get()) throw IOException("Stream closed")
        var from = 0
        while (from < data.length) {
            val to = minOf(from + chunkSize, data.length)
            writer.write(ByteArrayView.Companion.INSTANCE.createView(data.copyOfRange(from, to), 0, to - from), to - from)
            from = to
        }
    }

    override fun close() {
        if (closed.compareAndSet(false, true)) release()
    }
}
