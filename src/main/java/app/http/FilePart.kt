/*
 * Describes a file to send as a named part, assembled through a mutable builder.
 */
package app.http

import java.io.File

class FilePart private constructor(
    val name: String,
    val file: File,
    val fileName: String,
    val contentType: MediaType
) {

    @Suppress("NAME_SHADOWING")
    class Builder {
        var name: String? = null
        var file: File? = null
        var fileName: String? = null
        var contentType: MediaType = MediaType.octetStream()

        /**
         * Throws IllegalArgumentException when name or file is unset. fileName falls back to the
         * file's own name, and contentType defaults to octet-stream.
         */
        fun build(): FilePart {
            val name = requireNotNull(name)
            val file = requireNotNull(file)
            val fileName = fileName ?: file.name
            val contentType = contentType
            return FilePart(name, file, fileName, contentType)
        }
    }

}
