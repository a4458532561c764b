/*
 * Serializes any value with the default Serializer, encodes the result as UTF-8 bytes and exposes
 * them as a JSON request body whose length is the byte count.
 */
package app.http

import app.reflect.Serializer
import java.io.InputStream

class ByteArrayBody private constructor(
    override val stream: InputStream,
    override val contentType: MediaType,
    override val contentLength: Long) : RequestBody {

    class ByteArrayBodyBuilder {
        private var content: Any? = null
        fun build(): ByteArrayBody {
            // setContent must have been called with a non-null value first, otherwise
            // requireNotNull throws IllegalArgumentException.
            val data = requireNotNull(content)
                .let(Serializer.default()::serialize)
                .toByteArray(Charsets.UTF_8)

            return ByteArrayBody(
                data.inputStream(),
                contentType = MediaType.json(),
                contentLength = data.size.toLong())
        }

        fun setContent(value: Any?) {
            this.content = value
        }
    }
}
