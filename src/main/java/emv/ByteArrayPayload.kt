/*
 * Exposes the range from offset to offset + size of a byte array as a message that writes that
 * range to a byte sink.
 */
package emv

import app.core.ByteArrayView
import app.bluetooth.ByteSink
import java.io.IOException

class ByteArrayPayload(private val data: ByteArray, private val offset: Int = 0, private val size: Int = data.size) : Message2 {
    @Throws(IOException::class)
    override fun writeTo(output: ByteSink) {
        // The third argument is offset + size, an end position rather than a count.
        output.write(ByteArrayView.Companion.INSTANCE.createView(data, offset, offset + size))
    }
}
