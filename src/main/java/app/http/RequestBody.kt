/*
 * Describes a request payload as a stream with its media type and length; create wraps an existing
 * stream without reading it.
 */
package app.http

import java.io.InputStream

interface RequestBody {
    val contentType: MediaType
    val stream: InputStream
    val contentLength: Long

    companion object Factory {
        fun create(inputStream: InputStream, contentType: MediaType, length: Long) = object : RequestBody {
            override val stream = inputStream
            override val contentType: MediaType = contentType
            override val contentLength = length
        }
    }
}
