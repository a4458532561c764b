/*
 * Assembles a multipart request body as one stream. Each added file part contributes a header
 * block, the file's bytes and a trailing CRLF, in call order. All of these are collected in the
 * builder's ChainedInputStream. Build then appends the closing boundary and wraps that stream with
 * its accumulated length, subtype and boundary.
 */
package app.http

import java.io.File
import java.io.InputStream
import java.util.UUID

class MultipartBody private constructor(
    val stream: InputStream,
    val length: Long,
    subtype: MultipartSubtype,
    boundary: String
) {
    /**
     * The boundary is quoted in the header and must match the one written between parts.
     */
    val contentType = """multipart/${subtype.value}; boundary="$boundary""""

    abstract class MultipartBuilder private constructor(private val type: MultipartSubtype) {
        /**
         * 32 hex digits from a random UUID, with dashes removed, framed by "===" for 38 characters
         * in total. It is fixed for the builder's lifetime, so every part and the closing line use
         * the same value.
         */
        val boundary = "===${UUID.randomUUID().toString().replace("-", "")}==="
        val body = ChainedInputStream()

        fun build(): MultipartBody {
            // The closing boundary is only written when at least one part was added
            if (body.getLength() > 0) {
                MultipartUtils.write { (stream, writer) ->
                    writer.append("--$boundary--").flush()
                    MultipartUtils.writeTo(body, stream)
                }
            }

            // The length is read after the closing boundary is appended, so it includes it.
            return MultipartBody(body, body.getLength(), type, boundary)
        }

        class MultipartFormBuilder : MultipartBuilder(MultipartSubtype.FORM_DATA){
            /**
             * When fileName is null, the header falls back to file.name. The blank CRLF line ends
             * the part's headers before the raw bytes.
             */
            fun addFilePart(name: String,
                            file: File,
                            fileName: String?,
                            contentType: MediaType
            ): MultipartFormBuilder {

                MultipartUtils.write { (stream, printer) ->
                    printer
                        .append("--$boundary")
                        .append("\r\n")
                        .append("""Content-Disposition: form-data; name="$name"; filename="${fileName ?: file.name}"""")
                        .append("\r\n")
                        .append("Content-Type: ${contentType.fullType}")
                        .append("\r\n")
                        .append("Content-Transfer-Encoding: binary")
                        .append("\r\n")
                        .append("\r\n")
                        .flush()

                    MultipartUtils.writeTo(body, stream)
                }

                // The file is opened here, and its declared length is taken from file.length() at
                // this moment.
                body.append(file.inputStream(), file.length())

                // This CRLF puts the next boundary or the closing boundary on its own line.
                MultipartUtils.write { (stream, printer) ->
                    printer
                        .append("\r\n")
                        .flush()

                    MultipartUtils.writeTo(body, stream)
                }

                return this
            }

            /**
             * Runs the FilePart.Builder block through MultipartUtils.build, then adds the result
             * as a single file part.
             */
            fun addFile(block: (FilePart.Builder.()->Unit)): MultipartFormBuilder {
                val file = MultipartUtils.build(block)
                addFilePart(file.name, file.file, file.fileName, file.contentType)
                return this
            }

        }
    }
}
