/*
 * Turns a multipart builder's output into a RequestBody. Build runs the wrapped builder and reuses
 * its stream, length and content-type string.
 */
package app.http

import java.io.InputStream

class StreamBody private constructor(
    override val stream: InputStream,
    override val contentType: MediaType,
    override val contentLength: Long) : RequestBody{

    abstract class StreamBodyBuilder<TBuilder : MultipartBody.MultipartBuilder> private constructor(val builder: TBuilder) {

        fun build(): StreamBody{
            val multipart = builder.build()
            return StreamBody(multipart.stream, MediaType(multipart.contentType, null), multipart.length)
        }

        class MultipartFormBuilder : StreamBodyBuilder<MultipartBody.MultipartBuilder.MultipartFormBuilder>(MultipartBody.MultipartBuilder.MultipartFormBuilder()){
            /**
             * Each call adds one file part to the wrapped form builder, and it returns this so
             * calls can be chained.
             */
            fun configure(block: (FilePart.Builder.() -> Unit)): MultipartFormBuilder {
                builder.addFile(block)
                return this
            }
        }
    }
}
