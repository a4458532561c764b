package emv

import app.core.ByteArrayView
import transport.DataSink
import java.io.IOException

/**
 * Writes only size bytes starting at offset; the defaults cover the whole array.
 */
class ByteArrayPayload(private val data: ByteArray, private val offset: Int = 0, private val size: Int = data.size) : Message {
    @Throws(IOException::class)
    override fun writeTo(output: DataSink) {
        output.write(ByteArrayView.of(data, offset, size))
    }
}
